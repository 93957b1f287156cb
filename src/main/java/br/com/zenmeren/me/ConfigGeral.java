package br.com.zenmeren.me;

import br.com.zenmeren.util.KeyedConfig;

/**
 * Chaves de configuracao gerais dos conversores, com o valor padrao de cada uma.
 */
public enum ConfigGeral implements KeyedConfig.ConfigKey {

	/**
	 * Mascara o e-mail do destinatario no XML convertido.
	 */
	CONVERSOR_GERAL_MASCARAR_EMAIL_DESTINATARIO("false");

	/**
	 * Defaults are kept as text. The only key defaults to "false", so masking stays off unless it
	 * is configured.
	 */
	private final String valorDefault;

	private ConfigGeral(String valorDefault) {
		this.valorDefault = valorDefault;
	}

	@Override
	public String getValorDefault() {
		return valorDefault;
	}

}
