package br.com.zenmeren.model.entidades.support;

/**
 * Configuracoes com valor padrao: o nome da constante e a chave na configuracao, getValue() o
 * valor usado quando ela nao e dada.
 */
public enum PropertyConfiguration {

	/**
	 * The constant name is the configuration key, so renaming a constant changes the key it reads.
	 */
	BOLETO_CLASSE("br.com.zenmeren.me.impressao.GeradorBoleto"),
	BOLETO_PATH_JASPER("resources/boleto.jasper"),
	BOLETO_PATH_LOGO("resources/logo_boleto.png"),
	/**
	 * No default: getValue() returns null for this key.
	 */
	BOLETO_PATH_IMG_ADICIONAL(null),
	BOLETO_PATH_BRADESCO_BRASAL("resources/boleto_bradesco_brasal.jasper");

	private final String value;

	private PropertyConfiguration(String value) {
		this.value = value;
	}

	public String getValue() {
		return value;
	}
}
