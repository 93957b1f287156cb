/*
 * Turns a raw Datasul batch message into SEFAZ NFe 3.10 enviNFe XML text for the NFe or NFCe
 * version chosen at construction. The text is schema-checked and parsed by
 * ConversorLoteXmlDatasulV3_10. The converter's empty reply then has its XML declarations
 * neutralised, is escaped, and is wrapped into the custom content in a finally block. The first
 * NFe is then edited: process fields, recomputed access key and check digit, and test environment
 * when configured. The same TNFe is attached to a new ELoteNFe whose model follows the chosen
 * version, and the edited document is returned as a string.
 */
package br.com.zenmeren.me.recepcao.ds;

import br.com.zenmeren.conversor.ConversorLoteXmlDatasulV3_10;
import br.com.zenmeren.dfeholder.enums.TIPO_AMBIENTE;
import br.com.zenmeren.dfeholder.enums.VERSAO_ME;
import br.com.zenmeren.dfeholder.util.ChaveAcesso;
import br.com.zenmeren.me.FORMATO_INTEGRACAO;
import br.com.zenmeren.me.entidade.EConteudoCustomizado;
import br.com.zenmeren.me.entidade.ELoteNFe;
import br.com.zenmeren.me.entidade.ENFe;
import br.com.zenmeren.me.entidade.envelope.EMensagemCrua;
import br.com.zenmeren.me.recepcao.AbstractPreConversorEnvioBase;
import br.com.zenmeren.me.recepcao.exception.ConversaoException;
import br.com.zenmeren.me.recepcao.exception.UnexpectedConversaoException;
import br.com.zenmeren.mensagem.MensagemBuilder;
import br.com.zenmeren.nfe.ConfigFactoryDelegate;
import br.com.zenmeren.nfe.util.ChaveAcessoUtil;
import br.com.zenmeren.util.UCpfCnpj;
import br.inf.portalfiscal.nfe3_10.EnviNFeDocument;
import br.inf.portalfiscal.nfe3_10.TAmb;
import br.inf.portalfiscal.nfe3_10.TNFe;
import br.inf.portalfiscal.nfe3_10.TProcEmi;

import java.text.MessageFormat;

import org.apache.commons.lang3.StringEscapeUtils;
import org.apache.commons.lang3.StringUtils;
import org.apache.log4j.Logger;
import org.apache.xmlbeans.XmlException;
import org.xml.sax.SAXException;

public class PreConversorEnvioNfeDatasulToXmlSefazV3_10 extends AbstractPreConversorEnvioBase {

	private static final Logger LOG = Logger.getLogger(PreConversorEnvioNfeDatasulToXmlSefazV3_10.class);
	private final VERSAO_ME versao;

	/**
	 * Only versions whose model is NFE or NFCE are accepted; any other model throws
	 * IllegalArgumentException, and a null versao fails on getModelo(). The final field is
	 * assigned only in the accepting branch.
	 */
	PreConversorEnvioNfeDatasulToXmlSefazV3_10(boolean validarAntes, VERSAO_ME versao) {
		super();
		setFazerValidacaoAntes(validarAntes);
		switch(versao.getModelo()){
		case NFE :
		case NFCE :
			this.versao = versao;
			break;
		default:
			throw new IllegalArgumentException("modelo nao suportado para esse conversor");
		}
	}

	@Override
	public FORMATO_INTEGRACAO getFormatoEntrada() {
		return FORMATO_INTEGRACAO.NFE_DATASUL;
	}

	@Override
	public FORMATO_INTEGRACAO getFormatoSaida() {
		return FORMATO_INTEGRACAO.NFE_NFE_SEFAZ;
	}

	@Override
	public VERSAO_ME getVersaoME() {
		// This is the constructor's version; its model also decides the lot model in
		// preConverterParaString.
		return versao;
	}

	@Override
	public String preConverterParaString(EMensagemCrua emsg,
			EConteudoCustomizado ecustom) throws ConversaoException {
		String nome = emsg.getMetaMensagem().getNome();
		long idLote = DatasulUtil.getId(nome);
		String conteudo = emsg.getConteudo().trim();
		int idecl = conteudo.lastIndexOf("<?xml");
		// A declaration after the first ten characters marks an appended document, which is
		// dropped with everything following it; a declaration at index 0 or no declaration keeps
		// everything.
		if (idecl > 10) {
			conteudo = conteudo.substring(0, idecl).trim();
		}
		ConversorLoteXmlDatasulV3_10 conv = new ConversorLoteXmlDatasulV3_10(conteudo, idLote);
		// A schema failure throws here, before the try, so the custom content is not set in that
		// case.
		if (!conv.isSchemaValido()) {
			throw new ConversaoException(MensagemBuilder.mensagemRejeicaoFalhaSchemaOobj(),	conv.getSchemaErrorDetailMessage());
		}
		EnviNFeDocument envi;
		try {
			envi = (EnviNFeDocument) conv.getLoteNFe();
		} catch (XmlException e) {
			LOG.error("Erro inesperado: falha no parse do xmlbeans sendo que o schema foi validado ok: "
							+ e.getMessage(), e);
			throw new UnexpectedConversaoException(MensagemBuilder.mensagemRejeicaoFalhaSchemaOobj(), e);
		}
		finally {
			// Runs after a successful parse or an XmlException. An UnexpectedConversaoException
			// thrown here replaces any exception from the try.
			try {
				// Declarations are neutralised before escaping, then the whole return is escaped
				// so it nests as text. Example: "<?xml" becomes "&lt;?xml" and then
				// "&amp;lt;?xml".
				ecustom.setXmlConteudoCustomizado(MessageFormat.format("<conteudoCustomizado><retornoVazioDatasul>{0}</retornoVazioDatasul></conteudoCustomizado>", StringEscapeUtils.escapeXml(tratamentoXMLUnescaped(conv.gerarRetornoVazio()))));
			}
			catch (SAXException e) {
				throw new UnexpectedConversaoException(MensagemBuilder.mensagemRejeicaoFalhaSchemaOobj(), e.getMessage(), e);
			}
		}
		// Rejects a parsed document with no enviNFe or an empty NFe array. Only index 0 is edited
		// below, and any later NFe is returned as parsed.
		if(envi == null || envi.getEnviNFe() == null || envi.getEnviNFe().getNFeArray() == null || envi.getEnviNFe().getNFeArray().length < 1){
			throw new ConversaoException(MensagemBuilder.mensagemRejeicaoFalhaSchema(), "Nao foi encontrada NFE na posicao esperada no arquivo.");
		}
		TNFe.InfNFe inf = envi.getEnviNFe().getNFeArray(0).getInfNFe();
		TNFe.InfNFe.Ide ide = inf.getIde();
		ide.setVerProc("ESALES-OOBJ-NFE-EE");
		ide.setProcEmi(TProcEmi.X_0);
		// Everything after the first 43 characters of the rebuilt key becomes the computed digit,
		// which is also written to the "NFe" Id and to cDV.
		String chnfe = ChaveAcessoUtil.montarChaveAcesso(inf);
		int dv = Integer.valueOf(ChaveAcesso.calculaDigitoVerificador(chnfe));
		chnfe = chnfe.substring(0, 43) + dv;
		inf.setId("NFe" + chnfe);
		ide.setCDV(Integer.toString(dv));
		// Only a test environment changes tpAmb (to 2); otherwise the input's value is kept.
		if (getAmbiente(new UCpfCnpj(inf.getEmit().getCNPJ())) == TIPO_AMBIENTE.HOMOLOGACAO)
			ide.setTpAmb(TAmb.X_2);
		// The model comes from the chosen version, so an NFCE version gives an NFCE lot.
		ELoteNFe elote = new ELoteNFe(getVersaoME().getModelo());
		elote.montar();
		ENFe enfe = elote.getListLoteMensagemEletronica().get(0).getMensagemEletronica();
		elote.setIdLoteERP(idLote);
		TNFe tnfe = envi.getEnviNFe().getNFeArray(0);
		enfe.setXmlObject(tnfe);
		enfe.ligarAoXml(true);
		// The &apos; removal changes only the entity's current XML; the string returned below
		// comes from envi and keeps the entity.
		String xml = tratamentosXmlEspeciaisDatasul(enfe.getXmlVigente());
		enfe.setXmlVigente(xml);
		return envi.toString();
	}

	@Override
	protected boolean suportaValidacao() {
		return false;
	}

	@Override
	protected TIPO_AMBIENTE getAmbiente(UCpfCnpj cnpj) {
		return ConfigFactoryDelegate.getInstance(cnpj, true).getAmbiente();
	}

	/**
	 * "copo d&apos;agua" becomes "copo dagua": each literal "&apos;" is deleted, not converted
	 * back.
	 */
	private String tratamentosXmlEspeciaisDatasul(String xml) {
		// remove a entidade &apos; do xml
		return xml.replaceAll("&apos;", "");
	}

	/*
	 * Troca o '<' das declaracoes "<?xml" por "&lt;" para que sejam mantidas como texto.
	 */
	private String tratamentoXMLUnescaped(String xml) {
		// A null or blank reply gives "", so the custom content ends up with an empty
		// retornoVazioDatasul element.
		if(StringUtils.isBlank(xml)){
			return "";
		}
		// In the replacement, "\\?" yields a plain "?". Only "<?xml" is rewritten here; all other
		// markup is escaped later by escapeXml.
		return xml.replaceAll("<\\?xml", "&lt;\\?xml");
	}
}
