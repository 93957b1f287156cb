/*
 * Two origins of a document share, each with a fixed integer code read through getCodigo: 1 for
 * EMITIDO, 2 for RECEBIDO_PERIFERICO.
 */
package br.com.zenmeren.dfeholder.enums;

/**
 * Origem de um compartilhamento de documento.
 */
public enum ORIGEM_COMPARTILHAMENTO {

	EMITIDO(1),
	RECEBIDO_PERIFERICO(2);

	private final Integer codigo;

	private ORIGEM_COMPARTILHAMENTO(int codigo) {
		this.codigo = Integer.valueOf(codigo);
	}

	public Integer getCodigo() {
		return codigo;
	}
}
