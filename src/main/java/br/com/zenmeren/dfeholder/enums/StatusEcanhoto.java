/*
 * Send status toward an integration, coded 0 (not sent), 1 (success) and 2 (failure), with a label
 * and a success check.
 */
package br.com.zenmeren.dfeholder.enums;

/**
 * Situacao do envio de um documento a integracao eCanhoto.
 */
public enum StatusEcanhoto {

	NAO_ENVIADO(0, "Não enviado"),
	SUCESSO(1, "Enviado com sucesso"),
	FALHA(2, "Falha no envio");

	private final Integer codigo;
	private final String descricao;

	private StatusEcanhoto(int codigo, String descricao) {
		this.codigo = Integer.valueOf(codigo);
		this.descricao = descricao;
	}

	public Integer getCodigo() {
		return codigo;
	}

	public String getDescricao() {
		return descricao;
	}

	public boolean isEnviadoComSucesso() {
		return this == SUCESSO;
	}

	public static StatusEcanhoto fromCodigo(Integer codigo) {
		if (codigo == null) {
			return null;
		}
		for (StatusEcanhoto s : values()) {
			if (s.codigo.equals(codigo)) {
				return s;
			}
		}
		// Both null and an unrecognised code such as 5 produce null, so callers must handle null
		// rather than an exception.
		return null;
	}
}
