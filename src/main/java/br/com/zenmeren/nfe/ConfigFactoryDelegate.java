/*
 * Holds the process-wide ConfigFactory that every static lookup forwards to. setDelegate may
 * replace it at any time. If none has been installed, getDelegate lazily installs a fallback that
 * answers every lookup with the single MEConfig instance, with or without an issuer, and reports
 * database access. Both accessors synchronize on the class, so concurrent first calls install only
 * one fallback.
 */
package br.com.zenmeren.nfe;

import br.com.zenmeren.util.UCpfCnpj;

/**
 * Ponto unico de acesso as configuracoes. O programa instala a sua {@link ConfigFactory} (o
 * periferico instala a PerifericoConfigFactory); sem nenhuma instalada, todas as configuracoes sao
 * a do {@link MEConfig}.
 */
public final class ConfigFactoryDelegate
{
	/**
	 * Null until setDelegate or the first getDelegate runs; setting null makes the next
	 * getDelegate install a new fallback.
	 */
	private static ConfigFactory<UCpfCnpj> delegate;

	private ConfigFactoryDelegate()
	{
	}

	public static synchronized void setDelegate(ConfigFactory<UCpfCnpj> novo)
	{
		delegate = novo;
	}

	public static synchronized ConfigFactory<UCpfCnpj> getDelegate()
	{
		if (delegate == null)
		{
			delegate = new ConfigFactory<UCpfCnpj>()
			{
				@Override
				public KeyedConfigAmbiente getInstance()
				{
					return MEConfig._getInstance();
				}

				@Override
				public KeyedConfigAmbiente getInstance(UCpfCnpj emitente)
				{
					return MEConfig._getInstance();
				}

				@Override
				public KeyedConfigAmbiente getInstance(UCpfCnpj emitente, boolean hierarquica)
				{
					return MEConfig._getInstance();
				}

				@Override
				public boolean hasDatabaseAccess()
				{
					return true;
				}
			};
		}
		return delegate;
	}

	/**
	 * Calls getDelegate on every lookup, so the factory in effect is the one installed at call
	 * time.
	 */
	public static KeyedConfigAmbiente getInstance()
	{
		return getDelegate().getInstance();
	}

	public static KeyedConfigAmbiente getInstance(UCpfCnpj emitente, boolean hierarquica)
	{
		return getDelegate().getInstance(emitente, hierarquica);
	}

	public static KeyedConfigAmbiente getInstance(String emitente, boolean hierarquica)
	{
		return getInstance(new UCpfCnpj(emitente), hierarquica);
	}

	public static boolean hasDatabaseAccess()
	{
		return getDelegate().hasDatabaseAccess();
	}
}
