package br.com.zenmeren.me.recepcao.ds;

import br.com.zenmeren.conversor.ConversorLoteXmlDatasulV4_00;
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
import br.inf.portalfiscal.nfe4_00.EnviNFeDocument;
import br.inf.portalfiscal.nfe4_00.TAmb;
import br.inf.portalfiscal.nfe4_00.TNFe;
import br.inf.portalfiscal.nfe4_00.TNFe.InfNFe;
import br.inf.portalfiscal.nfe4_00.TNFe.InfNFe.Ide;
import br.inf.portalfiscal.nfe4_00.TProcEmi;

import java.text.MessageFormat;

import org.apache.commons.lang3.StringEscapeUtils;
import org.apache.commons.lang3.StringUtils;
import org.apache.log4j.Logger;
import org.apache.xmlbeans.XmlException;
import org.xml.sax.SAXException;

/**
 * Classe que faz a conversão do formato Datasul para o XML Sefaz
 */
public class PreConversorEnvioNfeDatasulToXmlSefazV4_00 extends AbstractPreConversorEnvioBase {

	private static final Logger LOG = Logger.getLogger(PreConversorEnvioNfeDatasulToXmlSefazV4_00.class);

	private final VERSAO_ME versao;

	/**
	 * Only NFE and NFCE models are accepted; any other model fails here, so versao is never set
	 * for an unsupported model.
	 */
	PreConversorEnvioNfeDatasulToXmlSefazV4_00(boolean validarAntes, VERSAO_ME versao) {
		setFazerValidacaoAntes(validarAntes);

		switch (versao.getModelo()) {
			case NFE:
			case NFCE:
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
		return versao;
	}

	@Override
	public String preConverterParaString(EMensagemCrua emsg, EConteudoCustomizado ecustom) throws ConversaoException {

		String nome = emsg.getMetaMensagem().getNome();
		long idLote = DatasulUtil.getId(nome);

		String conteudo = emsg.getConteudo().trim();

		// When several XML documents arrive concatenated, only the first is kept: a declaration
		// found past position 10 marks where the next document starts, and the rest is dropped.
		int idecl = conteudo.lastIndexOf("<?xml");
		if (idecl > 10) {
			// deve ser mais de um xml concatenados
			conteudo = conteudo.substring(0, idecl).trim();
		}

		ConversorLoteXmlDatasulV4_00 conv = new ConversorLoteXmlDatasulV4_00(conteudo, idLote);

		// Schema validation runs before parsing, so a parse failure below is treated as unexpected
		// rather than as a client error.
		if (!conv.isSchemaValido()) {
			// considerar disparar um melhor
			throw new ConversaoException(MensagemBuilder.mensagemRejeicaoFalhaSchemaOobj(), conv.getSchemaErrorDetailMessage());
		}

		EnviNFeDocument envi;
		try {
			envi = (EnviNFeDocument) conv.getLoteNFe();
		} catch (XmlException e) {
			LOG.error("Erro inesperado: falha no parse do xmlbeans sendo que o schema foi validado ok: " + e.getMessage(), e);
			throw new UnexpectedConversaoException(MensagemBuilder.mensagemRejeicaoFalhaSchemaOobj(), e);
		} finally {
			// o retorno vazio e gravado mesmo quando o parse falha
			try {
				// This runs in the finally block, so the empty return is stored in ecustom even
				// when the parse fails; a SAXException here replaces any exception already in
				// flight.
				ecustom.setXmlConteudoCustomizado(MessageFormat.format(
						"<conteudoCustomizado><retornoVazioDatasul>{0}</retornoVazioDatasul></conteudoCustomizado>",
						StringEscapeUtils.escapeXml(tratamentoXMLUnescaped(conv.gerarRetornoVazio()))
						));

			} catch (SAXException e) {
				throw new UnexpectedConversaoException(MensagemBuilder.mensagemRejeicaoFalhaSchemaOobj(), e.getMessage(), e);
			}
		}

		// pronto para entregar para o transmissor do E&A...

		// mas antes, vamos fazer alguns tratamentos especiais...

		// *** gerar uma chave de acesso correta ***
		if (envi == null || envi.getEnviNFe() == null || envi.getEnviNFe().getNFeArray() == null
				|| envi.getEnviNFe().getNFeArray().length < 1) {
			throw new ConversaoException(MensagemBuilder.mensagemRejeicaoFalhaSchema(), "Nao foi encontrada NFE na posicao esperada no arquivo.");
		}

		InfNFe inf = envi.getEnviNFe().getNFeArray(0).getInfNFe();
		Ide ide = inf.getIde();

		// marca esta versao do ESALES como tendo tratado este XML
		ide.setVerProc("ESALES-OOBJ-NFE-EE");

		// Emission process is forced to X_0 whatever the input carried.
		ide.setProcEmi(TProcEmi.X_0);

		// The key is rebuilt from the infNFe fields, and its 44th character is replaced by the
		// computed check digit, so Id and cDV always agree. For example, with 43 data digits and a
		// computed digit of 7, the key is those 43 digits plus "7".
		String chnfe = ChaveAcessoUtil.montarChaveAcesso(inf);
		int dv = Integer.parseInt(ChaveAcesso.calculaDigitoVerificador(chnfe));
		chnfe = chnfe.substring(0, 43) + dv;

		inf.setId("NFe" + chnfe);
		ide.setCDV(Integer.toString(dv));

		// troca de ambiente AQUI para homologacao
		if (getAmbiente(new UCpfCnpj(inf.getEmit().getCNPJ())) == TIPO_AMBIENTE.HOMOLOGACAO) {
			ide.setTpAmb(TAmb.X_2);
		}

		// hora de montar e-object para tratar mais facil

		ELoteNFe elote = new ELoteNFe(getVersaoME().getModelo());
		elote.montar();
		ENFe enfe = elote.getListLoteMensagemEletronica().get(0).getMensagemEletronica();

		elote.setIdLoteERP(idLote);

		TNFe tnfe = envi.getEnviNFe().getNFeArray(0);
		enfe.setXmlObject(tnfe);
		enfe.ligarAoXml(true);

		// The result is written back into enfe, but the method returns envi.toString(), so that
		// handling is not in the returned string.
		String xml = tratamentosXmlEspeciaisDatasul(enfe.getXmlVigente());

		enfe.setXmlVigente(xml);

		// retorna o xml tratado
		return envi.toString();
	}

	@Override
	protected boolean suportaValidacao() {
		return false;
	}

	/**
	 * The environment is read from the configuration of the emitter's CNPJ.
	 */
	@Override
	protected TIPO_AMBIENTE getAmbiente(UCpfCnpj cnpj) {
		return ConfigFactoryDelegate.getInstance(cnpj, true).getAmbiente();
	}

	/**
	 * Every &apos; entity is removed outright, so apostrophes disappear from the text and are not
	 * turned back into characters.
	 */
	private String tratamentosXmlEspeciaisDatasul(String xml) {

		// remove as entidades &apos; do xml

		xml = xml.replaceAll("&apos;", "");

		return xml;
	}

	/**
	 * Escapa as declaracoes <?xml que aparecem no meio da string, para que
	 * sejam mantidas no retorno.
	 */
	private String tratamentoXMLUnescaped(String xml) {
		// Blank input gives an empty string, so the stored retornoVazioDatasul element is empty.
		if (StringUtils.isBlank(xml)) {
			return "";
		}

		// Only the start of each declaration is replaced, so a later escapeXml turns it into
		// literal text instead of a nested declaration.
		return xml.replaceAll("<\\?xml", "&lt;\\?xml");
	}
}
