/*
 * Accepts an incoming message for the CFe path when the base recognizer matches it against the
 * simplhttp pattern and SAT is enabled; the NFCe recognizer uses the same pattern with the
 * opposite SAT test.
 */
package br.com.zenmeren.me.recepcao.http;

import br.com.zenmeren.me.entidade.envelope.EMensagemCrua;
import br.com.zenmeren.me.recepcao.reconhecedor.ReconhecedorDeDocumento;

public final class ReconhecedorCFeHTTPTXTSimplificado
		extends ReconhecedorDeDocumento {
	
	private static final ReconhecedorCFeHTTPTXTSimplificado INSTANCE = new ReconhecedorCFeHTTPTXTSimplificado();
	public static final String PATTERN_ENTRADA = "simplhttp-[0-9]{1,18}\\.txt";
	
	private ReconhecedorCFeHTTPTXTSimplificado(){
		super(PATTERN_ENTRADA);
	}

	public static ReconhecedorCFeHTTPTXTSimplificado getInstance(){
		return INSTANCE;
	}

	@Override
	public boolean reconhece(EMensagemCrua msg) { 
		return (super.reconhece(msg)
				&&
				isSatHabilitado());
	}

}
