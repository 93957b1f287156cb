/*
 * Accepts an incoming message for the NFCe path when the base recognizer matches the same
 * simplhttp pattern as the CFe recognizer and SAT is disabled, so the SAT flag decides which of
 * the two takes it.
 */
package br.com.zenmeren.me.recepcao.http;

import br.com.zenmeren.me.entidade.envelope.EMensagemCrua;
import br.com.zenmeren.me.recepcao.reconhecedor.ReconhecedorDeDocumento;

public final class ReconhecedorNFCeHTTPTXTSimplificado
		extends ReconhecedorDeDocumento {

	private static final ReconhecedorNFCeHTTPTXTSimplificado INSTANCE = new ReconhecedorNFCeHTTPTXTSimplificado();
	public static final String PATTERN_ENTRADA = "simplhttp-[0-9]{1,18}\\.txt";

	private ReconhecedorNFCeHTTPTXTSimplificado(){
		super(PATTERN_ENTRADA);
	}

	public static ReconhecedorNFCeHTTPTXTSimplificado getInstance(){
		return INSTANCE;
	}
	
	@Override
	public boolean reconhece(EMensagemCrua msg) {
		return (super.reconhece(msg)
				&&
				!isSatHabilitado());
	}
	
}
