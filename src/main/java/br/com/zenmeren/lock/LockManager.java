package br.com.zenmeren.lock;

/**
 * Exclusao mutua por chave: quem chama lock(chave) espera ate que ninguem mais tenha a chave.
 */
public interface LockManager
{
	/**
	 * Blocks until the key is free.
	 */
	void lock(String chave);

	/**
	 * Releases one hold on the key taken through lock.
	 */
	void unlock(String chave);
}
