package br.com.zenmeren.dfeholder.enums;

/**
 * Situacao, na SEFAZ, de um documento recebido de terceiro, conforme a ultima consulta.
 */
public enum STATUS_DOCUMENTO {

	NAO_CONSULTADO(0, "Não consultado"),
	AUTORIZADO(1, "Autorizado"),
	CANCELADO(2, "Cancelado"),
	DENEGADO(3, "Denegado"),
	REJEITADA(4, "Rejeitada"),
	NAO_ENCONTRADO(5, "Não encontrado"),
	FALHA_CONSULTA(6, "Falha na consulta"),
	EM_PROCESSAMENTO_SEFAZ(7, "Em processamento na SEFAZ");

	private final Integer codigo;
	private final String descricao;

	private STATUS_DOCUMENTO(int codigo, String descricao) {
		this.codigo = Integer.valueOf(codigo);
		this.descricao = descricao;
	}

	public Integer getCodigo() {
		return codigo;
	}

	public String getDescricao() {
		return descricao;
	}

	public String getResumo() {
		return name() + " (" + descricao + ")";
	}

	/** Situacao definitiva do documento na SEFAZ: autorizado, cancelado ou denegado. */
	public boolean isStatusConsumado() {
		// REJEITADA, NAO_ENCONTRADO and the failed or pending states are not consummated.
		return this == AUTORIZADO || this == CANCELADO || this == DENEGADO;
	}

	/** A consulta teve resposta conclusiva da SEFAZ. */
	public boolean isStatusConsultaRealizada() {
		// Adds REJEITADA and NAO_ENCONTRADO to isStatusConsumado, since the SEFAZ answered even
		// though the document is not consummated.
		return this == AUTORIZADO || this == CANCELADO || this == DENEGADO || this == REJEITADA || this == NAO_ENCONTRADO;
	}

	/** Documentos cuja situacao ainda pode mudar na SEFAZ (cancelado, denegado e rejeitado sao finais). */
	public boolean permiteConsultaSefaz() {
		// Written as exclusions, so AUTORIZADO, NAO_ENCONTRADO and any new constant may still be
		// consulted.
		return this != CANCELADO && this != DENEGADO && this != REJEITADA;
	}

	/** So documentos nao sabidamente invalidos seguem para os entregadores. */
	public boolean permiteExecutarEntregador() {
		// An allow-list, unlike permiteConsultaSefaz. NAO_ENCONTRADO is excluded, and a new
		// constant stays excluded until it is added.
		return this == AUTORIZADO || this == NAO_CONSULTADO || this == FALHA_CONSULTA || this == EM_PROCESSAMENTO_SEFAZ;
	}

	public static STATUS_DOCUMENTO fromValue(Integer codigo) {
		if (codigo == null) {
			return null;
		}
		for (STATUS_DOCUMENTO s : values()) {
			if (s.codigo.equals(codigo)) {
				return s;
			}
		}
		throw new IllegalArgumentException("Status de documento invalido: " + codigo);
	}
}
