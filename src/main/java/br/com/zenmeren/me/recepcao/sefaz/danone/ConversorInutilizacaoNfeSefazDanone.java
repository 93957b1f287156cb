/*
 * Danone variant of the OpenName number-voiding converter that changes only the accepted file-name
 * pattern. getInstance creates one instance on the first call and reuses it afterwards, ignoring
 * the later xconv arguments.
 */
package br.com.zenmeren.me.recepcao.sefaz.danone;

import br.com.zenmeren.me.recepcao.sefaz.openname.ConversorInutilizacaoNfeSefazOpenName;

import org.dom4j.Element;

/**
 * Recebe o arquivo XML de inutilização e
 * converte para a Estrutura Mensagem.
 */
public class ConversorInutilizacaoNfeSefazDanone 
		extends ConversorInutilizacaoNfeSefazOpenName {
    
    private static ConversorInutilizacaoNfeSefazDanone instance;
	
	/**
	 * Accepts 1 to 44 digits followed by "-ped-inu" and either ".xml" or ".XML". Mixed-case
	 * extensions such as ".Xml" do not match.
	 */
	private static final String PADRAO_MSG_INUT_SEFAZ_DANONE = 
			"([a-zA-Z0-9 \\-_]*[\\\\\\/])*[0-9]{1,44}(-ped-inu)\\.(xml|XML)";

	private ConversorInutilizacaoNfeSefazDanone(Element xconv) {
		super(xconv);
	}
	
	public static synchronized ConversorInutilizacaoNfeSefazDanone getInstance(Element xconv) {

	    if (instance == null){

	        instance = new ConversorInutilizacaoNfeSefazDanone(xconv);
	    }

	    return instance;
	}	
	
	@Override
	public String getPadraoEntradaDefault() {

		return PADRAO_MSG_INUT_SEFAZ_DANONE;
	}	
}
