/*
 * Wraps a cancellation event envelope and a print envelope into one XML document rooted at
 * envCancelamentoComImpressao, and splits it back. Each inner envelope is first serialized by its
 * own binder and stored as the text of envEvento or impressao, so it travels escaped inside the
 * outer document; message metadata is added to the root last. The compressed variants zip the
 * bound string, or unzip it before unbinding. TAG_ROOT_ELEMENT holds the literal opening tag.
 */
package br.com.zenmeren.me.entidade.envelope.xmlbind;

import br.com.zenmeren.me.entidade.envelope.EEnvelopeEventoCancelamentoComImpressao;
import br.com.zenmeren.me.entidade.envelope.EEnvelopeEventoDFe;
import br.com.zenmeren.me.entidade.envelope.EEnvelopeImpressao;
import br.com.zenmeren.util.ArquivoCompress;
import br.com.zenmeren.util.exception.BindingException;

import java.io.StringReader;

import org.dom4j.Document;
import org.dom4j.DocumentException;
import org.dom4j.DocumentFactory;
import org.dom4j.Element;
import org.dom4j.io.SAXReader;
import org.xml.sax.SAXException;

public class EnvelopeCancelamentoComImpressaoXmlBind {
    private static final String NOME_ELEMENTO_EVENTO = "envEvento";
    private static final String NOME_ELEMENTO_IMPRESSAO = "impressao";
    private static final String NOME_ROOT_ELEMENT = "envCancelamentoComImpressao";
    public static final String TAG_ROOT_ELEMENT = "<" + NOME_ROOT_ELEMENT + ">";

    private EnvelopeCancelamentoComImpressaoXmlBind() {
        super();
    }

    public static String bind(EEnvelopeEventoCancelamentoComImpressao env) throws BindingException {
        DocumentFactory factory = DocumentFactory.getInstance();
        Document doc = factory.createDocument();
        Element root = factory.createElement(NOME_ROOT_ELEMENT);
        doc.setRootElement(root);

        String eventoBind = EnvelopeEventoDFeXmlBind.bind(env.getEnvelopeEventoDFe());
        Element elementoEvento = factory.createElement(NOME_ELEMENTO_EVENTO);
        elementoEvento.setText(eventoBind);
        root.add(elementoEvento);

        // The print part is bound without compression because it is nested as text here;
        // compression, when wanted, applies to the whole outer document through bindCompactado.
        String impressaoBind = EnvelopeImpressaoXmlBind.bindSemCompactacao(env.getEnvelopeImpressao());
        Element elementoImpressao = factory.createElement(NOME_ELEMENTO_IMPRESSAO);
        elementoImpressao.setText(impressaoBind);
        root.add(elementoImpressao);

        MetaMensagemXmlBind.bind(env.getMetaMensagem(), root);

        return doc.asXML();
    }

    public static EEnvelopeEventoCancelamentoComImpressao unbind(String xml) throws BindingException {
        EEnvelopeEventoCancelamentoComImpressao envelope = new EEnvelopeEventoCancelamentoComImpressao();

        try {
            Document doc = parseXml(xml);
            Element root = doc.getRootElement();

            // Both envEvento and impressao children must be present; getText returns the unescaped
            // inner XML, which the nested binder parses again.
            Element elementoEvento = root.element(NOME_ELEMENTO_EVENTO);
            EEnvelopeEventoDFe envelopeEvento = EnvelopeEventoDFeXmlBind.unbind(elementoEvento.getText());
            envelope.setEnvelopeEventoDFe(envelopeEvento);

            Element elementoImpressao = root.element(NOME_ELEMENTO_IMPRESSAO);
            EEnvelopeImpressao envelopeImpressao = EnvelopeImpressaoXmlBind.unbind(elementoImpressao.getText());
            envelope.setEnvelopeImpressao(envelopeImpressao);

            envelope.setMetaMensagem(MetaMensagemXmlBind.unbind(root));

            return envelope;
        } catch (DocumentException e) {
            throw new BindingException(e);
        }
    }

    public static byte[] bindCompactado(EEnvelopeEventoCancelamentoComImpressao env) throws BindingException {
        // Zips the same string bind returns; unbindCompactado is its inverse and expects bytes
        // produced this way.
        return ArquivoCompress.zip(bind(env));
    }

    public static EEnvelopeEventoCancelamentoComImpressao unbindCompactado(byte[] xml) throws BindingException {
        return unbind(ArquivoCompress.unzipString(xml));
    }

    private static Document parseXml(String xml) throws DocumentException {
        SAXReader reader = new SAXReader();
        try {
            // Turns off external entity resolution and external DTD loading before reading, so
            // only the given string is parsed.
            reader.setFeature("http://xml.org/sax/features/external-general-entities", false);
            reader.setFeature("http://xml.org/sax/features/external-parameter-entities", false);
            reader.setFeature("http://apache.org/xml/features/nonvalidating/load-external-dtd", false);
        } catch (SAXException e) {
            throw new DocumentException(e);
        }
        return reader.read(new StringReader(xml));
    }
}
