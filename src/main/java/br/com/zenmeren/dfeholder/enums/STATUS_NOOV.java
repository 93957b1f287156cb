/*
 * Send status toward an integration, with integer codes 0 to 2 and display labels; fromCodigo maps
 * a stored code back to its constant.
 */
package br.com.zenmeren.dfeholder.enums;

/**
 * Situacao do envio de um documento a integracao Noov.
 */
public enum STATUS_NOOV {

	NAO_ENVIADO(0, "Não enviado"),
	SUCESSO(1, "Enviado com sucesso"),
	FALHA(2, "Falha no envio");

	private final Integer codigo;
	private final String descricao;

	private STATUS_NOOV(int codigo, String descricao) {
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

	public static STATUS_NOOV fromCodigo(Integer codigo) {
		if (codigo == null) {
			return null;
		}
		for (STATUS_NOOV s : values()) {
			if (s.codigo.equals(codigo)) {
				return s;
			}
		}
		// An unknown code such as 3 returns null, the same as a null input, instead of throwing an
		// exception.
		return null;
	}
}
