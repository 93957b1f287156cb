/*
 * Converts a CT-e event message written in the Oobj 2.00 XML layout into the SEFAZ CT-e 2.00 event
 * document. preTratar trims the raw content, validarMensagemCrua can check it against the Oobj
 * XSD, and preConverterParaString parses it with XmlBeans and copies it field by field into a
 * freshly built SEFAZ tree, which is then serialized to a string. parseXMLLoteEvento copies the
 * event header and routes the event detail by tpEvento to one of four per-type parsers. A missing
 * environment or event type gets a default written into both the Oobj and SEFAZ trees, so later
 * steps that read the Oobj tree see the same values.
 */
package br.com.zenmeren.me.recepcao.oobj;

import br.com.zenmeren.dfeholder.enums.MODELO_ME;
import br.com.zenmeren.dfeholder.enums.TIPO_AMBIENTE;
import br.com.zenmeren.dfeholder.enums.TIPO_EVENTO_DFE;
import br.com.zenmeren.dfeholder.enums.VERSAO_ME;
import br.com.zenmeren.dfeholder.util.ChaveAcesso;
import br.com.zenmeren.me.FORMATO_INTEGRACAO;
import br.com.zenmeren.me.entidade.EConteudoCustomizado;
import br.com.zenmeren.me.entidade.envelope.EMensagemCrua;
import br.com.zenmeren.me.negocio.NEventoDFe;
import br.com.zenmeren.me.recepcao.AbstractPreConversorEventoBase;
import br.com.zenmeren.me.recepcao.AbstractPreConversorEventoCTeBase;
import br.com.zenmeren.me.recepcao.exception.ConversaoException;
import br.com.zenmeren.mensagem.MensagemBuilder;
import br.com.zenmeren.nfe.util.XmlBeanUtil;
import br.com.zenmeren.util.Arquivo;
import br.com.zenmeren.util.xml.JAXPValidate;
import br.inf.portalfiscal.cte2_00.EvCCeCTeDocument;
import br.inf.portalfiscal.cte2_00.EvCancCTeDocument;
import br.inf.portalfiscal.cte2_00.EvEPECCTeDocument;
import br.inf.portalfiscal.cte2_00.EvRegMultimodalDocument;
import br.inf.portalfiscal.cte2_00.EventoCTeDocument;
import br.inf.portalfiscal.cte2_00.TAmb;
import br.inf.portalfiscal.cte2_00.TCOrgaoIBGE;
import br.inf.portalfiscal.cte2_00.TEvento;
import br.inf.portalfiscal.cte2_00.TModTransp;
import br.inf.portalfiscal.cte2_00.TUf;

import java.io.IOException;
import java.net.URL;

import org.apache.commons.lang3.NotImplementedException;
import org.apache.commons.lang3.StringUtils;
import org.apache.log4j.Logger;
import org.apache.xmlbeans.XmlException;
import org.apache.xmlbeans.XmlOptions;
import org.xml.sax.SAXException;

public class PreConversorEventoCTeXmlOobjToXmlSefaz extends AbstractPreConversorEventoCTeBase {
	/**
	 * Static and overwritten by every getUrlSchema call, so it holds only the most recently
	 * resolved schema URL.
	 */
	private static URL URL_SCHEMA_OOBJ = null;
	
	private static Logger log = Logger.getLogger(PreConversorEventoCTeXmlOobjToXmlSefaz.class);
	
	@Override
	public FORMATO_INTEGRACAO getFormatoEntrada() {
		return FORMATO_INTEGRACAO.CTE_EVENTO_XML_OOBJ;
	}

	@Override
	public FORMATO_INTEGRACAO getFormatoSaida() {
		return FORMATO_INTEGRACAO.CTE_EVENTO_SEFAZ;
	}

	@Override
	public VERSAO_ME getVersaoME() {
		return VERSAO_ME.CTE_2_00;
	}

	@Override
	protected boolean suportaValidacao() {
		return true;
	}

	/**
	 * An XmlException from parsing is wrapped in an unchecked RuntimeException, so a parse failure
	 * leaves here without becoming a ConversaoException.
	 */
	@Override
	protected String preConverterParaString(EMensagemCrua emsg, EConteudoCustomizado ecustom)
			throws ConversaoException {
		EventoCTeDocument evCTeDocument;
		try {
			evCTeDocument = parseXMLLoteEvento(emsg.getConteudo(), emsg);
			
		} catch (XmlException e) {
			throw new RuntimeException("Erro no parse do xmlbeans Oobj: " + e.getMessage(), e);   // TODO pegar cuspida certa
		}

		String xmlResultante = XmlBeanUtil.xmlText(evCTeDocument);
		
		log.trace("XML SEFAZ proveniente do XML Oobj:\n" + xmlResultante);
		
		return xmlResultante;
	}

	/**
	 * The empty SEFAZ tree is built first, then the Oobj text is parsed and copied into it. The
	 * defaults for tpAmb and tpEvento must be written into the Oobj InfEvento before
	 * setNrSequencial and preencherDetEvento run, because both read those values from the Oobj
	 * side. Otherwise getTpAmb().intValue() and Integer.parseInt(getTpEvento()) would receive
	 * null.
	 */
	private EventoCTeDocument parseXMLLoteEvento(String xml, EMensagemCrua emsg) throws XmlException {
		EventoCTeDocument evCTeSefazParsed = EventoCTeDocument.Factory.newInstance();
		
		TEvento tEvSefaz = evCTeSefazParsed.addNewEventoCTe();
		TEvento.InfEvento infEvCTeSefaz = tEvSefaz.addNewInfEvento();
		
		br.com.zenmeren.cte2_00.EventoCTeDocument evCTeOobj = br.com.zenmeren.cte2_00.EventoCTeDocument.Factory.parse(xml, new XmlOptions().setDocumentType(br.com.zenmeren.cte2_00.EventoCTeDocument.type));
		br.com.zenmeren.cte2_00.TEvento tEvCTeOobj = evCTeOobj.getEventoCTe();
		br.com.zenmeren.cte2_00.TEvento.InfEvento infEvCTeOobj = tEvCTeOobj.getInfEvento();

		
		tEvSefaz.setVersao(tEvCTeOobj.getVersao());
		
		if (infEvCTeOobj.getId() != null)
			infEvCTeSefaz.setId(infEvCTeOobj.getId());
		
		infEvCTeSefaz.setChCTe(infEvCTeOobj.getChCTe());
		infEvCTeSefaz.setCNPJ(infEvCTeOobj.getCNPJ());
		
		// The Oobj and SEFAZ enum types are different classes, so the value crosses over through
		// its string form.
		infEvCTeSefaz.setCOrgao(TCOrgaoIBGE.Enum.forString(infEvCTeOobj.getCOrgao().toString()));
		
		if (infEvCTeOobj.getDhEvento() != null)
			infEvCTeSefaz.setDhEvento(infEvCTeOobj.getDhEvento());
		
		if(infEvCTeOobj.getTpAmb() != null)
			infEvCTeSefaz.setTpAmb(TAmb.Enum.forString(infEvCTeOobj.getTpAmb().toString()));
		else {
			log.warn("Tipo de ambiente do evento nao informado. Assumindo homologacao");
			// The default goes into the Oobj tree as well, because setNrSequencial later reads the
			// environment from it.
			infEvCTeOobj.setTpAmb(br.com.zenmeren.cte2_00.TAmb.X_2);
			infEvCTeSefaz.setTpAmb(TAmb.X_2);
		}
		
		if (infEvCTeOobj.getTpEvento() != null)
			infEvCTeSefaz.setTpEvento(infEvCTeOobj.getTpEvento());
		else {
			log.debug("tipo de evento nao foi informado. Assumindo CC-e (110110), conforme definido no schema Oobj");
			infEvCTeOobj.setTpEvento("110110");
			infEvCTeSefaz.setTpEvento("110110");
		}
		
		// The sequence number is computed by NEventoDFe rather than copied straight from the
		// input.
		setNrSequencial(infEvCTeSefaz, infEvCTeOobj, emsg.isPeriferico());
		
		
		TEvento.InfEvento.DetEvento detEvSefaz = infEvCTeSefaz.addNewDetEvento();
		// preencherDetEvento fills and returns the same DetEvento object it receives.
		infEvCTeSefaz.setDetEvento(preencherDetEvento(infEvCTeOobj, detEvSefaz));

		return evCTeSefazParsed;
	}

	/**
	 * Takes the model from the access key and falls back to CTE when the key yields none. It
	 * resolves the event type and environment enums from the Oobj values, which the caller has
	 * already defaulted. It then asks NEventoDFe which sequence number to write, passing the
	 * number given in the Oobj message and the peripheral flag.
	 */
	@Deprecated
	private void setNrSequencial(TEvento.InfEvento infEvCTeSefaz, br.com.zenmeren.cte2_00.TEvento.InfEvento infEvCTeOobj, boolean isPeriferico) {  // TODO metodo de erro - tratar depois em precheck
		ChaveAcesso chaveAcesso = new ChaveAcesso(infEvCTeOobj.getChCTe());
		
		MODELO_ME modelo = (chaveAcesso.getModelo() != null ? chaveAcesso.getModelo() : MODELO_ME.CTE);
		TIPO_EVENTO_DFE tipo = TIPO_EVENTO_DFE.fromId(modelo, infEvCTeOobj.getTpEvento());
		TIPO_AMBIENTE ambiente = TIPO_AMBIENTE.fromValue(infEvCTeOobj.getTpAmb().intValue());
		
		String nSeq = NEventoDFe.getInstance().ultimoNSeqParaSerConfigurado(
				chaveAcesso,
				tipo,
				ambiente,
				isPeriferico,
				infEvCTeOobj.getNSeqEvento()
				);

		infEvCTeSefaz.setNSeqEvento(nSeq);
	}

	private TEvento.InfEvento.DetEvento preencherDetEvento(
			br.com.zenmeren.cte2_00.TEvento.InfEvento infEvento, TEvento.InfEvento.DetEvento detEventoSefaz) throws XmlException {
		// Must be numeric, or parseInt throws NumberFormatException. For example, "110111" selects
		// the cancellation branch and "110110" the correction-letter branch.
		int tpEvento = Integer.parseInt(infEvento.getTpEvento());
		
		log.debug("preenchendo os dados de detalhamento de evento tipo " + tpEvento + " - inicio");
		
		br.com.zenmeren.cte2_00.TEvento.InfEvento.DetEvento detEventoOobj = infEvento.getDetEvento();
		switch (tpEvento) {
		case 110111:
			detEventoSefaz.set(parseCancelamento(detEventoOobj));
			break;
		case 110110:
			detEventoSefaz.set(parseCartaCorrecao(detEventoOobj));
			break;
		case 110113:
			detEventoSefaz.set(parseEpec(detEventoOobj));
			break;
		case 110160:
			detEventoSefaz.set(parseRegistroMultimodal(detEventoOobj));
			break;
		default:
			// Any other code aborts the conversion with an unchecked exception.
			throw new NotImplementedException("Tipo de evento nao reconhecido: "+ tpEvento +". Registro do modal ira em branco.");
		}
		

		// Set after set(), because set() replaces the element's content and attributes with a copy
		// of the source document.
		detEventoSefaz.setVersaoEvento(detEventoOobj.getVersaoEvento());
		
		log.debug("preenchendo os dados de detalhamento de evento tipo " + tpEvento + " - fim");
		return detEventoSefaz;
	}
	
	
	/**
	 * Parses the first DOM child of the Oobj detEvento as the Oobj multimodal document. nDoc is
	 * copied only when it is not blank, so a blank value is left out rather than written empty.
	 */
	private EvRegMultimodalDocument parseRegistroMultimodal(
			br.com.zenmeren.cte2_00.TEvento.InfEvento.DetEvento detEventoOobj) throws XmlException {

		EvRegMultimodalDocument evDoc = EvRegMultimodalDocument.Factory.newInstance();
		EvRegMultimodalDocument.EvRegMultimodal evMultimodalSefaz = evDoc.addNewEvRegMultimodal();
		XmlOptions xmlOpts = new XmlOptions();
		xmlOpts.setDocumentType(br.com.zenmeren.cte2_00.EvRegMultimodalDocument.type);
		br.com.zenmeren.cte2_00.EvRegMultimodalDocument evMultimodalDocumentOobj = br.com.zenmeren.cte2_00.EvRegMultimodalDocument.Factory.parse(detEventoOobj.getDomNode().getFirstChild(), xmlOpts);
		br.com.zenmeren.cte2_00.EvRegMultimodalDocument.EvRegMultimodal evMultimodalOobj = evMultimodalDocumentOobj.getEvRegMultimodal();
		   
		evMultimodalSefaz.setDescEvento(EvRegMultimodalDocument.EvRegMultimodal.DescEvento.Enum.forString(evMultimodalOobj.getDescEvento().toString()));
		evMultimodalSefaz.setXRegistro(evMultimodalOobj.getXRegistro());
		if (StringUtils.isNotBlank(evMultimodalOobj.getNDoc()))
			evMultimodalSefaz.setNDoc(evMultimodalOobj.getNDoc());
		
		
		return evDoc;
	}

	/**
	 * Copies the justification, the three monetary values, the payer group, the modal and the
	 * start and end UF. Each enum is converted through its string form.
	 */
	private EvEPECCTeDocument parseEpec(br.com.zenmeren.cte2_00.TEvento.InfEvento.DetEvento detEventoOobj) throws XmlException {
		EvEPECCTeDocument evDoc = EvEPECCTeDocument.Factory.newInstance();
		EvEPECCTeDocument.EvEPECCTe evEPECSefaz = evDoc.addNewEvEPECCTe();
		XmlOptions xmlOpts = new XmlOptions();
		xmlOpts.setDocumentType(br.com.zenmeren.cte2_00.EvEPECCTeDocument.type);
		br.com.zenmeren.cte2_00.EvEPECCTeDocument evEPECDocumentOobj = br.com.zenmeren.cte2_00.EvEPECCTeDocument.Factory.parse(detEventoOobj.getDomNode().getFirstChild(), xmlOpts);
		br.com.zenmeren.cte2_00.EvEPECCTeDocument.EvEPECCTe evEPECOobj = evEPECDocumentOobj.getEvEPECCTe();
		
		evEPECSefaz.setDescEvento(EvEPECCTeDocument.EvEPECCTe.DescEvento.Enum.forString(evEPECOobj.getDescEvento().toString()));
		evEPECSefaz.setXJust(evEPECOobj.getXJust());
		evEPECSefaz.setVICMS(evEPECOobj.getVICMS());
		evEPECSefaz.setVTPrest(evEPECOobj.getVTPrest());
		evEPECSefaz.setVCarga(evEPECOobj.getVCarga());
		
		preencherToma04(evEPECSefaz, evEPECOobj);
		
		evEPECSefaz.setModal(TModTransp.Enum.forString(evEPECOobj.getModal().toString()));
		evEPECSefaz.setUFIni(TUf.Enum.forString(evEPECOobj.getUFIni().toString()));
		evEPECSefaz.setUFFim(TUf.Enum.forString(evEPECOobj.getUFFim().toString()));
		
		return evDoc;
	}

	/**
	 * CNPJ takes precedence. When it is blank, CPF is copied whatever its value, so an input with
	 * CNPJ "" and a CPF present yields the CPF. IE is written only when it is not blank.
	 */
	private void preencherToma04(EvEPECCTeDocument.EvEPECCTe evEPECSefaz, br.com.zenmeren.cte2_00.EvEPECCTeDocument.EvEPECCTe evEPECOobj) {
		EvEPECCTeDocument.EvEPECCTe.Toma04 toma04Sefaz = evEPECSefaz.addNewToma04();
		br.com.zenmeren.cte2_00.EvEPECCTeDocument.EvEPECCTe.Toma04 toma04Oobj = evEPECOobj.getToma04();
		
		toma04Sefaz.setToma(EvEPECCTeDocument.EvEPECCTe.Toma04.Toma.Enum.forString(toma04Oobj.getToma().toString()));
		toma04Sefaz.setUF(TUf.Enum.forString(toma04Oobj.getUF().toString()));
		String cnpj = toma04Oobj.getCNPJ();
		if (StringUtils.isNotBlank(cnpj))
			toma04Sefaz.setCNPJ(cnpj);
		else
			toma04Sefaz.setCPF(toma04Oobj.getCPF());
		
		if (StringUtils.isNotBlank(toma04Oobj.getIE()))
			toma04Sefaz.setIE(toma04Oobj.getIE());
	}

	/**
	 * These options only affect saving, and they are passed to parse. nProt is copied only when
	 * present, while xJust is always copied.
	 */
	private EvCancCTeDocument parseCancelamento(br.com.zenmeren.cte2_00.TEvento.InfEvento.DetEvento detEventoOobj) throws XmlException {
		EvCancCTeDocument evDoc = EvCancCTeDocument.Factory.newInstance();
		EvCancCTeDocument.EvCancCTe evCancSefaz = evDoc.addNewEvCancCTe();
		XmlOptions xmlOptions = new XmlOptions();
		xmlOptions.setSavePrettyPrint();
		xmlOptions.setSaveSuggestedPrefixes(AbstractPreConversorEventoBase.namespaceMap);
		br.com.zenmeren.cte2_00.EvCancCTeDocument evCancDocumentOobj = br.com.zenmeren.cte2_00.EvCancCTeDocument.Factory.parse(detEventoOobj.getDomNode().getFirstChild(), xmlOptions);
		br.com.zenmeren.cte2_00.EvCancCTeDocument.EvCancCTe evCanOobj = evCancDocumentOobj.getEvCancCTe();

		evCancSefaz.setDescEvento(EvCancCTeDocument.EvCancCTe.DescEvento.Enum.forString(evCanOobj.getDescEvento().toString()));
		
		if (evCanOobj.getNProt() != null)
			evCancSefaz.setNProt(evCanOobj.getNProt());
		evCancSefaz.setXJust(evCanOobj.getXJust());
		
		return evDoc;
	}

	/**
	 * descEvento and xCondUso are set to fixed constants instead of being copied. Each Oobj
	 * infCorrecao becomes one SEFAZ infCorrecao, in the same order, and an empty array yields
	 * none. nroItemAlterado is written only when it is not blank.
	 */
	private EvCCeCTeDocument parseCartaCorrecao(br.com.zenmeren.cte2_00.TEvento.InfEvento.DetEvento detEventoOobj) throws XmlException {
		
		XmlOptions xmlOptions = new XmlOptions();
		xmlOptions.setSavePrettyPrint();
		xmlOptions.setSaveSuggestedPrefixes(AbstractPreConversorEventoBase.namespaceMap);

		EvCCeCTeDocument evDoc = EvCCeCTeDocument.Factory.newInstance(xmlOptions);
		EvCCeCTeDocument.EvCCeCTe evCCeSefaz = evDoc.addNewEvCCeCTe();
		
		br.com.zenmeren.cte2_00.EvCCeCTeDocument cceDocumentOobj = br.com.zenmeren.cte2_00.EvCCeCTeDocument.Factory.parse(detEventoOobj.getDomNode().getFirstChild(), xmlOptions);
		br.com.zenmeren.cte2_00.EvCCeCTeDocument.EvCCeCTe evCceOobj = cceDocumentOobj.getEvCCeCTe();
		
		evCCeSefaz.setDescEvento(EvCCeCTeDocument.EvCCeCTe.DescEvento.CARTA_DE_CORRECAO);
		evCCeSefaz.setXCondUso(EvCCeCTeDocument.EvCCeCTe.XCondUso.A_CARTA_DE_CORRECAO_E_DISCIPLINADA_PELO_ART_58_B_DO_CONVENIO_SINIEF_06_89_FICA_PERMITIDA_A_UTILIZACAO_DE_CARTA_DE_CORRECAO_PARA_REGULARIZACAO_DE_ERRO_OCORRIDO_NA_EMISSAO_DE_DOCUMENTOS_FISCAIS_RELATIVOS_A_PRESTACAO_DE_SERVICO_DE_TRANSPORTE_DESDE_QUE_O_ERRO_NAO_ESTEJA_RELACIONADO_COM_I_AS_VARIAVEIS_QUE_DETERMINAM_O_VALOR_DO_IMPOSTO_TAIS_COMO_BASE_DE_CALCULO_ALIQUOTA_DIFERENCA_DE_PRECO_QUANTIDADE_VALOR_DA_PRESTACAO_II_A_CORRECAO_DE_DADOS_CADASTRAIS_QUE_IMPLIQUE_MUDANCA_DO_EMITENTE_TOMADOR_REMETENTE_OU_DO_DESTINATARIO_III_A_DATA_DE_EMISSAO_OU_DE_SAIDA);
		
		br.com.zenmeren.cte2_00.EvCCeCTeDocument.EvCCeCTe.InfCorrecao [] arInfCorrOobj = evCceOobj.getInfCorrecaoArray();
		for (br.com.zenmeren.cte2_00.EvCCeCTeDocument.EvCCeCTe.InfCorrecao infCorrOobj : arInfCorrOobj) {
			
			EvCCeCTeDocument.EvCCeCTe.InfCorrecao infSefaz = evCCeSefaz.addNewInfCorrecao();
			
			infSefaz.setCampoAlterado(infCorrOobj.getCampoAlterado());
			infSefaz.setGrupoAlterado(infCorrOobj.getGrupoAlterado());
			infSefaz.setValorAlterado(infCorrOobj.getValorAlterado());
			if (StringUtils.isNotBlank(infCorrOobj.getNroItemAlterado()))
				infSefaz.setNroItemAlterado(infCorrOobj.getNroItemAlterado());
		}
		
		return evDoc;
	}
	
	/**
	 * Resolves a path relative to the classpath and throws when it is not found. For example,
	 * "eventoCTe_v2.00.xsd" resolves to "cte/schemas/oobj/2.00/eventoCTe_v2.00.xsd".
	 */
	protected URL getUrlSchema(String nomeSchema) {
		String caminho = "cte/schemas/oobj/2.00/" + nomeSchema;
		URL_SCHEMA_OOBJ = Arquivo.getURLRelativaClasspath(caminho);
		if (URL_SCHEMA_OOBJ == null)
			throw new RuntimeException("Schema Oobj nao encontrado: " + caminho);
		
		return URL_SCHEMA_OOBJ;
	}
	
	@Override
	protected EMensagemCrua preTratar(EMensagemCrua emsg, EConteudoCustomizado ecustom) throws ConversaoException {
		// Replaces the content of the same message object in place and returns that object.
		emsg.setConteudo(XmlBeanUtil.trimXml(emsg.getConteudo()));
		return emsg;
	}
	
	/**
	 * An IOException maps to the uncatalogued-error rejection with a fixed text. A SAXException
	 * from schema validation maps to the schema-failure rejection and carries the parser's
	 * message.
	 */
	@Override
	protected void validarMensagemCrua(String conteudo) throws ConversaoException {
		try {
			JAXPValidate.getInstance().validateSchema(getUrlSchema("eventoCTe_v2.00.xsd"), conteudo, true);
		} catch (IOException e) {
			throw new ConversaoException(MensagemBuilder.mensagemRejeicaoErroNaoCatalogadoOobj(), "Erro inesperado na validacao de schema", e);
		} catch (SAXException e) {
			throw new ConversaoException(MensagemBuilder.mensagemRejeicaoFalhaSchemaOobj(), e.getMessage(), e);
		}
	}

}
