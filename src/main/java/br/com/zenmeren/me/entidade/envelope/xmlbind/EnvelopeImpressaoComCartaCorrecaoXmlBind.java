/*
 * Packs an NFe print envelope and a correction-letter (CCe) print envelope into one zipped XML
 * message, and unpacks it again. bind Base64-encodes the given NFe bytes when NFe printing is
 * requested, builds the CCe envelope through EnvelopeImpressaoCartaCorrecaoXmlBind, Base64-encodes
 * it too, places both under an envImpComCCe root and zips the XML text. The unbind overloads chain
 * from zipped bytes to text to the parsed root, where each child is decoded, unzipped and handed
 * to its own binder. A failed CCe conversion is logged rather than thrown, so a result may lack
 * that part.
 */
package br.com.zenmeren.me.entidade.envelope.xmlbind;

import br.com.zenmeren.me.entidade.envelope.EEnvelopeImpressaoComCartaCorrecao;
import br.com.zenmeren.model.entidades.nfe.EventoNFe;
import br.com.zenmeren.model.xml.wrapper.nfe.IXmlProcNFe;
import br.com.zenmeren.util.ArquivoCompress;
import br.com.zenmeren.util.exception.BindingException;

import java.io.StringReader;
import java.util.Base64;

import javax.xml.bind.JAXBException;

import org.apache.commons.lang3.StringUtils;
import org.apache.log4j.Logger;
import org.dom4j.Document;
import org.dom4j.DocumentException;
import org.dom4j.DocumentFactory;
import org.dom4j.Element;
import org.dom4j.io.SAXReader;
import org.jetbrains.annotations.Nullable;
import org.xml.sax.SAXException;

public class EnvelopeImpressaoComCartaCorrecaoXmlBind {


    private static final Logger LOG = Logger.getLogger(EnvelopeImpressaoComCartaCorrecaoXmlBind.class);

    /**
     * Only static methods are used; the private constructor keeps the class from being
     * instantiated.
     */
    private EnvelopeImpressaoComCartaCorrecaoXmlBind() {

    }

    /**
     * The NFe bytes are only Base64-encoded here, not zipped, while unbind unzips after decoding,
     * so callers must pass bytes that are already zipped for the round trip to work; impressora is
     * only forwarded to the CCe binder.
     */
    public static byte[] bind(byte[] bindEnvelopeImpressao, IXmlProcNFe xmlProcNFe, EventoNFe eventoNFe, Boolean imprimirNFe,
                              String impressora) {

        String encodedBindEnvelopeImpressao = Base64.getEncoder().encodeToString(bindEnvelopeImpressao);

        DocumentFactory factory = DocumentFactory.getInstance();

        Document doc = factory.createDocument();
        Element root = factory.createElement("envImpComCCe");
        doc.setRootElement(root);

        if (imprimirNFe) {
            Element nfe = factory.createElement("NFeEncodedAndZipped");
            nfe.setText(encodedBindEnvelopeImpressao);
            root.add(nfe);
        }


        // Starts empty so that a failed CCe conversion still produces a CCeEncodedAndZipped
        // element, built from no bytes.
        byte[] bindEnvelopeImpressaoCCe = new byte[0];
        try {
            bindEnvelopeImpressaoCCe = EnvelopeImpressaoCartaCorrecaoXmlBind.bind(xmlProcNFe, eventoNFe, impressora);
        } catch (JAXBException e) {
            LOG.error("Não foi possivel converter de 'EEnvelopeImpressaoCartaCorrecao' para XML: " + e.getMessage());
        }

        Element cce = factory.createElement("CCeEncodedAndZipped");
        String encodedBindEnvelopImpressaoCCe = Base64.getEncoder().encodeToString(bindEnvelopeImpressaoCCe);
        cce.setText(encodedBindEnvelopImpressaoCCe);

        root.add(cce);
        String bindEnvelopeImpressaoComCCe = doc.asXML();

        // The whole XML text is zipped; unbind(byte[]) reverses this by unzipping before parsing.
        return ArquivoCompress.zip(bindEnvelopeImpressaoComCCe);

    }

    public static EEnvelopeImpressaoComCartaCorrecao unbind(byte[] xml, boolean imprimirNfe) throws DocumentException, BindingException {

        String conteudoDescompactado = ArquivoCompress.unzipString(xml);
        return unbind(conteudoDescompactado, imprimirNfe);

    }

    public static EEnvelopeImpressaoComCartaCorrecao unbind(String conteudoDescompactado, boolean imprimirNfe) throws DocumentException, BindingException {

        Document doc = parseText(conteudoDescompactado);

        Element root = doc.getRootElement();

        return unbind(root, imprimirNfe);

    }

    /**
     * The parser is set not to resolve external general or parameter entities and not to load
     * external DTDs; if a feature is rejected, the SAXException is rethrown as DocumentException.
     */
    private static Document parseText(String texto) throws DocumentException {
        SAXReader reader = new SAXReader();
        try {
            reader.setFeature("http://xml.org/sax/features/external-general-entities", false);
            reader.setFeature("http://xml.org/sax/features/external-parameter-entities", false);
            reader.setFeature("http://apache.org/xml/features/nonvalidating/load-external-dtd", false);
        } catch (SAXException e) {
            throw new DocumentException(e);
        }
        return reader.read(new StringReader(texto));
    }

    /**
     * imprimirNfe must match the flag used by bind: when it is false, the NFe child is ignored
     * even if present. An absent or blank child leaves the matching envelope field unset, and only
     * the CCe binder's JAXBException is caught and logged.
     */
    public static EEnvelopeImpressaoComCartaCorrecao unbind(Element element, boolean imprimirNfe) throws BindingException {

        EEnvelopeImpressaoComCartaCorrecao env = new EEnvelopeImpressaoComCartaCorrecao();

        if (imprimirNfe) {
            String nfeDecoded = extractUnzipAndDecodeElement(element, "NFeEncodedAndZipped");
            if (StringUtils.isNotBlank(nfeDecoded)) {
                env.setEnvelopeImpressao(EnvelopeImpressaoXmlBind.unbind(nfeDecoded));
            }
        }

        try {
            String cceDecoded = extractUnzipAndDecodeElement(element, "CCeEncodedAndZipped");
            if (StringUtils.isNotBlank(cceDecoded)) {
                env.setEnvelopeImpressaoCartaCorrecao(EnvelopeImpressaoCartaCorrecaoXmlBind.unbind(cceDecoded));
            }
        } catch (JAXBException e) {
            LOG.error("Não foi possivel converter de XML para 'EEnvelopeImpressaoCartaCorrecao': " + e.getMessage());
        }

        return env;
    }

    /**
     * Returns null when the child is missing or its text is blank; otherwise the text is
     * Base64-decoded and then unzipped to a string.
     */
    @Nullable
    private static String extractUnzipAndDecodeElement(Element element, String elementName) {
        String cceEncoded = element.elementText(elementName);

        if (StringUtils.isBlank(cceEncoded)) {
            return null;
        }

        return ArquivoCompress.unzipString(Base64.getDecoder().decode(cceEncoded));
    }

}
