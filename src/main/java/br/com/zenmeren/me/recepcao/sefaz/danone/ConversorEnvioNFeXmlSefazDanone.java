/*
 * Adapts the OpenName SEFAZ NFe-lot converter to Danone input by recognizing its own file-name
 * pattern. For layouts 3.10 and 4.00 it appends a Danone pre-converter to the parent's list, and
 * that pre-converter turns synchronous Bahia lots into asynchronous ones. One instance is kept and
 * created on the first request.
 */
package br.com.zenmeren.me.recepcao.sefaz.danone;

import br.com.zenmeren.dfeholder.enums.MODELO_ME;
import br.com.zenmeren.me.recepcao.PreConversor;
import br.com.zenmeren.me.recepcao.sefaz.danone.preConversor.PreConversorEnvioNfeXmlSefazDanone;
import br.com.zenmeren.me.recepcao.sefaz.danone.preConversor.PreConversorEnvioNfeXmlSefazDanoneV4_00;
import br.com.zenmeren.me.recepcao.sefaz.openname.ConversorEnvioNFeXmlSefazOpenName;

import java.util.List;

import org.dom4j.Element;

public class ConversorEnvioNFeXmlSefazDanone
		extends ConversorEnvioNFeXmlSefazOpenName {
    
    private static ConversorEnvioNFeXmlSefazDanone instance;
	
	/**
	 * Matches a 44-digit key, then an optional "-nfe", then an optional "-" with up to 9 digits,
	 * e.g. "out/<44 digits>-nfe-3.xml".
	 */
	private static final String PADRAO_MSG_LOTE_OU_NFE_SEFAZ_DANONE = "([a-zA-Z0-9 \\-_]*[\\\\\\/])*([0-9]{44})(-nfe)?(-[0-9]{0,9})?\\.xml";
    
	private ConversorEnvioNFeXmlSefazDanone(Element xconv) {
		super(xconv);
	}

	/**
	 * Because the method is synchronized, concurrent first calls still create only one instance;
	 * the xconv of any later call is ignored.
	 */
	public static synchronized ConversorEnvioNFeXmlSefazDanone getInstance(Element xconv) {
	    
	    if (instance == null){
	        
	        instance = new ConversorEnvioNFeXmlSefazDanone(xconv);
	    }
	    
	    return instance;
	}	
	
	@Override
	public String getPadraoEntradaDefault() {

		return PADRAO_MSG_LOTE_OU_NFE_SEFAZ_DANONE;
	}
	
	@Override
	protected List<PreConversor> getPreConversores3_10(){
		
		List<PreConversor> preConversores = super.getPreConversores3_10();
		// The parent's list is extended in place, so it must be modifiable; the Danone step is
		// appended after the parent's entries.
		preConversores.add(new PreConversorEnvioNfeXmlSefazDanone(MODELO_ME.NFE));
		
		return preConversores;
	}
	
	@Override
	protected List<PreConversor> getPreConversores4_00(){
		
		List<PreConversor> preConversores = super.getPreConversores4_00();
		// Same as for 3.10, but with the 4.00 pre-converter.
		preConversores.add(new PreConversorEnvioNfeXmlSefazDanoneV4_00(MODELO_ME.NFE));
		
		return preConversores;
	}	
	
}
