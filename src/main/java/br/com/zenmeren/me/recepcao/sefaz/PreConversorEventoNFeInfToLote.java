/*
 * Wraps an NF-e event in an envEvento batch, accepting XML whose root is envEvento, evento or
 * infEvento. preConverterParaString first strips any existing signature and then picks the case
 * from the root tag name. A batch is returned as is, and a bare infEvento is first wrapped in an
 * evento element. encloseInEnvEvento then builds the batch around the single event. Parse failures
 * become schema rejections, and an invalid lot id becomes a lot-id rejection.
 */
package br.com.zenmeren.me.recepcao.sefaz;

import br.com.zenmeren.dfe.util.AssinaturaME;
import br.com.zenmeren.dfeholder.enums.VERSAO_ME;
import br.com.zenmeren.me.FORMATO_INTEGRACAO;
import br.com.zenmeren.me.entidade.EConteudoCustomizado;
import br.com.zenmeren.me.entidade.envelope.EMensagemCrua;
import br.com.zenmeren.me.recepcao.AbstractPreConversorEventoNFeBase;
import br.com.zenmeren.me.recepcao.ConversorUtil;
import br.com.zenmeren.me.recepcao.exception.ConversaoException;
import br.com.zenmeren.me.recepcao.exception.IDLoteInvalidoException;
import br.com.zenmeren.me.recepcao.exception.UnexpectedConversaoException;
import br.com.zenmeren.mensagem.MensagemBuilder;
import br.com.zenmeren.nfe.util.XmlBeanUtil;
import br.com.zenmeren.util.xml.DOMUtil;
import br.com.zenmeren.util.xmltransform.XMLParseUtil;
import br.inf.portalfiscal.nfe2_00.eventos.EnvEventoDocument;
import br.inf.portalfiscal.nfe2_00.eventos.TEnvEvento;
import br.inf.portalfiscal.nfe2_00.eventos.TEvento;

import javax.xml.transform.TransformerException;

import org.apache.log4j.Logger;
import org.apache.xmlbeans.XmlException;
import org.apache.xmlbeans.XmlOptions;
import org.w3c.dom.Document;
import org.xml.sax.SAXException;

public class PreConversorEventoNFeInfToLote extends AbstractPreConversorEventoNFeBase {

	/**
	 * Maps the three accepted root tag names. fromTagRaiz compares names exactly, so any other
	 * name, including one in a different case, returns null.
	 */
	private enum TIPO_XML_SEFAZ {
		ENV("envEvento"),
		EVENTO("evento"),
		INF("infEvento");

		private final String tagRaiz;

		private TIPO_XML_SEFAZ(String tagRaiz) {
			this.tagRaiz = tagRaiz;
		}
		
		public static TIPO_XML_SEFAZ fromTagRaiz(String tagRaiz) {
			for (TIPO_XML_SEFAZ tipo : values()) {
				if (tipo.tagRaiz.equals(tagRaiz)) {
					return tipo;
				}
			}
			return null;
		}
	}

	private static Logger log = Logger.getLogger(PreConversorEventoNFeInfToLote.class);

	public PreConversorEventoNFeInfToLote() {
	}
	
	/**
	 * Passes the flag to setFazerValidacaoAntes, which in this class only delegates to the base
	 * class.
	 */
	public PreConversorEventoNFeInfToLote(boolean fazerValidacao) {
		setFazerValidacaoAntes(fazerValidacao);
	}

	@Override
	protected String preConverterParaString(EMensagemCrua emsg, EConteudoCustomizado ecustom) throws ConversaoException {
		String xml = emsg.getConteudo();
		
		// remover assinatura, se houver
		if (xml.contains("<Signature")) {
			// The check is a plain substring test, so any "<Signature" in the text triggers a DOM
			// parse and a reserialization before the root is inspected.
			try {
				log.debug("Removendo assinatura pre-existente.");
				Document doc = DOMUtil.parse(xml);
				// Signatures are removed from the whole document, starting at the root element.
				AssinaturaME.removerAssinaturas(doc.getDocumentElement());
				xml = DOMUtil.documentToString(doc);
			} catch (SAXException | TransformerException e) {
				throw new ConversaoException(MensagemBuilder.mensagemRejeicaoFalhaSchemaOobj(), e.getMessage(), e);
			}
		}
		
		TIPO_XML_SEFAZ tipo = determinarTipo(xml);
		try {
			// A batch skips the wrapping step but has still had its signatures removed above.
			if (tipo == TIPO_XML_SEFAZ.ENV) {
				// ja esta no formato de lote
				return xml;
			}
			
			if (tipo == TIPO_XML_SEFAZ.INF) {
				// envolve infEvento na tag raiz 'evento'
				xml = XMLParseUtil.encloseInTag(xml, "evento xmlns=\"http://www.portalfiscal.inf.br/nfe\"");
			} else if (tipo != TIPO_XML_SEFAZ.EVENTO) {
				throw new UnexpectedConversaoException(MensagemBuilder.mensagemRejeicaoErroNaoCatalogadoOobj(), 
					new StringBuilder()
						.append("Tipo inesperado: ")
						.append(tipo)
						.toString());
			}
			return encloseInEnvEvento(emsg, xml);
		} catch (XmlException e) {
			throw new ConversaoException(MensagemBuilder.mensagemRejeicaoFalhaSchemaOobj(), e.getMessage(), e);
		} catch (IDLoteInvalidoException e) {
			// Only the lot id from the exception is passed on; the original exception is not
			// attached.
			throw new ConversaoException(MensagemBuilder.mensagemRejeicaoLoteIDInvalidoOobj(e.getIdLote()));
		}
	}

	/**
	 * Builds a new envEvento holding exactly one event, with idLote taken from ConversorUtil for
	 * this message and versao from NFE_EVENTO_1_00.
	 */
	protected String encloseInEnvEvento(EMensagemCrua emsg, String xml) throws XmlException, IDLoteInvalidoException {
		EnvEventoDocument envEvento = EnvEventoDocument.Factory.newInstance(new XmlOptions()
		    .setDocumentType(EnvEventoDocument.type));
		// parse do evento no namespace SEFAZ
		TEvento evento = TEvento.Factory.parse(xml, new XmlOptions().setDocumentType(TEvento.type));
		TEnvEvento env = envEvento.addNewEnvEvento();
		env.setIdLote(ConversorUtil.getInstance().getIdLote(emsg).toString());
		env.setVersao(VERSAO_ME.NFE_EVENTO_1_00.getVersao());
		TEvento[] eventoArray = new TEvento[1];
		eventoArray[0] = evento;
		env.setEventoArray(eventoArray);
		
		// Each replaceAll below drops a bare <evento> or </evento> directly followed by another
		// evento tag and keeps the second tag, so <evento><evento a="1"> becomes <evento a="1">.
		// Because .* is greedy and stops only at a line end, on single-line text the first match
		// runs to the last > and covers the closing pair. The second pass then removes that pair.
		String xmlToReturn = XmlBeanUtil.xmlText(envEvento);
		// remove a tag <evento> sem atributos que envolve a tag <evento> gerada
		xmlToReturn = xmlToReturn.replaceAll("(</?evento>)(</?evento)( .*)?(>)", "$2$3$4");
		// repete a limpeza para a ocorrencia restante
		xmlToReturn = xmlToReturn.replaceAll("(</?evento>)(</?evento)( .*)?(>)", "$2$3$4");
		return xmlToReturn;
	}

	private TIPO_XML_SEFAZ determinarTipo(String xml) throws ConversaoException {
		String raiz = XMLParseUtil.getNomeTagRaiz(xml);
		TIPO_XML_SEFAZ tipo = TIPO_XML_SEFAZ.fromTagRaiz(raiz);
		// An unrecognized root name is rejected as a conversion failure before any wrapping is
		// tried.
		if (tipo == null) {
			throw new ConversaoException(MensagemBuilder.mensagemRejeicaoFalhaConversaoTXTOobj(),
				new StringBuilder()
					.append("Tag raiz n\ufffdo reconhecida: ")
					.append(raiz)
					.toString());
		}
		return tipo;
	}

	@Override
	public FORMATO_INTEGRACAO getFormatoEntrada() {
		return FORMATO_INTEGRACAO.NFE_EVENTO_SEFAZ;
	}

	@Override
	public FORMATO_INTEGRACAO getFormatoSaida() {
		return FORMATO_INTEGRACAO.NFE_EVENTO_LOTE_SEFAZ;
	}

	@Override
	public VERSAO_ME getVersaoME() {
		return VERSAO_ME.NFE_EVENTO_1_00;
	}

	@Override
	protected boolean suportaValidacao() {
		return false;
	}

	@Override
	public void setFazerValidacaoAntes(boolean fazerValidacao) {
		super.setFazerValidacaoAntes(fazerValidacao);
	}
}
