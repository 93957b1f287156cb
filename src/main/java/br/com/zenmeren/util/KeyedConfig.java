package br.com.zenmeren.util;

/**
 * Configuracao lida por chaves; uma chave sem valor configurado vale o seu valor padrao.
 */
public interface KeyedConfig {

	/**
	 * Chave de configuracao (em geral um enum, cujo nome e o nome da propriedade).
	 */
	interface ConfigKey {

		/**
		 * name() is the property name looked up in the configuration.
		 */
		String name();

		/**
		 * Used when the key has no configured value. Readers of numbers or booleans parse this
		 * value too.
		 */
		String getValorDefault();
	}

	/**
	 * Chave que a tela de configuracao pode editar.
	 */
	interface ConfigEditavelKey extends ConfigKey {

		/** Se a chave aparece (esta mapeada) na tela de configuracao. */
		Boolean getIsMapeado();
	}

	String getString(ConfigKey chave);

	int getInt(ConfigKey chave);

	boolean getBoolean(ConfigKey chave);
}
