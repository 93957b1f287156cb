/*
 * Danone variant of the OpenName event-sending converter that differs only in the file-name
 * pattern it accepts. getInstance lazily creates one shared instance under the class lock, and the
 * Element of the first call configures it.
 */
package br.com.zenmeren.me.recepcao.sefaz.danone;

import br.com.zenmeren.me.recepcao.sefaz.openname.ConversorEventoNFeXmlSefazOpenName;

import org.dom4j.Element;

/**
 * Converte o XML Sefaz de envio de evento para a estrutura de mensageria.
 */
public class ConversorEventoNfeXmlSefazDanone
		extends ConversorEventoNFeXmlSefazOpenName {
    
    private static ConversorEventoNfeXmlSefazDanone instance;
	
	/**
	 * Accepts names such as "<44 digits>-env.xml", optionally preceded by directory segments.
	 */
	private static final String PADRAO_MSG_EVENTO_SEFAZ_XML_DANONE = 
			"([a-zA-Z0-9 \\-_]*[\\\\\\/])*[0-9]{44}-env\\.xml";

    private ConversorEventoNfeXmlSefazDanone(Element xconv) {
		super(xconv);
	}
    
	public static synchronized ConversorEventoNfeXmlSefazDanone getInstance(Element xconv) {
	    
	    if (instance == null){
	        
	        instance = new ConversorEventoNfeXmlSefazDanone(xconv);
	    }
	    
	    return instance;
	}	
	
	@Override
	public String getPadraoEntradaDefault() {

		return PADRAO_MSG_EVENTO_SEFAZ_XML_DANONE;
	}
}
