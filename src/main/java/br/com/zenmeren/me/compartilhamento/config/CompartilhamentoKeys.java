/*
 * Lists the editable configuration keys for document sharing. Each constant carries its default
 * value as text and a mapped flag, both exposed through the KeyedConfig.ConfigEditavelKey getters.
 */
package br.com.zenmeren.me.compartilhamento.config;

import br.com.zenmeren.util.KeyedConfig;

public enum CompartilhamentoKeys implements KeyedConfig.ConfigEditavelKey {
	
	COMPARTILHAMENTO_ATIVO("false", true),
	COMPARTILHAMENTO_NUM_THREADS("1", true),
	COMPARTILHAMENTO_TENTATIVAS_ENFILEIRAR_JMS("10", true),
	COMPARTILHAMENTO_PAMCARY_USUARIO("", true),
	COMPARTILHAMENTO_PAMCARY_SENHA("", true),
	COMPARTILHAMENTO_PAMCARY_CODATM("", true),
	COMPARTILHAMENTO_LASA_URL_SERVICO("",true),
	COMPARTILHAMENTO_LASA_USUARIO("",true),
	COMPARTILHAMENTO_LASA_SENHA("",true),
	/**
	 * The queue processor reads this with getInt as its cap on reschedules, so the default "10"
	 * allows ten attempts.
	 */
	COMPARTILHAMENTO_QUANTIDADE_MAXIMA_TENTATIVA_REEVIO("10", true),
	/**
	 * The queue processor divides this by 1000 with integer division. The default 10000 becomes a
	 * 10-second notBefore delay, and any value under 1000 becomes a zero-second delay.
	 */
	COMPARTILHAMENTO_INTERVALO_MILISSEGUNDOS_ENTRE_TENTATIVAS("10000", true)
	;

	private final String valorDefault;
	private final Boolean isMapeado;

	CompartilhamentoKeys(String valorDefault, boolean isMapeado) {
		this.valorDefault = valorDefault;
		this.isMapeado = isMapeado;
	}

	
	@Override
	public String getValorDefault() {
		return valorDefault;
	}

	public Boolean getIsMapeado() {
		return isMapeado;
	}

}
