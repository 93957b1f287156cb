package br.com.zenmeren.metric.categoria;

/**
 * Categoria de uma metrica.
 */
public enum Categoria {
	/**
	 * The only value Metric.categoria can list.
	 */
	ENFILEIRAMENTO
}
