package br.com.zenmeren.me.orderprocessor;

import br.com.zenmeren.util.KeyedConfig;

/**
 * Conjunto de propriedades para ser de ORDERPROCESSOR
 */
public enum ORDERPROCESSOR_KEYS implements KeyedConfig.ConfigKey {
	/**Parametro: natureza de operacao do cupom*/ 						  NAT_OP(""),
	/**Parametro: indicador de presenca para o cupom*/					  INDICADOR_PRESENCA("1"),
	/**Parametro: para preencher a tag emit*/ 							  EMIT_XNOME(""),
	/**Parametro: para preencher a tag emit*/ 							  EMIT_XFANT(""),
	/**Parametro: para preencher a tag enderEmit*/ 						  EMIT_ENDER_XLGR(""),
	/**Parametro: para preencher a tag enderEmit*/ 						  EMIT_ENDER_NRO(""),
	/**Parametro: para preencher a tag enderEmit*/ 						  EMIT_ENDER_XCPL(""),
	/**Parametro: para preencher a tag enderEmit*/ 						  EMIT_ENDER_XBAIRRO(""),
	/**Parametro: para preencher a tag enderEmit*/ 						  EMIT_ENDER_CMUN(""),
	/**Parametro: para preencher a tag enderEmit*/ 						  EMIT_ENDER_XMUN(""),
	/**Parametro: para preencher a tag enderEmit*/ 						  EMIT_ENDER_SIGLA_UF(""),
	/**Parametro: para preencher a tag enderEmit*/ 						  EMIT_ENDER_CEP(""),
	/**Parametro: para preencher a tag enderEmit*/ 						  EMIT_ENDER_FONE(""),
	/**Parametro: para preencher a tag emit*/ 							  EMIT_IE(""),
	/**Parametro: para preencher a tag emit*/ 							  EMIT_IEST(""),
	/**Parametro: para preencher a tag emit*/ 							  EMIT_IM(""),
	/**Parametro: para preencher a tag emit*/ 							  EMIT_CNAE(""),
	/**Parametro: para preencher a tag emit*/ 							  EMIT_CRT(""),
	/**Parametro: serie da nota*/ 										  SERIE(""),
	/**Parametro: codigo beneficio fiscal*/								  C_BENEF(""),;

	/**
	 * Default handed to KeyedConfig through getValorDefault; every key but INDICADOR_PRESENCA
	 * defaults to an empty string.
	 */
	private String valorDefault;

	/**
	 * Enum constructors are implicitly private; each constant passes its own default here.
	 */
	private ORDERPROCESSOR_KEYS(String valorDefault) {
		this.valorDefault = valorDefault;
	}

	/**
	 * Lets KeyedConfig look up a fallback for a key without knowing the enum type.
	 */
	@Override
	public String getValorDefault() {
		return this.valorDefault;
	}
}
