/*
 * Holds the data a print request needs for one electronic message (its current XML, version,
 * emission type, access key, batch id, protocol number and date, printer, copy count, QR code,
 * environment and tax-authority message) and builds it through static factories. The factories
 * that take an EMensagemEletronicaPojo all pass through setEEnvelopeImpressao. On top of that they
 * add the copy count read from a contributor observation and, in one form, the QR code. The CFe
 * factory fills a smaller set of fields on its own. Instances are plain mutable holders, and the
 * setters do no validation.
 */
package br.com.zenmeren.me.entidade.envelope;

import br.com.zenmeren.dfeholder.enums.TIPO_AMBIENTE;
import br.com.zenmeren.dfeholder.enums.TIPO_EMISSAO;
import br.com.zenmeren.dfeholder.enums.VERSAO_ME;
import br.com.zenmeren.dfeholder.util.IChaveAcesso;
import br.com.zenmeren.me.entidade.EMensagemEletronicaPojo;
import br.com.zenmeren.model.entidades.cfe.CFe;

import java.util.Date;

import org.apache.commons.lang3.StringUtils;

public class EEnvelopeImpressao {
	/**
	 * Key looked up in the message's contributor observations by the three-argument factory; when
	 * its value is valid it becomes copias.
	 */
	private static final String OBS_CONT_COPIAS_DAME = "copiasDadfe";	
	private String xmlMensagemEletronica;
	private VERSAO_ME versao;
	private TIPO_EMISSAO tpEmis;
	private IChaveAcesso chaveAcesso;
	private Long idLote;	
	private String tipoConteudoCustomizado;
	private String xmlConteudoCustomizado;
	private boolean reimpressao;
	private Long nProt;
	private Date dataProt;
	private String impressora;
	/**
	 * Stays null unless a factory sets it. The message-based factories set it only when the
	 * observation holds a valid count, and the CFe factory sets it to 1.
	 */
	private Integer copias;
	private String qrCode;
	private TIPO_AMBIENTE ambiente;  
	private String mensagemFisco;
	/**
	 * Starts at 1 and is independent of copias; none of the factories here change it.
	 */
	private Integer copiasDfePainel = 1;

	public String getImpressora() {
		return impressora;
	}
	public void setImpressora(String impressora) {
		this.impressora = impressora;
	}
	public boolean isReimpressao() {
		return reimpressao;
	}
	public void setReimpressao(boolean reimpressao) {
		this.reimpressao = reimpressao;
	}
	public IChaveAcesso getChaveAcesso() {
		return chaveAcesso;
	}
	public void setChaveAcesso(IChaveAcesso chaveAcesso) {
		this.chaveAcesso = chaveAcesso;
	}
	public String getXmlMensagemEletronica() {
		return xmlMensagemEletronica;
	}
	public void setXmlMensagemEletronica(String xmlMensagemEletronica) {
		this.xmlMensagemEletronica = xmlMensagemEletronica;
	}
	public TIPO_EMISSAO getTpEmis() {
		return tpEmis;
	}
	public void setTpEmis(TIPO_EMISSAO tpEmis) {
		this.tpEmis = tpEmis;
	}
	public String getTipoConteudoCustomizado() {
		return tipoConteudoCustomizado;
	}
	public void setTipoConteudoCustomizado(String tipoConteudoCustomizado) {
		this.tipoConteudoCustomizado = tipoConteudoCustomizado;
	}
	public String getXmlConteudoCustomizado() {
		return xmlConteudoCustomizado;
	}
	public void setXmlConteudoCustomizado(String xmlConteudoCustomizado) {
		this.xmlConteudoCustomizado = xmlConteudoCustomizado;
	}
	public Long getNProt() {
		return nProt;
	}
	public void setNProt(Long prot) {
		nProt = prot;
	}
	public Date getDataProt() {
		return dataProt;
	}
	public void setDataProt(Date dataProt) {
		this.dataProt = dataProt;
	}
	public VERSAO_ME getVersao() {
		return versao;
	}
	public void setVersao(VERSAO_ME versao) {
		this.versao = versao;
	}
	public Integer getCopias() {
		return copias;
	}
	public void setCopias(Integer copias) {
		this.copias = copias;
	}	

	public Integer getCopiasDfePainel() {
		return copiasDfePainel;
	}
	public void setCopiasDfePainel(Integer copiasDfePainel) {
		this.copiasDfePainel = copiasDfePainel;
	}

	/**
	 * CHAVE QRCODE para IMPRESSAO
	 */
	public String getQrCode() {
		return qrCode;
	}
	/**
	 * CHAVE QRCODE para IMPRESSAO
	 */
	public void setQrCode(String qrCode) {
		this.qrCode = qrCode;
	}
	public TIPO_AMBIENTE getAmbiente() {
		return ambiente;
	}
	public void setAmbiente(TIPO_AMBIENTE ambiente) {
		this.ambiente = ambiente;
	}
	public Long getIdLote() {
		return idLote;
	}
	public void setIdLote(Long idLote) {
		this.idLote = idLote;
	}
	public String getMensagemFisco() {
		return mensagemFisco;
	}
	public void setMensagemFisco(String mensagemFisco) {
		this.mensagemFisco = mensagemFisco;
	}
	
	
		
	/**
	 * Identifica um observacaoContribuinte onde o campo é identificado por copiasDadfe
	 * se o campo estiver em branco-null ou invalido nao ira ter copias adicionais
	 * @param eme
	 * @param reimpressao
	 * @return envelope de impressao sem impressora definida
	 */
	public static EEnvelopeImpressao newEEnvelopeImpressao(EMensagemEletronicaPojo eme, boolean reimpressao) {
		// Same as the three-argument form with a null printer, so the copias observation is still
		// parsed.
		return newEEnvelopeImpressao(eme, reimpressao, null);
	}
	
	public static EEnvelopeImpressao newEEnvelopeImpressao(EMensagemEletronicaPojo eme, boolean reimpressao, String impressora) {
		EEnvelopeImpressao env = setEEnvelopeImpressao(eme, reimpressao, impressora);
		String copiasDame = eme.getObsCont(OBS_CONT_COPIAS_DAME);
		// The pattern must match the whole value: "0", or a number from 1 to 999 with no leading
		// zero. For example "3" gives 3 copies, while "007", "1000" and " 5" are rejected and
		// leave copias null. The three-digit cap also means parseInt can never overflow.
		if(StringUtils.isNotBlank(copiasDame) && copiasDame.matches("0|([1-9][0-9]{0,2})")) {
			env.setCopias(Integer.parseInt(copiasDame));
		}		
		return env;
	}

	public static EEnvelopeImpressao newEEnvelopeImpressao(EMensagemEletronicaPojo eme, boolean reimpressao, String impressora, String qrCode) {
		EEnvelopeImpressao env = newEEnvelopeImpressao(eme, reimpressao, impressora);
		// The QR code is set after the base envelope is built and is the only addition over the
		// three-argument form.
		env.setQrCode(qrCode);
		return env;
	}
	
	/**
	 * Builds the envelope from the CFe's current document alone: reimpressao is always true,
	 * copies are fixed at 1, and ambiente, mensagemFisco and qrCode are left unset.
	 */
	public static EEnvelopeImpressao newEEnvelopeImpressao(CFe cfe, String impressora) {
		EEnvelopeImpressao env = new EEnvelopeImpressao();
		env.setXmlMensagemEletronica(cfe.getDocumentoVigente().getDados());
		env.setIdLote(cfe.getDocumentoVigente().getId());
		env.setChaveAcesso(cfe.getChaveAcessoType());
		env.setDataProt(cfe.getDataProcessamento());
		env.setTpEmis(cfe.getTipoEmissaoType());
		env.setVersao(cfe.getVersaoType());
		env.setReimpressao(true);
		env.setImpressora(impressora);
		env.setTipoConteudoCustomizado(null);
		env.setXmlConteudoCustomizado(null);
		// The protocol number is cleared explicitly; only the CFe's processing date fills the
		// protocol date.
		env.setNProt(null);
		env.setCopias(1);
		return env;
	}


	/**
	 * Copies the fields shared by all message-based factories but never reads the copias
	 * observation, so a caller using it directly gets copias null. getLoteMeVigente() is
	 * dereferenced without a check, so the message must have a current batch.
	 */
	public static EEnvelopeImpressao setEEnvelopeImpressao(EMensagemEletronicaPojo eme, boolean reimpressao, String impressora) {
		EEnvelopeImpressao env = new EEnvelopeImpressao();
		env.setXmlMensagemEletronica(eme.getXmlVigente());
		env.setVersao(eme.getVersaoMe());
		env.setTpEmis(eme.getTipoEmissao());
		env.setXmlConteudoCustomizado(eme.getXmlConteudoCustomizado());
		env.setReimpressao(reimpressao);
		env.setImpressora(impressora);
		env.setIdLote(eme.getLoteMeVigente().getId());
		env.setAmbiente(eme.getAmbiente());
		env.setTipoConteudoCustomizado(eme.getTipoConteudoCustomizado());
		env.setChaveAcesso(eme.getChaveAcesso());
		// For EPEC emission the protocol number and date come from the DPEC registration and its
		// send date, and mensagemFisco stays null. Every other emission type uses the
		// authorization protocol and the batch's processing timestamp.
		if(eme.getTipoEmissao() == TIPO_EMISSAO.EPC) {// EPEC - usar regDpec
			env.setNProt(eme.getLoteMeVigente().getNRegDpec());	
			env.setDataProt(eme.getLoteMeVigente().getDataEnvioDpec());
		}else {
			env.setNProt(eme.getLoteMeVigente().getNProtAutorizacao());
			env.setDataProt(eme.getLoteMeVigente().getLote().getDataHoraProcessamento());
			//Caso exista a mensagemFisco inclui
			env.setMensagemFisco(eme.getLoteMeVigente().getMensagemFisco());			
		}
		return env;
	}
	
}
