package br.com.zenmeren.nfe;

import br.com.zenmeren.dfeholder.enums.TIPO_AMBIENTE;
import br.com.zenmeren.util.KeyedConfig;

import java.util.List;

/**
 * Configuracao por chaves de um ambiente (produção ou homologação) de emissão.
 */
public interface KeyedConfigAmbiente extends KeyedConfig
{
	String getString(ConfigKey chave, String padrao);

	String getString(String chave);

	/**
	 * O valor da chave dada pelo nome; o padrao quando ela nao tem valor.
	 */
	default String getString(String chave, String padrao)
	{
		// Only null falls back to padrao; an empty string is returned as it is.
		String valor = getString(chave);
		return valor == null ? padrao : valor;
	}

	int getInt(ConfigKey chave, int padrao);

	long getLong(ConfigKey chave);

	long getLong(ConfigKey chave, long padrao);

	double getDouble(ConfigKey chave);

	boolean getBoolean(ConfigKey chave, boolean padrao);

	boolean getBoolean(String chave, boolean padrao);

	/**
	 * O valor inteiro da chave dada pelo nome; o padrao quando ela nao tem valor.
	 */
	default int getInt(String chave, int padrao)
	{
		String valor = getString(chave);
		// A null or blank value gives padrao, and a non-numeric one throws NumberFormatException.
		// Example: "  42 " gives 42.
		return valor == null || valor.trim().isEmpty() ? padrao : Integer.parseInt(valor.trim());
	}

	/**
	 * Os valores separados por virgula.
	 */
	List<String> getList(ConfigKey chave);

	TIPO_AMBIENTE getAmbiente();

	/**
	 * O ambiente configurado para emissao (o mesmo de {@link #getAmbiente()}).
	 */
	TIPO_AMBIENTE getAmbienteConfigured();

	/**
	 * Se a chave vale true nesta configuracao ou em alguma das que ela agrupa.
	 */
	boolean temAlgumaConfigHabilitada(ConfigKey chave);
}
