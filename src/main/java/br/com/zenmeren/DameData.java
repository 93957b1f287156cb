package br.com.zenmeren;

import br.com.zenmeren.dfeholder.util.ChaveAcesso;

/**
 * Documento auxiliar gerado em PDF, com a chave de acesso do documento.
 */
public class DameData {

	private final ChaveAcesso chaveAcesso;
	private final byte[] bytes;

	public DameData(ChaveAcesso chaveAcesso, byte[] bytes) {
		this.chaveAcesso = chaveAcesso;
		// The array is kept as passed, not copied, so later changes by the caller show through
		// getBytes.
		this.bytes = bytes;
	}

	public ChaveAcesso getChaveAcesso() {
		return chaveAcesso;
	}

	/** O PDF. */
	public byte[] getBytes() {
		return bytes;
	}
}
