package br.com.zenmeren.model.xml.wrapper.support;

import br.com.zenmeren.model.xml.wrapper.dfe.IXmlDFe;

import org.apache.xmlbeans.XmlCursor;
import org.apache.xmlbeans.XmlException;
import org.apache.xmlbeans.XmlObject;

/**
 * O mesmo utilitario de br.com.zenmeren.nfe.util.ChaveAcessoUtil, com o nome que os wrappers de xml usam.
 */
public class ChaveAcessoUtil extends br.com.zenmeren.nfe.util.ChaveAcessoUtil {

	protected ChaveAcessoUtil() {
	}

	/** A chave montada dos grupos ide e emit do documento do wrapper. */
	public static String montarChaveAcesso(IXmlDFe dfe) {
		try {
			// Parses the whole XML text again. An XmlException becomes the unchecked
			// XmlWrapperException.
			XmlCursor c = XmlObject.Factory.parse(dfe.getXmlText()).newCursor();
			try {
				// The cursor starts on the document node; moving to the first child hands the root
				// element, not the document, to the inherited montarChaveAcesso.
				c.toFirstChild();
				return montarChaveAcesso(c.getObject());
			} finally {
				// Runs in finally so the cursor is released even when building the key throws.
				c.dispose();
			}
		} catch (XmlException e) {
			throw new XmlWrapperException("XML invalido: " + e.getMessage(), e);
		}
	}
}
