package br.com.zenmeren.me.util;

import br.com.zenmeren.util.Utilitaria;
import br.com.zenmeren.util.config.Config;

import java.io.File;
import java.io.IOException;
import java.lang.reflect.InvocationTargetException;

import org.apache.commons.lang3.StringUtils;
import org.apache.log4j.Logger;

/**
 * Localiza as pastas de configuração e de instalação a partir da variável
 * de ambiente OOBJ_HOME ou, no Windows, do registro.
 * 
 */
public class PreferencesUtil {
	/** Logger para esta classe. */
	private static final Logger LOG = Logger.getLogger(PreferencesUtil.class);

	/** A variável de ambiente que aponta para a pasta de configuração do OOBJ. */
	private static final String VARIAVEL_AMBIENTE_OOBJ = "OOBJ_HOME";

	/** O diretório de configurações padrão do Windows. */
	public static final String DEFAULT_CONFIG_DATA_DIR_WINDOWS = "C:\\Oobj";

	/** O diretório de configurações padrão do Linux. */
	public static final String DEFAULT_CONFIG_DATA_DIR_LINUX = "/opt/Oobj";
	
	/** A pasta de dados contendo: certificados, lotes, eventos, etc. */
	private File dataDir;

	/** A pasta de instalação onde estão o executável JAR, DLLs, etc. */
	private File installDir;

	/** Construtor padrão; os diretórios serão resolvidos sob demanda. */
	public PreferencesUtil() {
		// Empty
	}

	/**
	 * Construtor que recebe o diretório de instalação do aplicativo e o
	 * diretório de configuração que ficará stilada no disco localmente.
	 * 
	 * @param installDirPath
	 *            Caminho para os binários do aplicativo.
	 * 
	 * @param dataDirPath
	 *            Caminho para os dados do aplicativo.
	 */
	public PreferencesUtil(final String installDirPath, final String dataDirPath) {
		this.dataDir = new File(dataDirPath);
		this.installDir = new File(installDirPath);
	}

	/**
	 * Recupera a pasta de configurações.
	 * 
	 * @return File - a pasta de configurações
	 */
	public File getDataDir() {
		// Once resolved or passed to the constructor, the directory is cached and the environment
		// and registry are never read again for this instance.
		if (this.dataDir != null) {
			return this.dataDir;
		}

		String dataDirPath = System.getenv(VARIAVEL_AMBIENTE_OOBJ);
		
		LOG.debug("Variável de ambiente de configuração: " + dataDirPath);

		// se estivermos no Windows, irei pegar o caminho do registro
		if (StringUtils.isBlank(dataDirPath) 
				&& Utilitaria.isWindows()) {
			LOG.debug("Não consegui encontrar o caminho de configuração, tentarei pelo registro...");
			try {
				dataDirPath = RegistryReader
						.readString(
								0x80000002, // HKEY_LOCAL_MACHINE
								"SYSTEM\\CurrentControlSet\\Control\\Session Manager\\Environment",
								VARIAVEL_AMBIENTE_OOBJ);
				
				// Se então não conseguiu, irei usar o padrão
				if (StringUtils.isBlank(dataDirPath)) {
					// Inside this branch isWindows() was already true, so the Windows default is
					// the one picked here.
					dataDirPath = (Utilitaria.isWindows()) 
							? DEFAULT_CONFIG_DATA_DIR_WINDOWS
							: DEFAULT_CONFIG_DATA_DIR_LINUX;
					LOG.debug("Vou usar o valor padrão de para o diretório de configuração: " + dataDirPath);
				}
			
			} catch (IllegalArgumentException | IllegalAccessException | InvocationTargetException e) {
				LOG.error("Não consegui acessar o diretório de configuração do registro.", e);
				
				dataDirPath = (Utilitaria.isWindows()) 
						? DEFAULT_CONFIG_DATA_DIR_WINDOWS
						: DEFAULT_CONFIG_DATA_DIR_LINUX;
				LOG.debug("Vou usar o valor padrão de para o diretório de configuração: " + dataDirPath);
			}
		}

		// Agora sim, monto o caminho da pasta
		if (StringUtils.isNotBlank(dataDirPath)) {
			dataDirPath += (File.separator + "Config");
			this.dataDir = new File(dataDirPath);
			LOG.debug("o caminho de configuracoes foi corrigido para: " + dataDirPath);
		}

		// May return null on non-Windows hosts without OOBJ_HOME, and callers must cope with that.
		return this.dataDir;
	}

	/**
	 * Recupera a pasta de instalacoes.
	 * 
	 * @return File - a pasta de instalacoes
	 */
	public File getInstallDir() {
		// Resolution mirrors getDataDir, reading the same OOBJ_HOME root, but appends the
		// application subpath instead of Config.
		if (this.installDir == null) {
			String installDirPath = System.getenv(VARIAVEL_AMBIENTE_OOBJ);
			
			LOG.debug("Variável de ambiente de instalação: " + installDirPath);

			// se estivermos no Windows, irei pegar o caminho do registro
			if (StringUtils.isBlank(installDirPath) 
					&& Utilitaria.isWindows()) {
				LOG.debug("Não consegui encontrar o caminho de instalação, tentarei pelo registro...");
				try {
					installDirPath = RegistryReader
							.readString(
									0x80000002, // HKEY_LOCAL_MACHINE
									"SYSTEM\\CurrentControlSet\\Control\\Session Manager\\Environment",
									VARIAVEL_AMBIENTE_OOBJ);
					
					// Se então não conseguiu, irei usar o padrão
					if (StringUtils.isBlank(installDirPath)) {
						installDirPath = (Utilitaria.isWindows()) 
								? DEFAULT_CONFIG_DATA_DIR_WINDOWS
								: DEFAULT_CONFIG_DATA_DIR_LINUX;
						LOG.debug("Vou usar o valor padrão de para o diretório de instalação: " + installDirPath);
					}
					
				} catch (IllegalArgumentException | IllegalAccessException | InvocationTargetException e) {
					LOG.error("Não consegui acessar o diretório de configuração do registro.", e);
					
					installDirPath = (Utilitaria.isWindows()) 
							? DEFAULT_CONFIG_DATA_DIR_WINDOWS
							: DEFAULT_CONFIG_DATA_DIR_LINUX;
					LOG.debug("Vou usar o valor padrão de para o diretório de instalação: " + installDirPath);
				}
			}

			// Agora sim, monto o caminho da pasta
			if (StringUtils.isNotBlank(installDirPath)) {
				// E.g. /opt/Oobj becomes /opt/Oobj/Aplicativos/Oobj/motor-periferico-std.
				installDirPath += (File.separator + "Aplicativos" 
							+ File.separator + "Oobj" 
							+ File.separator + "motor-periferico-std");
				this.installDir = new File(installDirPath);
				LOG.debug("o caminho de instalacoes foi corrigido para: " + installDirPath);
			}
		}

		return this.installDir;
	}

	public Config getConfigSistema() {
		return MTPConfig.getConfigSistema();
	}

	public MTPConfig getConfigPreferenciasPadrao() {
		try {
			// The root folder must be set before the default instance is loaded so it reads from
			// the data directory; on failure the install defaults are used.
			MTPConfig.setPastaRaiz(this.getDataDir());
		} catch (IOException e) {
			// getDataDir() can return null here, which would raise a NullPointerException while
			// building the message.
			LOG.error("Não consegui setar a pasta raíz em ["
					+ this.getDataDir().getAbsolutePath()
					+ "], vou carregar as configurações padrões de instalação.",
					e);
			// segue com as configurações padrões
		}

		return MTPConfig.getInstancePadrao();
	}
}
