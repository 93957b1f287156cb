package br.com.zenmeren.impressao.model;

import br.com.zenmeren.impressao.configuracao.ALINHAMENTO;

/**
 * Coluna de uma linha da impressao em texto: a largura e a fracao da linha (0.5 = meia linha).
 * Com quebrarTexto, o texto maior que a coluna continua nas linhas seguintes; sem, e cortado.
 */
public class ColunaComTexto {

	private final double largura;
	private String texto;
	private final ALINHAMENTO alinhamento;
	private final boolean quebrarTexto;

	/**
	 * Defaults are left alignment and no wrapping, so text longer than the column is cut.
	 */
	public ColunaComTexto(double largura, String texto) {
		this(largura, texto, ALINHAMENTO.ESQUERDA, false);
	}

	public ColunaComTexto(double largura, String texto, boolean quebrarTexto) {
		this(largura, texto, ALINHAMENTO.ESQUERDA, quebrarTexto);
	}

	public ColunaComTexto(double largura, String texto, ALINHAMENTO alinhamento) {
		this(largura, texto, alinhamento, false);
	}

	/**
	 * Values are stored as given, with no check of the range of largura or of null texto or
	 * alinhamento.
	 */
	public ColunaComTexto(double largura, String texto, ALINHAMENTO alinhamento, boolean quebrarTexto) {
		this.largura = largura;
		this.texto = texto;
		this.alinhamento = alinhamento;
		this.quebrarTexto = quebrarTexto;
	}

	public double getLargura() {
		return largura;
	}

	public String getTexto() {
		return texto;
	}

	/**
	 * texto is the only field that can change after construction.
	 */
	public void setTexto(String texto) {
		this.texto = texto;
	}

	public ALINHAMENTO getAlinhamento() {
		return alinhamento;
	}

	public boolean isQuebrarTexto() {
		return quebrarTexto;
	}
}
