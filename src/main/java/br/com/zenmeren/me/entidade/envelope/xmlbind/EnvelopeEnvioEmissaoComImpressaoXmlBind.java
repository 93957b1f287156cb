/*
 * Combines a print-submission envelope and a print envelope into one XML document rooted at
 * envioComImpressao, and splits it back into an EEnvelopeEnvioEmissaoComImpressao. Each part is
 * serialized by its own binder and kept as escaped text of the envioImpressao or impressao
 * element. The root's metadata is taken from the submission envelope. TAG_ROOT_ELEMENT holds the
 * literal opening tag.
 */
package br.com.zenmeren.me.entidade.envelope.xmlbind;

import br.com.zenmeren.me.entidade.envelope.EEnvelopeEnvioEmissaoComImpressao;
import br.com.zenmeren.me.entidade.envelope.EEnvelopeEnvioImpressao;
import br.com.zenmeren.me.entidade.envelope.EEnvelopeImpressao;
import br.com.zenmeren.util.exception.BindingException;

import java.io.StringReader;

import org.dom4j.Document;
import org.dom4j.DocumentException;
import org.dom4j.DocumentFactory;
import org.dom4j.Element;
import org.dom4j.io.SAXReader;
import org.xml.sax.SAXException;

public class EnvelopeEnvioEmissaoComImpressaoXmlBind {
    private static final String NOME_ELEMENTO_IMPRESSAO = "impressao";
    private static final String NOME_ELEMENTO_LOTE = "envioImpressao";
    private static final String NOME_ROOT_ELEMENT = "envioComImpressao";
    public static final String TAG_ROOT_ELEMENT = "<" + NOME_ROOT_ELEMENT + ">";

    private EnvelopeEnvioEmissaoComImpressaoXmlBind() {
        super();
    }

    public static String bind(EEnvelopeEnvioImpressao envelopeEnvio, EEnvelopeImpressao impressao) throws BindingException {
        // The submission envelope is bound first, so its failure stops the method before the outer
        // document is built.
        String loteBind = EnvelopeEnvioImpressaoXmlBind.bind(envelopeEnvio);

        DocumentFactory factory = DocumentFactory.getInstance();
        Document doc = factory.createDocument();
        Element root = factory.createElement(NOME_ROOT_ELEMENT);
        doc.setRootElement(root);

        Element elementoLote = factory.createElement(NOME_ELEMENTO_LOTE);
        elementoLote.setText(loteBind);
        root.add(elementoLote);

        // Nested uncompressed because it is stored as element text inside the outer document.
        String impressaoBind = EnvelopeImpressaoXmlBind.bindSemCompactacao(impressao);
        Element elementoImpressao = factory.createElement(NOME_ELEMENTO_IMPRESSAO);
        elementoImpressao.setText(impressaoBind);
        root.add(elementoImpressao);

        // The submission envelope supplies the outer metadata; the print envelope's metadata
        // remains inside its nested text.
        MetaMensagemXmlBind.bind(envelopeEnvio.getMetaMensagem(), root);

        return doc.asXML();
    }

    public static EEnvelopeEnvioEmissaoComImpressao unbind(String xml) throws BindingException {
        EEnvelopeEnvioEmissaoComImpressao envelope = new EEnvelopeEnvioEmissaoComImpressao();

        try {
            Document doc = parseXml(xml);
            Element root = doc.getRootElement();

            // The submission part is read from the envioImpressao element; both it and impressao
            // must be present, and getText hands back the unescaped inner XML.
            Element elementoLote = root.element(NOME_ELEMENTO_LOTE);
            EEnvelopeEnvioImpressao envImp = EnvelopeEnvioImpressaoXmlBind.unbind(elementoLote.getText());
            envelope.setEnvelopeEnvioImpressao(envImp);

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
            // Disables external entities and external DTD loading so parsing uses only the given
            // string.
            reader.setFeature("http://xml.org/sax/features/external-general-entities", false);
            reader.setFeature("http://xml.org/sax/features/external-parameter-entities", false);
            reader.setFeature("http://apache.org/xml/features/nonvalidating/load-external-dtd", false);
        } catch (SAXException e) {
            throw new DocumentException(e);
        }
        return reader.read(new StringReader(xml));
    }
}
