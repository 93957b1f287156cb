package br.com.zenmeren.dll.lib.integradormfe;

import br.com.zenmeren.util.KeyedConfig;

/**
 * Chaves de configuracao do Integrador MF-e (troca de arquivos) e do VFP-e, com o valor padrao de
 * cada uma. O tempo de espera da resposta e em segundos; VFPE_DISPOSITIVOS_POS e uma lista
 * separada por virgulas de "id|descricao|serial".
 */
public enum INTEGRADOR_KEYS implements KeyedConfig.ConfigKey {

	/**
	 * Input and output folders default to empty: no folder is preset.
	 */
	MFE_INTEGRADOR_INPUT_DIR(""),
	MFE_INTEGRADOR_OUTPUT_DIR(""),
	MFE_INTEGRADOR_TIMEOUT_RESPOSTA("30"),
	VFPE_CHAVE_ACESSO_VALIDADOR(""),
	VFPE_CHAVE_REQUISICAO(""),
	VFPE_CODIGO_ESTABELECIMENTO(""),
	VFPE_DISPOSITIVOS_POS(""),
	/**
	 * A boolean kept as text, "false" by default.
	 */
	VFPE_HABILITAR_VERIFICACAO_PAGAMENTO_POS_MFE("false");

	private final String valorDefault;

	private INTEGRADOR_KEYS(String valorDefault) {
		this.valorDefault = valorDefault;
	}

	@Override
	public String getValorDefault() {
		return valorDefault;
	}
}
