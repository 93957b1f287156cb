/*
 * Holds one process-wide LockManager in a single default factory. getLockManager creates a local
 * per-key manager on its first call unless one was set before. Both accessors synchronize on the
 * factory, so setting a manager and lazily creating one cannot race. The local manager counts
 * users per key, so a key's lock object exists only while some thread holds it or waits on it.
 */
package br.com.zenmeren.lock;

import java.util.HashMap;
import java.util.Map;
import java.util.concurrent.locks.ReentrantLock;

/**
 * Da o {@link LockManager} do processo. Enquanto nenhum e criado pela {@link LockManagerFacade}, usa
 * travas locais.
 */
public class LockManagerFactory
{
	private static final LockManagerFactory DEFAULT = new LockManagerFactory();

	private LockManager lockManager;

	public static LockManagerFactory getDefaultFactory()
	{
		return DEFAULT;
	}

	public synchronized LockManager getLockManager()
	{
		if (lockManager == null)
		{
			lockManager = criarLocal();
		}
		return lockManager;
	}

	synchronized void setLockManager(LockManager lockManager)
	{
		this.lockManager = lockManager;
	}

	static LockManager criarLocal()
	{
		return new LockManagerLocal();
	}

	/**
	 * Uma trava reentrante por chave, descartada quando ninguem mais a usa.
	 */
	private static class LockManagerLocal implements LockManager
	{
		private final Map<String, ReentrantLock> travas = new HashMap<String, ReentrantLock>();

		private final Map<String, Integer> usos = new HashMap<String, Integer>();

		@Override
		public void lock(String chave)
		{
			ReentrantLock trava;
			synchronized (this)
			{
				// The user is counted before blocking, so a waiting thread keeps the entry alive.
				// The blocking lock() runs outside the monitor, so threads waiting on one key do
				// not stop other keys from being locked.
				trava = travas.computeIfAbsent(chave, k -> new ReentrantLock());
				usos.merge(chave, 1, Integer::sum);
			}
			trava.lock();
		}

		@Override
		public void unlock(String chave)
		{
			synchronized (this)
			{
				ReentrantLock trava = travas.get(chave);
				// A call from a thread that does not hold the key returns without effect.
				if (trava == null || !trava.isHeldByCurrentThread())
				{
					return;
				}
				trava.unlock();
				if (usos.merge(chave, -1, Integer::sum) == 0)
				{
					usos.remove(chave);
					travas.remove(chave);
				}
			}
		}
	}
}
