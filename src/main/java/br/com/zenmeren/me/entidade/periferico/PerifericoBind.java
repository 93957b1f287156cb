/*
 * Converts a peripheral to and from an XML text with dom4j. bind writes the unique id, the active
 * configuration and every branch configuration, leaving out blank values; unbind parses that XML
 * into new, unsaved entities linked back to a new peripheral and stamped with the current time.
 * Property maps travel as the stored "key=value" text, so keys each entity excludes from storage
 * are left out of the XML too.
 */
package br.com.zenmeren.me.entidade.periferico;

import br.com.zenmeren.util.Data;
import br.com.zenmeren.util.exception.BindingException;

import java.io.StringReader;
import java.util.Date;
import java.util.HashSet;
import java.util.List;
import java.util.Set;

import org.apache.commons.lang3.StringUtils;
import org.dom4j.Document;
import org.dom4j.DocumentException;
import org.dom4j.DocumentFactory;
import org.dom4j.Element;
import org.dom4j.io.SAXReader;
import org.xml.sax.SAXException;

public class PerifericoBind {

	/**
	 * Shared by both directions for creating documents and elements.
	 */
	private static final DocumentFactory FACTORY = DocumentFactory.getInstance();
	
	/**
	 * Requires getConfigAtiva() to be non-null, since its fields are read without a check.
	 */
	public static String bind(EPeriferico per) {
		Document doc = FACTORY.createDocument();
		
		/*
		 <periferico>
			 <idUnico>80DC80EB-B607-44C1-9586-5C9803B8AA1D</idUnico>
			 <configAtiva>
			 	<user>usuario1</user>
			 	<idAmb>1</idAmb>
			 	<props>prop1=value1..</props>
			 </configAtiva>
			 <filiais>
			 	<filial>
			 		<cnpj>11.111.111/0001-11</cnpj>
			 		<props>prop1=value1..</props>
			 	</filial>
			 </filiais>
		</periferico>
		*/
		
		// <periferico>
		Element root = FACTORY.createElement("periferico");
		doc.setRootElement(root);
		
		// <idUnico>80DC80EB-B607-44C1-9586-5C9803B8AA1D</idUnico>
		addTagIfNotBlank(root, "idUnico", per.getIdentificacaoUnica());
		
		// <configAtiva>
		final EPerifericoConfigHistorico config = per.getConfigAtiva();
		// The configAtiva and filiais elements are always written, even when they would be empty.
		Element xconfig = FACTORY.createElement("configAtiva");
		root.add(xconfig);
		
		//	 <idAmb>1</idAmb>
		addTagIfNotBlank(xconfig, "idAmb", config.getIdentificacaoAmbiente());
		
		//	 <props>prop1=value1..</props>
		addTagIfNotBlank(xconfig, "props", config.getPropertiesString());
		
		//	 <user>usuario1</user>
		addTagIfNotBlank(xconfig, "user", config.getUsername());
		
		// </configAtiva>
		
		// <filiais>
		final Set<EPerifericoConfigHistoricoFilial> setConfigFiliais = per.getSetConfigFiliais();
		Element xfiliais = FACTORY.createElement("filiais");
		root.add(xfiliais);
		// Iterated in the set's own order; the default set from the getter keeps insertion order.
		for (EPerifericoConfigHistoricoFilial configFilial : setConfigFiliais) {
			
			//	 <filial>
			Element xfilial = FACTORY.createElement("filial");
			
			//	 	<cnpj>11.111.111/0001-11</cnpj>
			addTagIfNotBlank(xfilial, "cnpj", configFilial.getCnpjFilialString());
			
			//	 	<props>prop1=value1..</props>
			addTagIfNotBlank(xfilial, "props", configFilial.getPropertiesString());
			
			//	 </filial>
			xfiliais.add(xfilial);
		}
		// </filiais>
		
		// </periferico>
		return doc.asXML();
	}

	/**
	 * unbind reads child tags by name, so their order in the XML does not matter; any parse
	 * failure is wrapped in BindingException.
	 */
	public static EPeriferico unbind(String xml) throws BindingException {
		final Document doc;
		try {
			doc = createReader().read(new StringReader(xml));
		} catch (DocumentException e) {
			throw new BindingException(e);
		}
		// <periferico>
		final Element root = doc.getRootElement();
		final EPeriferico eper = new EPeriferico();
		
		// <idUnico>80DC80EB-B607-44C1-9586-5C9803B8AA1D</idUnico>
		eper.setIdentificacaoUnica(getTagValue(root, "idUnico"));
		
		// One timestamp is shared by the configuration and all branches read in this call.
		Date now = new Date();
		// <configAtiva>
		final Element xconfig = root.element("configAtiva");
		// Without this element the returned peripheral's active configuration stays null.
		if (xconfig != null) {
			final EPerifericoConfigHistorico econfig = new EPerifericoConfigHistorico();
			
			// <idAmb>1</idAmb>
			econfig.setIdentificacaoAmbiente(getTagValue(xconfig, "idAmb"));
			
			// <user>usuario1</user>
			econfig.setUsername(getTagValue(xconfig, "user"));
			
			//	 <props>prop1=value1..</props>
			econfig.setPropertiesString(getTagValue(xconfig, "props"));
			
			econfig.setDataConfig(now);
			econfig.setPeriferico(eper);
			eper.setConfigAtiva(econfig);
		}
		// </configAtiva>
		
		// <filiais>
		final Element xfiliais = root.element("filiais");
		if (xfiliais != null) {
			// A HashSet uses the branch equals method, so two filial elements with the same CNPJ
			// text and properties collapse into one.
			final HashSet<EPerifericoConfigHistoricoFilial> setFiliais = new HashSet<EPerifericoConfigHistoricoFilial>();
			final List<Element> listFiliais = xfiliais.elements("filial");
			for (Element xfilial : listFiliais) {
				final EPerifericoConfigHistoricoFilial efilial = new EPerifericoConfigHistoricoFilial();
				
				// 	 <cnpj>11.111.111/0001-11</cnpj>
				efilial.setCnpjFilialString(getTagValue(xfilial, "cnpj"));
				
				//	 <props>prop1=value1..</props>
				efilial.setPropertiesString(getTagValue(xfilial, "props"));

				// Only the date and owner are set here; the active flag and deactivation date stay
				// null.
				efilial.setDataConfig(now);
				efilial.setPeriferico(eper);
				setFiliais.add(efilial);
			}
			eper.setSetConfigFiliais(setFiliais);
			// </filiais>
			return eper;
		}
		// </periferico>
		return eper;
	}
	
	/**
	 * External general and parameter entities and external DTD loading are turned off; a parser
	 * that rejects a feature gives a DocumentException, which unbind turns into BindingException.
	 */
	private static SAXReader createReader() throws DocumentException {
		final SAXReader reader = new SAXReader();
		try {
			reader.setFeature("http://xml.org/sax/features/external-general-entities", false);
			reader.setFeature("http://xml.org/sax/features/external-parameter-entities", false);
			reader.setFeature("http://apache.org/xml/features/nonvalidating/load-external-dtd", false);
		} catch (SAXException e) {
			throw new DocumentException(e);
		}
		return reader;
	}
	
	/**
	 * A missing tag and blank text both give null; non-blank text is returned as is, without
	 * trimming.
	 */
	private static String getTagValue(Element parent, String tagName) {
		final Element tag = parent.element(tagName);
		if (tag != null) {
			final String text = tag.getText();
			return (StringUtils.isNotBlank(text)) ? text : null;
		}
		return null;
	}
	
	/**
	 * Null values and blank strings add no element. A Date is formatted as "dd/MM/yyyy
	 * HH:mm:ss.SSS", and any other object is written with toString.
	 */
	private static void addTagIfNotBlank(Element parent, String tagName, Object tagValue) {
		if ((tagValue == null) || 
			((tagValue instanceof String) &&
				StringUtils.isBlank(tagValue.toString()))) {
			return;
		}
		String strValue;
		if (tagValue instanceof String) {
			strValue = (String)tagValue;
		} else if (tagValue instanceof Date){
			strValue = Data.formatar((Date)tagValue, "dd/MM/yyyy HH:mm:ss.SSS");
		} else {
			strValue = tagValue.toString();
		}
		Element element = FACTORY.createElement(tagName);
		element.setText(strValue);
		parent.add(element);
	}
	
}
