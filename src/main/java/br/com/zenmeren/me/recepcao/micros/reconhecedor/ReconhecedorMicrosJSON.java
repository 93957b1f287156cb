/*
 * Recognizes microsjson- names (one to 25 digits, then .txt) only when the inherited check passes
 * and isSatHabilitado() is false. ReconhecedorMicrosJSONSAT uses the same pattern, so that flag
 * decides which of the two claims a file. One eagerly built instance is shared.
 */
package br.com.zenmeren.me.recepcao.micros.reconhecedor;

import br.com.zenmeren.me.entidade.envelope.EMensagemCrua;
import br.com.zenmeren.me.recepcao.reconhecedor.ReconhecedorDeDocumento;

public class ReconhecedorMicrosJSON extends ReconhecedorDeDocumento {

	public static final String PATTERN_ENTRADA = "microsjson-[0-9]{1,25}\\.txt";
	
	private static final ReconhecedorMicrosJSON INSTANCE = new ReconhecedorMicrosJSON();

	private ReconhecedorMicrosJSON() {
		super(PATTERN_ENTRADA);
	}
	
	public static ReconhecedorMicrosJSON getInstance(){
		return INSTANCE;
	}

	@Override
	public boolean reconhece(EMensagemCrua msg) {
		if(super.reconhece(msg)) {
			if(!isSatHabilitado()) {
				return true;
			}
		}
		return false;
	}

}
