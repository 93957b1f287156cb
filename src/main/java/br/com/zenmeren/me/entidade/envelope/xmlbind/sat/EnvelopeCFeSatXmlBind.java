/*
 * Wraps SAT envelopes for transport and unwraps them, using a dom4j envCFe element whose classe
 * attribute names the envelope class and whose conteudo child holds the envelope as XStream XML.
 * bind builds that wrapper, and unbind reads it back. Before deserializing, unbind checks that
 * classe names a subtype of EEnvelopeSat. Both methods share one XStream instance, configured once
 * in the static block.
 */
package br.com.zenmeren.me.entidade.envelope.xmlbind.sat;

import java.io.StringReader;

import br.com.zenmeren.me.entidade.envelope.sat.EEnvelopeCFe;
import br.com.zenmeren.me.entidade.envelope.sat.EEnvelopeCFeCanc;
import br.com.zenmeren.me.entidade.envelope.sat.EEnvelopeSat;
import br.com.zenmeren.util.exception.BindingException;

import com.thoughtworks.xstream.XStream;

import org.dom4j.Document;
import org.dom4j.DocumentException;
import org.dom4j.DocumentFactory;
import org.dom4j.Element;
import org.dom4j.io.SAXReader;
import org.xml.sax.SAXException;

public final class EnvelopeCFeSatXmlBind {
    
    /**
     * The shared serializer is configured before first use by the static block and afterwards is
     * only used for toXML and fromXML.
     */
    private static XStream xStreamEnvelopeCFe = new XStream();
    
    static {
        XStream.setupDefaultSecurity(xStreamEnvelopeCFe);
        // Only types whose names fall under the br.com.zenmeren package tree may be deserialized,
        // on top of XStream's default security.
        xStreamEnvelopeCFe.allowTypesByWildcard(new String[] { "br.com.zenmeren.**" });
        xStreamEnvelopeCFe.processAnnotations(new Class[] { EEnvelopeSat.class, EEnvelopeCFe.class, EEnvelopeCFeCanc.class });
        xStreamEnvelopeCFe.ignoreUnknownElements();
    }
    
    private EnvelopeCFeSatXmlBind() {
    }
    
    public static EEnvelopeSat unbind(final String msg) throws BindingException {
        try {
            // external entities are not resolved while reading the envelope
            final SAXReader reader = new SAXReader();
            reader.setFeature("http://xml.org/sax/features/external-general-entities", false);
            reader.setFeature("http://xml.org/sax/features/external-parameter-entities", false);
            final Document doc = reader.read(new StringReader(msg));
            final Element root = doc.getRootElement();
            final String classe = root.attribute("classe").getValue();
            
            // This checks only the class name in the attribute; the object actually returned is
            // whatever XStream builds from conteudo, and the cast fails if that is not an
            // EEnvelopeSat.
            if (!EEnvelopeSat.class.isAssignableFrom(Class.forName(classe))) {
                throw new BindingException("valor invalido para o atributo classe");
            }
            
            final String conteudo = root.element("conteudo").getText();
            return (EEnvelopeSat) xStreamEnvelopeCFe.fromXML(conteudo);
        } catch (final DocumentException e) {
            throw new BindingException(e);
        } catch (final SAXException e) {
            throw new BindingException(e);
        } catch (final ClassNotFoundException e) {
            // An unknown class name is reported with the same message as a class that is not an
            // envelope.
            throw new BindingException("valor invalido para o atributo classe", e);
        }
    }
    
    public static String bind(final EEnvelopeSat msg) throws BindingException {
        final DocumentFactory factory = DocumentFactory.getInstance();
        final Document doc = factory.createDocument();
        final Element root = factory.createElement("envCFe");
        doc.setRootElement(root);
        // The constant versao and formato attributes are written but never read by unbind.
        root.addAttribute("versao", "1");
        root.addAttribute("formato", "xml");
        root.addAttribute("classe", msg.getClass().getName());
        final Element conteudo = root.addElement("conteudo");
        // CDATA keeps the XStream markup unescaped inside the wrapper, and unbind reads it back
        // through getText.
        conteudo.addCDATA(xStreamEnvelopeCFe.toXML(msg));        
        return doc.asXML();
    }
}
