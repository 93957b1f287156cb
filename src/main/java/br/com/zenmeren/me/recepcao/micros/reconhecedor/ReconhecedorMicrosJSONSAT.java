/*
 * Recognizes microsjson- names (one to 25 digits, then .txt) only when the inherited check passes
 * and isSatHabilitado() is true. ReconhecedorMicrosJSON takes the same names when the flag is
 * false. One eagerly built instance is shared.
 */
package br.com.zenmeren.me.recepcao.micros.reconhecedor;

import br.com.zenmeren.me.entidade.envelope.EMensagemCrua;
import br.com.zenmeren.me.recepcao.reconhecedor.ReconhecedorDeDocumento;

public class ReconhecedorMicrosJSONSAT extends ReconhecedorDeDocumento {

	public static final String PATTERN_ENTRADA = "microsjson-[0-9]{1,25}\\.txt";
	
	private static final ReconhecedorMicrosJSONSAT INSTANCE = new ReconhecedorMicrosJSONSAT();

	private ReconhecedorMicrosJSONSAT() {
		super(PATTERN_ENTRADA);
	}

	public static ReconhecedorMicrosJSONSAT getInstance() {
		return INSTANCE;
	}

	@Override
	public boolean reconhece(EMensagemCrua msg) {
		if (super.reconhece(msg)) {
			if (isSatHabilitado()) {
				return true;
			}
		}
		return false;
	}

}
