/*
 * Combines a batch envelope and a print envelope into one XML document rooted at
 * emissaoComImpressao, and splits it back into an EEnvelopeEmissaoComImpressao. Each part is
 * serialized by its own binder and stored as escaped text of the lote or impressao element. The
 * root's message metadata comes from the batch envelope. TAG_ROOT_ELEMENT holds the literal
 * opening tag.
 */
package br.com.zenmeren.me.entidade.envelope.xmlbind;

import br.com.zenmeren.me.entidade.envelope.EEnvelopeEmissaoComImpressao;
import br.com.zenmeren.me.entidade.envelope.EEnvelopeImpressao;
import br.com.zenmeren.me.entidade.envelope.EEnvelopeLote;
import br.com.zenmeren.util.exception.BindingException;

import java.io.StringReader;

import org.dom4j.Document;
import org.dom4j.DocumentException;
import org.dom4j.DocumentFactory;
import org.dom4j.Element;
import org.dom4j.io.SAXReader;
import org.xml.sax.SAXException;

public class EnvelopeEmissaoComImpressaoXmlBind {
    private static final String NOME_ELEMENTO_IMPRESSAO = "impressao";
    private static final String NOME_ELEMENTO_LOTE = "lote";
    private static final String NOME_ROOT_ELEMENT = "emissaoComImpressao";
    public static final String TAG_ROOT_ELEMENT = "<" + NOME_ROOT_ELEMENT + ">";

    private EnvelopeEmissaoComImpressaoXmlBind() {
        super();
    }

    public static String bind(EEnvelopeLote lote, EEnvelopeImpressao impressao) throws BindingException {
        // The batch is bound before the outer document exists, so a binding failure there stops
        // the method before anything is built.
        String loteBind = EnvelopeLoteXmlBind.bind(lote);

        DocumentFactory factory = DocumentFactory.getInstance();
        Document doc = factory.createDocument();
        Element root = factory.createElement(NOME_ROOT_ELEMENT);
        doc.setRootElement(root);

        Element elementoLote = factory.createElement(NOME_ELEMENTO_LOTE);
        elementoLote.setText(loteBind);
        root.add(elementoLote);

        // Bound without compression since it is nested as element text of the outer document.
        String impressaoBind = EnvelopeImpressaoXmlBind.bindSemCompactacao(impressao);
        Element elementoImpressao = factory.createElement(NOME_ELEMENTO_IMPRESSAO);
        elementoImpressao.setText(impressaoBind);
        root.add(elementoImpressao);

        // Only the batch envelope's metadata is written at the root; the print envelope's own
        // metadata stays inside its nested text.
        MetaMensagemXmlBind.bind(lote.getMetaMensagem(), root);

        return doc.asXML();
    }

    public static EEnvelopeEmissaoComImpressao unbind(String xml) throws BindingException {
        EEnvelopeEmissaoComImpressao envelope = new EEnvelopeEmissaoComImpressao();

        try {
            Document doc = parseXml(xml);
            Element root = doc.getRootElement();

            // Both lote and impressao must be present; getText returns the inner XML unescaped,
            // ready for the nested binder.
            Element elementoLote = root.element(NOME_ELEMENTO_LOTE);
            EEnvelopeLote envelopeLote = EnvelopeLoteXmlBind.unbind(elementoLote.getText());
            envelope.setEnvelopeLote(envelopeLote);

            Element elementoImpressao = root.element(NOME_ELEMENTO_IMPRESSAO);
            EEnvelopeImpressao envelopeImpressao = EnvelopeImpressaoXmlBind.unbind(elementoImpressao.getText());
            envelope.setEnvelopeImpressao(envelopeImpressao);

            envelope.setMetaMensagem(MetaMensagemXmlBind.unbind(root));

            return envelope;
        } catch (DocumentException e) {
            throw new BindingException(e);
        }
    }

    private static Document parseXml(String xml) throws DocumentException {
        SAXReader reader = new SAXReader();
        try {
            // External entities and DTD loading are disabled so only the supplied string is
            // parsed.
            reader.setFeature("http://xml.org/sax/features/external-general-entities", false);
            reader.setFeature("http://xml.org/sax/features/external-parameter-entities", false);
            reader.setFeature("http://apache.org/xml/features/nonvalidating/load-external-dtd", false);
        } catch (SAXException e) {
            throw new DocumentException(e);
        }
        return reader.read(new StringReader(xml));
    }
}
