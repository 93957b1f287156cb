package br.com.zenmeren.lock;

/**
 * Cria o {@link LockManager} do processo, que a {@link LockManagerFactory} passa a entregar.
 */
public final class LockManagerFacade
{
	private LockManagerFacade()
	{
	}

	/**
	 * Replaces the factory's current manager, so later getLockManager calls return this instance.
	 */
	public static LockManager createLockManager(LockProvider provider)
	{
		LockManager lockManager = LockManagerFactory.criarLocal();
		LockManagerFactory.getDefaultFactory().setLockManager(lockManager);
		return lockManager;
	}
}
