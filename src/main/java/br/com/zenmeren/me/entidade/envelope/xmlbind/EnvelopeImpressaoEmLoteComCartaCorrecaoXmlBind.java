/*
 * Builds and reads a zipped XML batch where each entry pairs an NFe print envelope with an
 * optional correction letter (CCe) print envelope. bind walks the map, base64-encodes each inner
 * envelope into an envImpComCCe element under envImpEmLoteComCCe, and zips the whole document.
 * unbind unzips and parses the batch, then hands each entry to
 * EnvelopeImpressaoComCartaCorrecaoXmlBind and keeps the entries that yield at least one envelope.
 */
package br.com.zenmeren.me.entidade.envelope.xmlbind;

import br.com.zenmeren.me.entidade.envelope.EEnvelopeImpressaoComCartaCorrecao;
import br.com.zenmeren.me.entidade.envelope.EEnvelopeImpressaoEmLoteCartaCorrecao;
import br.com.zenmeren.model.entidades.nfe.DocumentoNFe;
import br.com.zenmeren.model.entidades.nfe.EventoNFe;
import br.com.zenmeren.model.xml.wrapper.nfe.IXmlProcNFe;
import br.com.zenmeren.model.xml.wrapper.nfe.XmlNFeWrapperFactory;
import br.com.zenmeren.util.ArquivoCompress;
import br.com.zenmeren.util.exception.BindingException;

import java.util.Base64;
import java.util.List;
import java.util.Map;
import java.util.Objects;
import java.util.function.Function;

import javax.xml.bind.JAXBException;

import org.dom4j.Document;
import org.dom4j.DocumentException;
import org.dom4j.DocumentFactory;
import org.dom4j.DocumentHelper;
import org.dom4j.Element;
import org.slf4j.Logger;
import org.slf4j.LoggerFactory;

public class EnvelopeImpressaoEmLoteComCartaCorrecaoXmlBind {

	private static final Logger LOG = LoggerFactory.getLogger(EnvelopeImpressaoEmLoteComCartaCorrecaoXmlBind.class);

	private EnvelopeImpressaoEmLoteComCartaCorrecaoXmlBind() {}

	/**
	 * The NFe bytes come from the caller's bindMessage, while the CCe bytes are built here from
	 * the NFe's stored data. Entries follow the map's iteration order, so a HashMap gives no fixed
	 * order.
	 */
	public static byte[] bind(Map<DocumentoNFe, EventoNFe> docs, Function<DocumentoNFe, byte[]> bindMessage, String impressora, boolean imprimirNFe) {
		DocumentFactory factory = DocumentFactory.getInstance();
		Document doc = factory.createDocument();
		final Element root = factory.createElement("envImpEmLoteComCCe");
		doc.setRootElement(root);

		docs.forEach((nfe, evento) -> {
			Element envNFeComCCe = factory.createElement("envImpComCCe");
			// Set when either part is added, so an entry with imprimirNFe false and a null evento
			// is dropped instead of leaving an empty envImpComCCe.
			boolean adicionarElement = false;
			try {
				if (imprimirNFe) {
					byte[] bindNFe = bindMessage.apply(nfe);
					String encodedBindEnvelopeImpressao = Base64.getEncoder().encodeToString(bindNFe);
					Element envNFe = factory.createElement("NFeEncodedAndZipped");
					envNFe.setText(encodedBindEnvelopeImpressao);
					envNFeComCCe.add(envNFe);
					adicionarElement = true;
				}

				if (!Objects.isNull(evento)) {
					IXmlProcNFe xmlProcNFe = null;
					xmlProcNFe = XmlNFeWrapperFactory.getInstance().getXmlProcDFe(nfe.getDados());
					byte[] bindCCe = EnvelopeImpressaoCartaCorrecaoXmlBind.bind(xmlProcNFe, evento, impressora);
					String encodedBindEnvelopeImpressaoCCe = Base64.getEncoder().encodeToString(bindCCe);
					Element envCCe = factory.createElement("CCeEncodedAndZipped");
					envCCe.setText(encodedBindEnvelopeImpressaoCCe);
					envNFeComCCe.add(envCCe);
					adicionarElement = true;
				}
				
				// The root append comes last, so a JAXBException in the CCe step leaves out the
				// whole entry, including an NFe part already built.
				if (adicionarElement) {
					root.add(envNFeComCCe);
				}
			} catch (JAXBException e) {
				// Only JAXBException is caught, one entry at a time: the failed entry is skipped
				// and the loop goes on. Runtime exceptions escape forEach and abort the whole
				// bind.
				LOG.error("Nao foi possivel fazer bind da carta de correcao da NFe com chave acesso '{}'", evento.getChaveAcesso());
			}
		});
		return ArquivoCompress.zip(doc.asXML());
	}

	public static EEnvelopeImpressaoEmLoteCartaCorrecao unbind(String conteudoDescompactado, boolean imprimirNfe) throws DocumentException {
		Document doc = DocumentHelper.parseText(conteudoDescompactado);
		Element root = doc.getRootElement();
		EEnvelopeImpressaoEmLoteCartaCorrecao env = new EEnvelopeImpressaoEmLoteCartaCorrecao();

		List<Element> nfeComCCe =  root.elements("envImpComCCe");
		nfeComCCe.forEach(element -> {
			try {
				EEnvelopeImpressaoComCartaCorrecao envelope = EnvelopeImpressaoComCartaCorrecaoXmlBind.unbind(element, imprimirNfe);
				// An entry counts only if unbind produced the NFe or the CCe envelope; entries
				// with neither are dropped, as bind drops empty ones.
				if (Objects.nonNull(envelope.getEnvelopeImpressao()) || Objects.nonNull(envelope.getEnvelopeImpressaoCartaCorrecao())) {
					env.add(envelope);
				}
			} catch (BindingException e) {
				LOG.error("Não consegui fazer unbind do conteudo: {}", e.getMessage());
			}
		});
		return env;
	}

	/**
	 * Takes the zipped form that bind returns, unzips it to text and passes it to the String
	 * overload, whose parse errors surface as DocumentException.
	 */
	public static EEnvelopeImpressaoEmLoteCartaCorrecao unbind(byte[] conteudoZippado, boolean imprimirNfe) throws DocumentException  {
		String conteudoDescompactado = ArquivoCompress.unzipString(conteudoZippado);
		return unbind(conteudoDescompactado, imprimirNfe);
	}
}
