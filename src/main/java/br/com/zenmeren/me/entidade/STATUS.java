/*
 * Enum of three outcome values; only SUCESSO counts as success, and each value maps to a
 * Portuguese display text.
 */
package br.com.zenmeren.me.entidade;

public enum STATUS {
	SUCESSO, FALHA, NAO_AVERBADO;

	public boolean isSucesso() {
		switch (this) {
		case SUCESSO:
			return true;
		default:
			return false;
		}
	}

	public String getDescricao() {
		switch (this) {
		case SUCESSO:
			return "Sucesso";
		case FALHA:
			return "Falha";
		case NAO_AVERBADO:
			return "Não averbado";
		default:
			return "Não averbado";
		}
	}
}
