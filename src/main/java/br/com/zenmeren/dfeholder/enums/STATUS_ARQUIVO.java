/*
 * Status of a received document's xml file, each status with a stored integer code and a display
 * label, plus checks that decide whether the file may be replaced and whether the deliverers run.
 */
package br.com.zenmeren.dfeholder.enums;

/**
 * Situacao do arquivo xml de um documento recebido.
 */
public enum STATUS_ARQUIVO {

	RECEBIDO(0, "Recebido"),
	VALIDO(1, "Válido"),
	INVALIDO(2, "Inválido"),
	ERRO_DESCONHECIDO(9, "Erro desconhecido");

	private final Integer codigo;
	private final String descricao;

	private STATUS_ARQUIVO(int codigo, String descricao) {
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
		// Joins the constant name and its label, e.g. INVALIDO gives "INVALIDO (Inválido)".
		return name() + " (" + descricao + ")";
	}

	/** Um arquivo ja validado nao e substituido por outro. */
	public boolean permiteSubstituicao() {
		return this != VALIDO;
	}

	public boolean isRecebido() {
		return this == RECEBIDO;
	}

	public boolean isInvalido() {
		return this == INVALIDO;
	}

	public boolean permiteExecutarEntregador() {
		// INVALIDO and ERRO_DESCONHECIDO are left out, so only these two states let the deliverers
		// run.
		return this == VALIDO || this == RECEBIDO;
	}

	public static STATUS_ARQUIVO fromValue(Integer codigo) {
		if (codigo == null) {
			return null;
		}
		// Codes are not contiguous (0, 1, 2, 9); any other value, e.g. 3, throws
		// IllegalArgumentException, while null returns null.
		for (STATUS_ARQUIVO s : values()) {
			if (s.codigo.equals(codigo)) {
				return s;
			}
		}
		throw new IllegalArgumentException("Status de arquivo invalido: " + codigo);
	}
}
