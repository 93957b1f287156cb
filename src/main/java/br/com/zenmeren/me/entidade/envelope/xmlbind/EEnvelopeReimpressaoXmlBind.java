/*
 * Converts a reprint envelope to and from an XML string whose root element reimpressao carries the
 * envelope content as text, with the message metadata written into the same root by
 * MetaMensagemXmlBind. On reading, EReimpressaoUtil also parses the content so the envelope gets
 * its processable object. parseXml configures the SAX reader before any input is read.
 */
package br.com.zenmeren.me.entidade.envelope.xmlbind;

import br.com.zenmeren.me.entidade.EReimpressao;
import br.com.zenmeren.me.entidade.EReimpressaoUtil;
import br.com.zenmeren.me.entidade.envelope.EEnvelopeReimpressao;
import br.com.zenmeren.util.exception.BindingException;

import java.io.StringReader;

import org.dom4j.Document;
import org.dom4j.DocumentException;
import org.dom4j.DocumentFactory;
import org.dom4j.Element;
import org.dom4j.io.SAXReader;
import org.xml.sax.SAXException;

public final class EEnvelopeReimpressaoXmlBind {
	public static String bind(EEnvelopeReimpressao env) throws BindingException {
		DocumentFactory factory = DocumentFactory.getInstance();
		Document doc = factory.createDocument();
		Element root = factory.createElement("reimpressao");
		doc.setRootElement(root);
		root.setText(env.getConteudo());
        MetaMensagemXmlBind.bind(env.getMetaMensagem(), root);
        return doc.asXML();
	}

	public static EEnvelopeReimpressao unbind(String xml) throws BindingException {
		Document doc;
		try {
			doc = parseXml(xml);
		} catch (DocumentException excp) {
			throw new BindingException(excp);
		}
		Element root = doc.getRootElement();
		EEnvelopeReimpressao env = new EEnvelopeReimpressao();
		env.setConteudo(root.getText());
		// The processable reprint is rebuilt from the content text, so setConteudo must run before
		// this line.
		EReimpressao reimpressao = new EReimpressaoUtil().converterStringTxtEmEReimpressao(env.getConteudo());
		env.setProcessavel(reimpressao);
		env.setMetaMensagem(MetaMensagemXmlBind.unbind(root));
		return env;
	}

	private static Document parseXml(String xml) throws DocumentException {
		SAXReader reader = new SAXReader();
		try {
			// External entities and external DTD loading are switched off so parsing uses only the
			// given string; a reader that rejects a feature surfaces as DocumentException.
			reader.setFeature("http://xml.org/sax/features/external-general-entities", false);
			reader.setFeature("http://xml.org/sax/features/external-parameter-entities", false);
			reader.setFeature("http://apache.org/xml/features/nonvalidating/load-external-dtd", false);
		} catch (SAXException excp) {
			throw new DocumentException(excp);
		}
		return reader.read(new StringReader(xml));
	}
}
