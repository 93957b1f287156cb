package br.com.zenmeren.me.recepcao.oobj.reconhecedor;

import br.com.zenmeren.me.recepcao.reconhecedor.ReconhecedorDeDocumento;

public class ReconhecedorNfeXmlOobjControleNumeracao extends ReconhecedorDeDocumento {
	
	/**
	 * Unlike the NFC-e variant, this requires the prefix lote-ctrl- directly. So lote-ctrl-7.xml
	 * fits, while lotenfce-ctrl-7.xml does not, because it lacks the text lote-ctrl-.
	 */
	public static final String PATTERN_ENTRADA = "lote-ctrl-[0-9]{1,15}\\.xml";
	
	/**
	 * Built when the class loads, so getInstance never returns null and never builds a second
	 * object.
	 */
	private static final ReconhecedorNfeXmlOobjControleNumeracao INSTANCE = 
		new ReconhecedorNfeXmlOobjControleNumeracao();
	
	private ReconhecedorNfeXmlOobjControleNumeracao() {
		super(PATTERN_ENTRADA);
	}
	
	public static ReconhecedorNfeXmlOobjControleNumeracao getInstance() {
		return INSTANCE;
	}

}
