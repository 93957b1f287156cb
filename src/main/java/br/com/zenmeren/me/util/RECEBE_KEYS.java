/*
 * Holds the receiver's configuration keys, each with a default string value and a mapped flag;
 * getValor reads the current value from the MEConfig singleton, using the constant itself as the
 * key.
 */
package br.com.zenmeren.me.util;

import br.com.zenmeren.nfe.MEConfig;
import br.com.zenmeren.util.KeyedConfig;

/*
 * <p>
 * Chaves de configuração do recebedor propriamente dito.</p>
 */
public enum RECEBE_KEYS implements KeyedConfig.ConfigEditavelKey {
	PERMITIR_REENTREGA_AUTOMATICA("true", true),
	RECEBE_RECONSULTA_NOVO_MODELO("false",false),
	RECEBE_MODULO_VACCINE_HABILITADO_PARA_CNPJ("false",false),
	RECEBE_MODULO_VACCINE_PROVIDER("SYSTAX",false),
	RECEBE_MODULO_VACCINE_INDICADOR_OPERACAO("0",false),
	TEMPO_DE_ESPERA_PARA_RECONSULTA_APOS_FALHA_NA_CONSULTA("600000", false),	
	WINTHOR_WS_URL("", false),
	TIMEOUT_WINTHOR("10",false),
	GLOBALTEC_WS_URL("",false),
	GLOBALTEC_WS_INTEGRATION_TOKEN("",false),	
	GLOBALTEC_WS_AUTENTICACAO("",false),
	TEMPO_MONITORAMENTO_EMAIL_TIMEOUT_RECEBE_SEG("240", true)
	;

	private final String valorDefault;

	/**
	 * Boxed from the primitive constructor argument, so it is never null.
	 */
	private final Boolean isMapeado;

	private RECEBE_KEYS(String valorDefault, boolean isMapeado) {
		this.valorDefault = valorDefault;
		this.isMapeado = isMapeado;
	}

	public Boolean getIsMapeado() {
		return isMapeado;
	}

	@Override
	public String getValorDefault() {
		return valorDefault;
	}

	/**
	 * Looks the value up on every call; nothing is cached in this enum.
	 */
	public String getValor() {
		return MEConfig.getInstance().getString(this);
	}
}
