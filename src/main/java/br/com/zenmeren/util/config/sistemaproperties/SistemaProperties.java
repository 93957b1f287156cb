package br.com.zenmeren.util.config.sistemaproperties;

import br.com.zenmeren.util.config.Config;
import br.com.zenmeren.util.config.ConfigPool;

/**
 * Leitura do sistema.properties: a pasta de instalacao padrao e o papel da instalacao (central,
 * bureau ou, sem nenhum dos dois, periferico).
 */
public class SistemaProperties
{
	private static final String NOME_CONFIG = "sistema";

	private static final String TIPO_INSTALACAO = "tipo.instalacao";

	private static final String TIPO_CENTRAL = "central";

	private static final String TIPO_BUREAU = "bureau";

	private static SistemaProperties instance;

	private final Config config;

	public SistemaProperties(Config config)
	{
		this.config = config;
	}

	/**
	 * A da configuracao "sistema" do {@link ConfigPool}.
	 */
	public static synchronized SistemaProperties getInstance()
	{
		// Built on the first call from the "sistema" config; the public constructor wraps any
		// given Config without touching this shared instance.
		if (instance == null)
		{
			instance = new SistemaProperties(ConfigPool.getConfig(NOME_CONFIG));
		}
		return instance;
	}

	/**
	 * Sem valor gravado, a pasta do proprio sistema.properties.
	 */
	public String getDiretorioInstalacaoPadrao()
	{
		String diretorio = config.getProperty(SistemaPropertiesParams.DIRETORIO_INSTALACAO_PADRAO.getProperty());
		// Only a missing key falls back to the folder of the config file; an empty value is
		// returned as it is.
		return diretorio != null ? diretorio : config.getArquivo().getAbsoluteFile().getParent();
	}

	public boolean isCentral()
	{
		// The match ignores case. A missing tipo.instalacao reads as "", so the installation is
		// neither central nor bureau.
		return TIPO_CENTRAL.equalsIgnoreCase(config.getProperty(TIPO_INSTALACAO, ""));
	}

	public boolean isBureau()
	{
		return TIPO_BUREAU.equalsIgnoreCase(config.getProperty(TIPO_INSTALACAO, ""));
	}
}
