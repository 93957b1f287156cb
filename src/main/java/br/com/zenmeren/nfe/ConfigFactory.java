package br.com.zenmeren.nfe;

/**
 * Fornece as configuracoes: a geral e a de cada emitente (hierarquica: o que o emitente nao define
 * vem da geral).
 */
public interface ConfigFactory<T>
{
	KeyedConfigAmbiente getInstance();

	KeyedConfigAmbiente getInstance(T emitente);

	/**
	 * Without hierarquica, whether the general values are used is up to the implementation.
	 */
	KeyedConfigAmbiente getInstance(T emitente, boolean hierarquica);

	/**
	 * The fallback factory in ConfigFactoryDelegate answers true.
	 */
	boolean hasDatabaseAccess();
}
