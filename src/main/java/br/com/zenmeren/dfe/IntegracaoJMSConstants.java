/*
 * Names of the JMS message properties shared by the integration enqueuer and consumer, each
 * constant holding its wire string.
 */
package br.com.zenmeren.dfe;

public enum IntegracaoJMSConstants {
	
	PROPRIEDADE_CHAVE_ACESSO("chave_acesso"),
	
	PROPRIEDADE_TIPO_AMBIENTE("tipo_ambiente"),
	
	PROPRIEDADE_MODELO("modelo"),
	
	PROPRIEDADE_NOME_SERVICO("nome_servico"),
	
	PROPRIEDADE_TIPO_EVENTO("tipo_evento");
	
	
	private String value;
	
	private IntegracaoJMSConstants(String value) {
		this.value = value;
	}

	/**
	 * Linear search by wire string; null or an unknown name returns null, while for example
	 * fromValue("modelo") returns PROPRIEDADE_MODELO.
	 */
	public static IntegracaoJMSConstants fromValue(final String propriedade) {
		if (propriedade != null) {
			for (IntegracaoJMSConstants status : IntegracaoJMSConstants.values()) {
				if (status.getValue().equals(propriedade)) {
					return status;
				}
			}
			return null;
		} else {
			return null;
		}
	}
	
	public String getValue() {
		return value;
	}
}
