package br.com.zenmeren.impressao.configuracao;

/**
 * Marcas de impressora termica suportadas pela impressao personalizada em texto.
 */
public enum MARCA_IMPRESSORA {
	/**
	 * EPSON is the only constant, so every printer configuration names this brand.
	 */
	EPSON
}
