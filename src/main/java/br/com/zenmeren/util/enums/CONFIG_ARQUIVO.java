package br.com.zenmeren.util.enums;

/**
 * Arquivos de configuracao (ConfigPool) do programa.
 */
public enum CONFIG_ARQUIVO {

	/** Impressoes que aguardam o fim de um lote de impressao. */
	IMPRESSOES_PENDENTES("impressoes-pendentes");

	/**
	 * The name under which this file is looked up in ConfigPool.
	 */
	private final String nomeConfig;

	private CONFIG_ARQUIVO(String nomeConfig) {
		this.nomeConfig = nomeConfig;
	}

	public String getNomeConfig() {
		return nomeConfig;
	}
}
