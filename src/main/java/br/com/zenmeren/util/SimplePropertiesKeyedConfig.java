package br.com.zenmeren.util;

import java.io.File;
import java.io.FileInputStream;
import java.io.IOException;
import java.io.InputStream;
import java.util.Properties;

import org.apache.commons.io.IOUtils;
import org.apache.log4j.Logger;

/**
 * Configuracao lida de um arquivo .properties, procurado na pasta de trabalho e, se nao estiver la, no classpath. As
 * propriedades tem o nome da chave; sem o arquivo, todas as chaves valem o seu padrao.
 */
public class SimplePropertiesKeyedConfig implements KeyedConfig {

	private static final Logger LOGGER = Logger.getLogger(SimplePropertiesKeyedConfig.class);

	private final Properties propriedades = new Properties();

	public SimplePropertiesKeyedConfig(String nomeArquivo) {
		InputStream is = null;
		try {
			File arquivo = new File(nomeArquivo);
			is = arquivo.isFile() ? new FileInputStream(arquivo) : Arquivo.getInputStreamRelativoClasspath(nomeArquivo);
			if (is == null) {
				LOGGER.warn("Arquivo de configuracao " + nomeArquivo + " nao encontrado; valem os valores padrao");
			} else {
				propriedades.load(is);
			}
		} catch (IOException e) {
			// A read failure does not stop startup. Keys not yet loaded keep their defaults.
			LOGGER.error("Falha ao ler " + nomeArquivo + "; valem os valores padrao", e);
		} finally {
			IOUtils.closeQuietly(is);
		}
	}

	public String getString(ConfigKey chave) {
		String valor = propriedades.getProperty(chave.name());
		// Configured values are trimmed; defaults are returned as they are.
		return valor == null ? chave.getValorDefault() : valor.trim();
	}

	public int getInt(ConfigKey chave) {
		// Throws NumberFormatException when the value or default is not an integer. getBoolean
		// instead reads anything but "true" (any case) as false.
		return Integer.parseInt(getString(chave));
	}

	public boolean getBoolean(ConfigKey chave) {
		return Boolean.parseBoolean(getString(chave));
	}
}
