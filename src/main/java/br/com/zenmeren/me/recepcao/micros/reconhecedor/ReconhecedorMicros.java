/*
 * Recognizer for names of the form micros-, then one to 25 digits, then .txt, for example
 * micros-42.txt. One instance is created on the first getInstance call and reused after that.
 */
package br.com.zenmeren.me.recepcao.micros.reconhecedor;

import br.com.zenmeren.me.recepcao.reconhecedor.ReconhecedorDeDocumento;

public class ReconhecedorMicros extends ReconhecedorDeDocumento {

	public static final String PATTERN_ENTRADA = "micros-[0-9]{1,25}\\.txt";
	
	private static ReconhecedorMicros instance = null;
	
	public static ReconhecedorMicros getInstance(){
		
		if(instance == null){
			instance = new ReconhecedorMicros();
		}
		
		return instance;
	}
	
	private ReconhecedorMicros() {
		super(PATTERN_ENTRADA);
	}

}
