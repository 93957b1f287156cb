/*
 * Maps each recipient manifestation state to a numeric code, a display label and its DFe event
 * type, and converts back from either a code or an event type. SEM_MANIFESTACAO carries no event
 * type and is the fallback for event types with no manifestation.
 */
package br.com.zenmeren.me.entidade.consulta;

import br.com.zenmeren.dfeholder.enums.TIPO_EVENTO_DFE;

public enum MANIFESTO_DESTINATARIO {

	/**
	 * The event type is null here, so getTipoEvento returns null for this state.
	 */
	SEM_MANIFESTACAO(0, "Sem manifestação", null),
	CONFIRMACAO_OPERACAO(1, "Confirmação da Operação", TIPO_EVENTO_DFE.CONFIRMACAO_OPERACAO),
	DESCONHECIMENTO_OPERACAO(2, "Desconhecimento da Operação", TIPO_EVENTO_DFE.DESCONHECIMENTO_OPERACAO),
	OPERACAO_NAO_REALIZADA(3, "Operação não realizada", TIPO_EVENTO_DFE.OPERACAO_NAO_REALIZADA),
	CIENCIA_OPERACAO(4, "Ciência da Operação", TIPO_EVENTO_DFE.CIENCIA_OPERACAO);

	private final Integer codigo;
	private final String nome;
	private final TIPO_EVENTO_DFE tipoEvento;

	private MANIFESTO_DESTINATARIO(Integer codigo, String nome, TIPO_EVENTO_DFE tipoEvento) {
		this.codigo = codigo;
		this.nome = nome;
		this.tipoEvento = tipoEvento;
	}

	public Integer getCodigo() {
		return codigo;
	}

	public String getNome() {
		return nome;
	}

	public TIPO_EVENTO_DFE getTipoEvento() {
		return tipoEvento;
	}

	/**
	 * Only confirmation and acknowledgement return true; the other three states return false.
	 */
	public boolean isPermiteDownloadSefaz() {
		switch (this) {
		case CONFIRMACAO_OPERACAO:
			return true;
		case CIENCIA_OPERACAO:
			return true;
		default:
			return false;
		}
	}

	/**
	 * Linear scan over values(); an unknown or null code matches nothing and yields null.
	 */
	public static MANIFESTO_DESTINATARIO fromValue(Integer codigo) {
		for (MANIFESTO_DESTINATARIO status : values()) {
			if (status.getCodigo().equals(codigo)) {
				return status;
			}
		}
		return null;
	}

	public static MANIFESTO_DESTINATARIO fromTipoEvento(TIPO_EVENTO_DFE tipoEvento) {
		// tipoEvento must not be null, since switching on a null enum throws NullPointerException;
		// any unlisted event type falls to SEM_MANIFESTACAO.
		switch (tipoEvento) {
		case CONFIRMACAO_OPERACAO:
			return MANIFESTO_DESTINATARIO.CONFIRMACAO_OPERACAO;
		case CIENCIA_OPERACAO:
			return MANIFESTO_DESTINATARIO.CIENCIA_OPERACAO;
		case DESCONHECIMENTO_OPERACAO:
			return MANIFESTO_DESTINATARIO.DESCONHECIMENTO_OPERACAO;
		case OPERACAO_NAO_REALIZADA:
			return MANIFESTO_DESTINATARIO.OPERACAO_NAO_REALIZADA;
		default:
			return MANIFESTO_DESTINATARIO.SEM_MANIFESTACAO;
		}
	}

}
