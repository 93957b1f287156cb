/*
 * Passes the pattern lotenfce-ctrl- plus one to fifteen digits plus .xml (for example
 * lotenfce-ctrl-42.xml) to the recognizer base class, and exposes one eagerly built shared
 * instance.
 */
package br.com.zenmeren.me.recepcao.oobj.reconhecedor;

import br.com.zenmeren.me.recepcao.reconhecedor.ReconhecedorDeDocumento;

public class ReconhecedorNfceXmlOobjControleNumeracao extends ReconhecedorDeDocumento {
	
	public static final String PATTERN_ENTRADA = "lotenfce-ctrl-[0-9]{1,15}\\.xml";
	
	private static final ReconhecedorNfceXmlOobjControleNumeracao INSTANCE = 
		new ReconhecedorNfceXmlOobjControleNumeracao();
	
	private ReconhecedorNfceXmlOobjControleNumeracao() {
		super(PATTERN_ENTRADA);
	}
	
	public static ReconhecedorNfceXmlOobjControleNumeracao getInstance() {
		return INSTANCE;
	}

}
