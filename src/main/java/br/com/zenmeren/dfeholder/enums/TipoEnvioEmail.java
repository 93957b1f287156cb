package br.com.zenmeren.dfeholder.enums;

/**
 * O que um e-mail de documento leva: o proprio documento ou o registro de um evento (carta de correcao,
 * cancelamento ou outro).
 */
public enum TipoEnvioEmail {

	DFE(false),
	CARTA_CORRECAO(true),
	CANCELAMENTO(true),
	EVENTO(true);

	private final boolean enviarEvento;

	private TipoEnvioEmail(boolean enviarEvento) {
		this.enviarEvento = enviarEvento;
	}

	/** O e-mail anexa o registro do evento. */
	public boolean isEnviarEvento() {
		return enviarEvento;
	}

	public static TipoEnvioEmail fromTipoEvento(TIPO_EVENTO_DFE tipoEvento) {
		// A null event means the document itself is sent. isCancelamento also covers cancellation
		// by substitution, and any other event becomes EVENTO.
		if (tipoEvento == null) {
			return DFE;
		}
		if (tipoEvento.isCartaCorrecao()) {
			return CARTA_CORRECAO;
		}
		if (tipoEvento.isCancelamento()) {
			return CANCELAMENTO;
		}
		return EVENTO;
	}
}
