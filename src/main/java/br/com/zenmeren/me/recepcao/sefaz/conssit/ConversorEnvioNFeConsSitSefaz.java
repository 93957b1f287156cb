/*
 * Turns a consSitNFe status-query XML into an EEnvelopeConsSitNFe. converter first runs
 * preTratarRetConsSitNFe, which strips element prefixes and puts a fixed portalfiscal namespace
 * and version 4.00 on the root. It then parses the text with the 4.00 XMLBeans binding and fills
 * the envelope from the parsed access key and environment. Input files are picked by
 * REGEX_NOME_PADRAO, and no pre-converters are registered for any layout version. The other
 * overrides return fixed empty or zero values.
 */
package br.com.zenmeren.me.recepcao.sefaz.conssit;

import br.com.zenmeren.dfeholder.enums.TIPO_AMBIENTE;
import br.com.zenmeren.dfeholder.enums.VERSAO_ME;
import br.com.zenmeren.dfeholder.util.ChaveAcesso;
import br.com.zenmeren.me.entidade.envelope.EEnvelopeConsSitNFe;
import br.com.zenmeren.me.entidade.envelope.EMensagemCrua;
import br.com.zenmeren.me.entidade.envelope.EMensagemProcessavel;
import br.com.zenmeren.me.recepcao.AbstractConversorEnvioNFe;
import br.com.zenmeren.me.recepcao.PreConversor;
import br.com.zenmeren.me.recepcao.exception.ConversaoException;
import br.com.zenmeren.mensagem.MensagemBuilder;
import br.inf.portalfiscal.nfe4_00.ConsSitNFeDocument;
import br.inf.portalfiscal.nfe4_00.TConsSitNFe;

import java.util.Collections;
import java.util.List;

import org.apache.log4j.Logger;
import org.apache.xmlbeans.XmlException;
import org.apache.xmlbeans.XmlOptions;
import org.dom4j.Element;

/**
 * Conversor para consulta situação NFE:
 * XML consSitNFe.<br>
 * Possui XSD.
 */
public class ConversorEnvioNFeConsSitSefaz
		extends AbstractConversorEnvioNFe {
	/** REGEX padrão para nome de arquivo */
	public static final String REGEX_NOME_PADRAO = "([a-zA-Z0-9 \\-_]*[\\\\\\/])*(resp)*[cC]ons[sS]it[nN][fF]e-([0-9]{1,15})\\.xml";
	private static final Logger LOG = Logger.getLogger(ConversorEnvioNFeConsSitSefaz.class);
	/**
	 * Shared instance handed out by getInstance; it is built from the Element given on the first
	 * call.
	 */
	private static ConversorEnvioNFeConsSitSefaz instance;

	public ConversorEnvioNFeConsSitSefaz(Element xconv) {
		super(xconv);
	}

	
	/**
	 * Once the instance exists, later calls return it and ignore their xconv argument.
	 */
	public static ConversorEnvioNFeConsSitSefaz getInstance(Element xconv) {
		if (instance == null) {
			synchronized (ConversorEnvioNFeConsSitSefaz.class) {
				instance = new ConversorEnvioNFeConsSitSefaz(xconv);
			}
		}
		return instance;
	}

	@Override
	protected String getPathSchema(VERSAO_ME versao, boolean sincrono) {		
		// The same 4.00 schema path is returned whatever versao or sincrono is passed.
		return "nfe/schemas/sefaz/motor/4.00/consSitNFe_v4.00.xsd";
	}

	@Override
	public EMensagemProcessavel converter(EMensagemCrua msg)
			throws ConversaoException {
		String xmlConsSit = msg.getConteudo();
		LOG.debug(new StringBuilder("Conteudo:\n").append(xmlConsSit).toString());

		// Normalization has to run before parsing, because the parser is bound to the 4.00
		// document type and needs the root element in the portalfiscal namespace.
		xmlConsSit = this.preTratarRetConsSitNFe(xmlConsSit);
		TConsSitNFe consSitNFe;
		try {
			consSitNFe = ConsSitNFeDocument.Factory.parse(xmlConsSit, new XmlOptions().setDocumentType(ConsSitNFeDocument.type)).getConsSitNFe();
		} catch (XmlException e) {
			LOG.error(e.getMessage(), e);
			// The XmlException detail goes only to the log; the caller receives the schema-failure
			// rejection message.
			throw new ConversaoException(MensagemBuilder.mensagemRejeicaoFalhaSchemaOobj(), "Aconteceu um erro ao converter XML de consulta situacao Sefaz");
		}
		
		final EEnvelopeConsSitNFe envelope = new EEnvelopeConsSitNFe();
		// The envelope stores the normalized XML, not the raw content of msg.
		envelope.setConteudo(xmlConsSit);
		envelope.setDirecao(msg.getDirecao());
	    envelope.setMetaMensagem(msg.getMetaMensagem());
        
        final ChaveAcesso chaveAcesso = new ChaveAcesso(consSitNFe.getChNFe());
        final TIPO_AMBIENTE tipoAmbiente = TIPO_AMBIENTE.fromValue(consSitNFe.getTpAmb().intValue());

		envelope.setChaveAcesso(chaveAcesso);
		// The UF is the emitter UF encoded in the access key, not a separate field of the query.
		envelope.setUF(chaveAcesso.getUfEmitente());
		envelope.setAmbiente(tipoAmbiente);
		
		return envelope;
	}
	
	/**
	 * Example: a prefixed root such as ns2:consSitNFe with versao="3.10" and a child ns2:chNFe
	 * becomes a plain consSitNFe root with the fixed namespace and versao="4.00" and a plain chNFe
	 * child. Any attributes of the original root are dropped.
	 */
	private String preTratarRetConsSitNFe(String xmlConsSit) {
		
		// remove prefixo do XML sefaz
		xmlConsSit = xmlConsSit.replaceAll("<\\w+:", "<")
				.replaceAll("</\\w+:","</");
		
		// adiciona namespace xml tag inicial
		return xmlConsSit.replaceFirst("<consSitNFe(\\s?||[^\\w][^>]*)*>", "<consSitNFe xmlns=\"http://www.portalfiscal.inf.br/nfe\" versao=\"4.00\">");
	}

	@Override
	public String getPadraoEntradaDefault() {
		
		// Matches names such as "in/consSitNFe-123.xml" or "respConsSitNFe-7.xml"; the numeric
		// part has 1 to 15 digits.
		return REGEX_NOME_PADRAO;
	}

	@Override
	public String identificarOriginador(EMensagemCrua msg) {

		// No originator is derived from the message; the empty string is returned for every input.
		return "";
	}

	@Override
	protected List<PreConversor> getPreConversores2_00() {
		
		// No pre-conversion applies to any version here. Collections.emptyList is immutable, so a
		// subclass must build its own list rather than add to this one.
		return Collections.emptyList();
	}

	@Override
	protected List<PreConversor> getPreConversores3_00() {
		
		return Collections.emptyList();
	}

	@Override
	protected List<PreConversor> getPreConversores3_10() {
		
		return Collections.emptyList();
	}

	@Override
	protected List<PreConversor> getPreConversores4_00() {
		
		return Collections.emptyList();
	}

	@Override
	protected Long getIdLote(EMensagemCrua msg) {
		// No lot id is read from the message; 0 is returned every time.
		return 0L;
	}

	@Override
	protected boolean isFazerValidacaoXmlConvertido(VERSAO_ME versao) {
		// Validation of the converted XML is turned off for every version.
		return false;
	}


	@Override
	protected String getTipoConteudoCustomizado() {		
		// No custom content type is declared; the empty string is returned.
		return "";
	}

	@Override
	protected String getVersaoInformadaErp(EMensagemCrua emsg) {
		// No ERP-reported version is extracted; the empty string is returned.
		return "";
	}
}
