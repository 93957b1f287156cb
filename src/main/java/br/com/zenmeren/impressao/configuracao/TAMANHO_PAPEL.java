package br.com.zenmeren.impressao.configuracao;

/**
 * Largura do papel da impressao em texto, em colunas com fonte normal e com fonte reduzida.
 */
public enum TAMANHO_PAPEL {

	/**
	 * Columns in normal font, then in reduced font: 80 mm holds 48 or 64 characters per line.
	 */
	PAPEL_80MM(48, 64),
	MAQUINA_POS_CIELO(32, 42);

	private final int colunas;
	private final int colunasReduzido;

	private TAMANHO_PAPEL(int colunas, int colunasReduzido) {
		this.colunas = colunas;
		this.colunasReduzido = colunasReduzido;
	}

	public int getColunas() {
		return colunas;
	}

	public int getColunasReduzido() {
		return colunasReduzido;
	}
}
