/*
 * Printing status of a document's auxiliary print, coded 1 to 3 with a short label; fromCodigo
 * converts stored codes back.
 */
package br.com.zenmeren.dfeholder.enums;

/**
 * Situacao da impressao do documento auxiliar de um documento.
 */
public enum StatusImpressao {

	IMPRESSO(1, "Impresso"),
	FALHA_IMPRESSAO(2, "Falha na impressão"),
	REIMPRESSO(3, "Reimpresso");

	private final Integer codigo;
	private final String resumo;

	private StatusImpressao(int codigo, String resumo) {
		this.codigo = Integer.valueOf(codigo);
		this.resumo = resumo;
	}

	public String getResumo() {
		return resumo;
	}

	public Integer getCodigo() {
		return codigo;
	}

	public static StatusImpressao fromCodigo(Integer codigo) {
		if (codigo == null) {
			return null;
		}
		for (StatusImpressao s : values()) {
			if (s.codigo.equals(codigo)) {
				return s;
			}
		}
		// There is no code 0, so fromCodigo(0) returns null, as does any unknown or null code.
		return null;
	}
}
