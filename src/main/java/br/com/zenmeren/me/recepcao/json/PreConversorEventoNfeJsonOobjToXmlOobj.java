/*
 * Rebuilds an NFe event request from Oobj JSON: underscore-java turns the JSON into generic XML,
 * ExtratorConteudoJsonUtil cleans it, dom4j parses it, and its elements are read by name into a
 * freshly built XmlBeans EnvEvento tree that is then serialized. The tree lives in four instance
 * fields that criarArvoreXml must fill before the converter methods write into them, which is why
 * converterParaXmlOobj is synchronized and resets them first. When the JSON cannot be parsed or
 * the intermediate XML cannot be read, the step returns the input JSON unchanged instead of
 * failing.
 */
package br.com.zenmeren.me.recepcao.json;

import br.com.zenmeren.dfeholder.enums.TIPO_EVENTO_DFE;
import br.com.zenmeren.dfeholder.enums.VERSAO_ME;
import br.com.zenmeren.me.FORMATO_INTEGRACAO;
import br.com.zenmeren.me.entidade.EConteudoCustomizado;
import br.com.zenmeren.me.entidade.envelope.EMensagemCrua;
import br.com.zenmeren.me.recepcao.AbstractPreConversorEventoNFeBase;
import br.com.zenmeren.me.recepcao.ExtratorConteudoJsonUtil;
import br.com.zenmeren.me.recepcao.exception.ConversaoException;
import br.com.zenmeren.mensagem.MensagemBuilder;
import br.com.zenmeren.model.xml.wrapper.support.XmlBeanUtil;
import br.com.zenmeren.nfe.DetEvento;
import br.com.zenmeren.nfe.EnvEventoDocument;
import br.com.zenmeren.nfe.TAmb;
import br.com.zenmeren.nfe.TCOrgaoIBGE;
import br.com.zenmeren.nfe.TEnvEvento;
import br.com.zenmeren.nfe.TEvento;
import br.com.zenmeren.nfe.TTpEvento;
import br.com.zenmeren.util.xml.Dom4JUtil;

import com.github.underscore.lodash.Json;
import com.github.underscore.lodash.U;
import com.github.underscore.lodash.Xml;

import org.apache.commons.lang3.StringUtils;
import org.apache.log4j.Logger;
import org.dom4j.Document;
import org.dom4j.DocumentException;
import org.dom4j.Element;

/**
 * Pre-Conversor do {@link EConteudoCustomizado conteudo customizado do envelope} de entrada de um evento da NFe
 * do formato JSON Oobj para o XML Oobj.
 * @see AbstractPreConversorEventoNFeBase
 *
 */
public class PreConversorEventoNfeJsonOobjToXmlOobj extends AbstractPreConversorEventoNFeBase {

	/** LOG da aplicacao. */
	private static final Logger LOGGER = Logger.getLogger(PreConversorEventoNfeJsonOobjToXmlOobj.class);

	/**
	 * Novo documento do evento do XML Oobj.
	 */
	private EnvEventoDocument envEventoDocument;

	/**
	 * Novo Evento do XML Oobj.
	 */
	private TEnvEvento envEvento;

	/**
	 * Novo InfEvento do XML Oobj.
	 */
	private TEvento.InfEvento infEvento;

	/**
	 * Novo DetEvento do XML Oobj.
	 */
	private DetEvento detEvento;

	/**
	 * Construtor.
	 */
	public PreConversorEventoNfeJsonOobjToXmlOobj() {
		// The XmlBeans tree is built anew for each conversion (converterParaXmlOobj), so no values
		// from an earlier message remain.
	}

	/**
	 * Creates a new document and keeps handles to its EnvEvento root, a new Evento's InfEvento and
	 * that InfEvento's DetEvento, so the converter methods can set values without walking the tree
	 * again.
	 */
	private void criarArvoreXml() {
		this.envEventoDocument = EnvEventoDocument.Factory.newInstance();
		this.envEvento = envEventoDocument.addNewEnvEvento();
		this.infEvento = envEventoDocument.getEnvEvento().addNewEvento().addNewInfEvento();
		this.detEvento = infEvento.addNewDetEvento();
	}

	@Override
	public FORMATO_INTEGRACAO getFormatoEntrada() {
		return FORMATO_INTEGRACAO.NFE_EVENTO_JSON_OOBJ;
	}

	@Override
	public FORMATO_INTEGRACAO getFormatoSaida() {
		return FORMATO_INTEGRACAO.NFE_EVENTO_JSON_OOBJ;
	}

	@Override
	public VERSAO_ME getVersaoME() {
		return VERSAO_ME.NFE_EVENTO_1_00;
	}

	@Override
	protected boolean suportaValidacao() {
		return false;
	}

	/**
	 * {@inheritDoc}.
	 * <p>
	 * Obtem a String do XML que representa o Evento do {@link EConteudoCustomizado conteudo customizado} convertido do
	 * formato JSON Oobj para o formato XML Oobj.
	 * 
	 * @return a String do XML que representa o Evento do {@link EConteudoCustomizado conteudo customizado} convertido do
	 *         formato JSON Oobj para o formato XML Oobj, ou o proprio JSON caso nao consiga converte-lo para o XML Oobj.
	 * 
	 */
	@Override
	protected String preConverterParaString(EMensagemCrua emsg, EConteudoCustomizado ecustom) throws ConversaoException {
		LOGGER.debug("Pre-convertendo Evento JSON Oobj em XML Oobj - inicio");

		String xml;
		String json = emsg.getConteudo();
		LOGGER.debug(String.format("JSON: %s", json));
		try {
			LOGGER.debug("JSON to XML - inicio");
			// COMPACT writes the XML with no indentation; element names come from the JSON keys,
			// which the later lookups by name rely on.
			xml = U.jsonToXml(json, Xml.XmlStringBuilder.Step.COMPACT);
			LOGGER.debug("JSON to XML - fim");
			LOGGER.debug(String.format("XML resultante da pre-conversao direta: %s", xml));
			xml = getXmlTratado(xml);
		} catch (Json.ParseException | ConversaoException e) {
			LOGGER.error("Não foi possível parsear o conteúdo em formato do Evento Json Oobj. Vou ignorar esse Pré-Conversor.");
			LOGGER.trace("Causa: ", e.getCause());
			return json;
		}

		return xml;
	}

	private String getXmlTratado(String xml) throws ConversaoException {
		// Parsing uses the cleaned string, while the error detail below quotes the uncleaned XML.
		String xmlTratado = ExtratorConteudoJsonUtil.limparXml(xml);

		try {
			LOGGER.debug("Parse do XML - inicio");
			Document xmlDocument = Dom4JUtil.parse(xmlTratado);
			LOGGER.debug("Parse do XML - fim");
			Element envEventoElement = xmlDocument.getRootElement();
			xmlTratado = converterParaXmlOobj(envEventoElement);
			LOGGER.debug(String.format("XML final: %s", xmlTratado));
		} catch (DocumentException e) {
			throw new ConversaoException(MensagemBuilder.mensagemRejeicaoFalhaSchema(),
					new StringBuilder("Falha ao parsear o XML:\n").append(xml).toString());
		}
		LOGGER.debug("Pre-convertendo Evento JSON Oobj em XML Oobj - fim");
		return xmlTratado;
	}

	/**
	 * The four fields are shared by all calls on this instance; synchronizing keeps another thread
	 * from resetting or writing into one message's tree before it is serialized.
	 */
	private synchronized String converterParaXmlOobj(Element envEventoElement) {
		criarArvoreXml();
		converterEvento(envEventoElement);
		converterInfEvento(envEventoElement);
		converterDetEvento(envEventoElement);
		return XmlBeanUtil.xmlText(envEventoDocument);
	}

	private void converterEvento(Element envEventoElement) {
		String idLote = Dom4JUtil.getElementContent(envEventoElement, "idLote");
		String tipoAmbiente = Dom4JUtil.getElementContent(envEventoElement, "tpAmb");
		envEvento.setIdLote(idLote);
		envEvento.setTpAmb(TAmb.Enum.forString(tipoAmbiente));
	}

	private void converterInfEvento(Element envEventoElement) {
		String codigoOrgao = Dom4JUtil.getElementContent(envEventoElement, "cOrgao");
		String cpf = Dom4JUtil.getElementContent(envEventoElement, "CPF");
		String cnpj = Dom4JUtil.getElementContent(envEventoElement, "CNPJ");
		String chaveAcesso = Dom4JUtil.getElementContent(envEventoElement, "chNFe");
		String dataHoraEvento = Dom4JUtil.getElementContent(envEventoElement, "dhEvento");
		String tipoEvento = Dom4JUtil.getElementContent(envEventoElement, "tpEvento");
		String numeroSequencialEvento = Dom4JUtil.getElementContent(envEventoElement, "nSeqEvento");
		String versaoEvento = Dom4JUtil.getElementContent(envEventoElement, "verEvento");
		infEvento.setCOrgao(TCOrgaoIBGE.Enum.forString(codigoOrgao));
		// CPF wins when it has non-blank text; otherwise CNPJ is set with whatever it holds, so an
		// event with both gets only the CPF.
		if (StringUtils.isNotBlank(cpf)) {
			infEvento.setCPF(cpf);
		} else {
			infEvento.setCNPJ(cnpj);
		}
		infEvento.setChNFe(chaveAcesso);
		// dhEvento, nSeqEvento and verEvento are optional: a blank or missing value leaves the
		// element out instead of writing it empty.
		if (StringUtils.isNotBlank(dataHoraEvento)) {
			infEvento.setDhEvento(dataHoraEvento);
		}
		infEvento.setTpEvento(TTpEvento.Enum.forString(tipoEvento));
		if (StringUtils.isNotBlank(numeroSequencialEvento)) {
			infEvento.setNSeqEvento(numeroSequencialEvento);
		}
		if (StringUtils.isNotBlank(versaoEvento)) {
			infEvento.setVerEvento(versaoEvento);
		}
	}

	private void converterDetEvento(Element envEventoElement) {
		String descricaoEvento = Dom4JUtil.getElementContent(envEventoElement, "descEvento");
		// The description both picks the branch below via TIPO_EVENTO_DFE and is written as the
		// DescEvento enum; a description matching none of the three types yields a DetEvento with
		// only descEvento.
		TIPO_EVENTO_DFE eventoDfe = TIPO_EVENTO_DFE.fromDescricao(descricaoEvento);
		detEvento.setDescEvento(DetEvento.DescEvento.Enum.forString(descricaoEvento));
		// CARTA_CORRECAO: xCorrecao is always written, xCondUso only when non-blank.
		if (TIPO_EVENTO_DFE.CARTA_CORRECAO.equals(eventoDfe)) {
			String correcao = Dom4JUtil.getElementContent(envEventoElement, "xCorrecao");
			String condicaoUso = Dom4JUtil.getElementContent(envEventoElement, "xCondUso");
			detEvento.setXCorrecao(correcao);
			if (StringUtils.isNotBlank(condicaoUso)) {
				detEvento.setXCondUso(DetEvento.XCondUso.Enum.forString(condicaoUso));
			}
		}
		// CANCELAMENTO: nProt only when non-blank, xJust always.
		if (TIPO_EVENTO_DFE.CANCELAMENTO.equals(eventoDfe)) {
			String numeroProtocolo = Dom4JUtil.getElementContent(envEventoElement, "nProt");
			String justificativa = Dom4JUtil.getElementContent(envEventoElement, "xJust");
			if (StringUtils.isNotBlank(numeroProtocolo)) {
				detEvento.setNProt(numeroProtocolo);
			}
			detEvento.setXJust(justificativa);
		}
		// OPERACAO_NAO_REALIZADA takes only the justification.
		if (TIPO_EVENTO_DFE.OPERACAO_NAO_REALIZADA.equals(eventoDfe)) {
			String justificativa = Dom4JUtil.getElementContent(envEventoElement, "xJust");
			detEvento.setXJust(justificativa);
		}
	}

}
