package br.com.zenmeren.me.util;

import br.com.zenmeren.util.Utilitaria;

import java.io.File;

import org.apache.log4j.Logger;

public class PastaConfigUtil
{
	private static final Logger LOG = Logger.getLogger(PastaConfigUtil.class);

	private static final String PASTA_PERIFERICO_WINDOWS = "Oobj/oobj-nfe-mtp";

	private static final String PASTA_PERIFERICO_LINUX = "/opt/oobj/aplicativos/oobj/motor-periferico-std";

	// Local de onde o periférico está sendo executado.
	private static final String DIRETORIO_DE_EXECUCAO = MTPConfig.class.getProtectionDomain().getCodeSource().getLocation().toExternalForm();

	/**
	 * <code>getPastaDeConfiguracao(void)</code>
	 * Faz uma varredura procurando em vários lugares o diretório onde se encontram as configurações do periférico.
	 * <br/>
	 * Se não encontrar, utiliza o diretório padrão do sistema operacional, se este for conhecido.
	 *
	 * @return <b><code>File</code></b>
	 */
	public static File getPastaDeConfiguracao()
	{
		PreferencesUtil prefsUtil = new PreferencesUtil();

		LOG.info("Procurando a pasta de configuração no caminho relativo.");

		File pastaConfig = procurarPastaDeConfiguracaoRelativa();

		if (pastaConfig.exists())
		{
			return pastaConfig;
		}

		LOG.info("Procurando a pasta de configuração nas variáveis de ambiente e/ou registro do Windows.");

		// Tenta capturar a configuração específica para o Periferico, do registro ou variaveis de ambiente.
		pastaConfig = prefsUtil.getDataDir();

		if (pastaConfig != null && pastaConfig.exists())
		{
			return pastaConfig;
		}

		LOG.info("Procurando a pasta de configuração no caminho padrão.");

		// Procura o diretório na forma padrão.
		pastaConfig = getDiretorioPadrao(pastaConfig);

		if (pastaConfig != null && pastaConfig.exists())
		{
			return pastaConfig;
		}

		LOG.info("Procurando a pasta de configuração na variável de ambiente do diretório de instalação do periférico em si.");

		// Tenta capturar o diretório de instalação do Periferico, do registro ou variaveis de ambiente.
		pastaConfig = prefsUtil.getInstallDir();

		if (pastaConfig != null && pastaConfig.exists())
		{
			return pastaConfig;
		}

		LOG.info("Não encontrei a pasta que guarnece as configurações do sistema.");

		// Procura o diretório na forma padrão.
		pastaConfig = getDiretorioPadrao(pastaConfig);

		// Exibe o diretorio para onde está indo
		if (pastaConfig != null)
		{
			LOG.info("A pasta de configuração do sistema será criada em: [" + pastaConfig.getAbsolutePath() + "]");
		}

		return pastaConfig;
	}

	/**
	 * <code>getDiretorioPadrao(File pastaConfig)</code>
	 * Retorna o diretório padrão do periférico dependendo do sistema operacional
	 *
	 * @param pastaConfig valor retornado se o sistema operacional não for conhecido
	 * @return File
	 */
	private static File getDiretorioPadrao(File pastaConfig)
	{
		if (Utilitaria.isWindows())
		{
			pastaConfig = new File(getRaizDisco() + File.separator + PASTA_PERIFERICO_WINDOWS);
		}
		else if (Utilitaria.isLinux())
		{
			pastaConfig = new File(PASTA_PERIFERICO_LINUX);
		}
		return pastaConfig;
	}

	/**
	 * <code>getRaizDisco(void)</code>
	 * Retorna a raiz do sistema de arquivos.
	 *
	 * @return File
	 */
	public static File getRaizDisco()
	{
		File[] roots = File.listRoots();

		for (File root : roots)
		{
			if (root.isDirectory())
			{
				return root;
			}
		}

		return null;
	}

	private static File procurarPastaDeConfiguracaoRelativa()
	{
		// Drops the "file:/" URL prefix and puts a leading slash back. Escapes such as %20 are not
		// decoded. A location without "file:/" throws ArrayIndexOutOfBoundsException.
		File path = new File("/" + DIRETORIO_DE_EXECUCAO.split("file:/")[1]);

		LOG.info("O periférico está instalado em [" + path.getAbsolutePath() + "]");

		// Sobe cinco níveis a partir do local de execução e procura a pasta Config.
		return new File(path.getParentFile().getParentFile().getParentFile().getParentFile().getParentFile() + File.separator + "Config");
	}
}
