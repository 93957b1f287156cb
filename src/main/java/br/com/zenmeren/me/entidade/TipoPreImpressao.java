/*
 * Enum of pre-print kinds with a lookup by exact name.
 */
package br.com.zenmeren.me.entidade;

public enum TipoPreImpressao {
	ACOMPANHAMENTO_PANPHARMA;

	public static TipoPreImpressao fromString(final String tipoPreImpressao) {
		for (final TipoPreImpressao tipo : TipoPreImpressao.values()) {
			// The match is case-sensitive on the constant name, and no match or null input gives
			// null.
			if (tipo.toString().equals(tipoPreImpressao)) {
				return tipo;
			}
		}
		return null;
	}
}
