/*
 * Reuses the SEFAZ event converter unchanged for Danone cancellation requests and only replaces
 * the accepted file-name pattern. A single shared instance is created lazily under the class lock.
 */
package br.com.zenmeren.me.recepcao.sefaz.danone;

import br.com.zenmeren.me.recepcao.sefaz.ConversorEventoNFeXmlSefaz;

import org.dom4j.Element;

/**
 * Recebe o arquivo XML de cancelamento e
 * converte para a Estrutura Mensagem.
 */
public class ConversorEventoCancelamentoNFeXmlSefazDanone 
		extends ConversorEventoNFeXmlSefaz {
    
    private static ConversorEventoCancelamentoNFeXmlSefazDanone instance;
	
	/**
	 * Expects 52 digits followed by "-ped-can.xml", optionally preceded by directory segments.
	 */
	private static final String PADRAO_MSG_EVENTO_SEFAZ_XML_DANONE = 
			"([a-zA-Z0-9 \\-_]*[\\\\\\/])*([0-9]{52})-ped-can\\.xml";

    /**
     * The constructor is package-private, so classes in this package can build instances without
     * going through getInstance.
     */
    ConversorEventoCancelamentoNFeXmlSefazDanone(Element xconv) {
        super(xconv);
    }
    
	/**
	 * The xconv of the first call configures the shared instance; later arguments are ignored.
	 */
	public static synchronized ConversorEventoCancelamentoNFeXmlSefazDanone getInstance(Element xconv) {

	    if (instance == null){

	        instance = new ConversorEventoCancelamentoNFeXmlSefazDanone(xconv);
	    }

	    return instance;
	}	
	
	@Override
	public String getPadraoEntradaDefault() {

		return PADRAO_MSG_EVENTO_SEFAZ_XML_DANONE;
	}
}
