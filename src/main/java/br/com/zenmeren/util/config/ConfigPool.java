package br.com.zenmeren.util.config;

import java.io.File;
import java.io.IOException;
import java.io.InputStream;
import java.util.HashMap;
import java.util.Map;

/**
 * Configuracoes pelo nome: o arquivo &lt;nome&gt;.properties da pasta de configuracao (propriedade
 * de sistema config.dir, ou a pasta de trabalho) ou, se nao estiver la, o recurso /&lt;nome&gt;.properties
 * do classpath. Cada nome e lido uma vez.
 */
public final class ConfigPool
{
	private static final Map<String, Config> CONFIGS = new HashMap<String, Config>();

	private ConfigPool()
	{
	}

	/**
	 * Sem arquivo nem recurso, devolve uma configuracao vazia, que salvar() grava na pasta.
	 */
	public static Config getConfig(String nome)
	{
		return getConfig(nome, false);
	}

	/**
	 * Com opcional, devolve null quando nao ha arquivo nem recurso.
	 */
	public static synchronized Config getConfig(String nome, boolean opcional)
	{
		Config config = CONFIGS.get(nome);
		if (config != null)
		{
			return config;
		}
		// Without config.dir, the file is looked up in the working directory.
		File arquivo = new File(System.getProperty("config.dir", "."), nome + ".properties");
		if (arquivo.isFile())
		{
			config = new Config(arquivo);
		}
		else
		{
			try (InputStream recurso = ConfigPool.class.getResourceAsStream("/" + nome + ".properties"))
			{
				if (recurso != null)
				{
					// Even a configuration read from the classpath saves to the file path in the
					// configuration folder.
					config = new Config(arquivo, recurso);
				}
				else if (!opcional)
				{
					// An empty configuration is created and cached. If the file appears later, it
					// is read only when dynamic is set.
					config = new Config(arquivo);
				}
			}
			catch (IOException e)
			{
				throw new IllegalStateException("Falha ao ler a configuracao " + nome + ": " + e.getMessage(), e);
			}
		}
		// A null result is not cached, so the next call looks for the file and the resource again.
		if (config != null)
		{
			CONFIGS.put(nome, config);
		}
		return config;
	}
}
