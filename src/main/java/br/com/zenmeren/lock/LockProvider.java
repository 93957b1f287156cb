package br.com.zenmeren.lock;

/**
 * Implementacoes de {@link LockManager}. HAZELCAST serve a varias JVMs; aqui todos os servicos rodam
 * numa JVM so, e ele usa travas locais.
 */
public enum LockProvider
{
	/**
	 * This is the only constant.
	 */
	HAZELCAST
}
