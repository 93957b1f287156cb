package br.com.zenmeren.mensagem.cstat;

import java.io.Serializable;

/**
 * Codigo de situacao (cStat) de uma mensagem: os codigos da SEFAZ (ate 999) e os codigos proprios do motor
 * (5000 a 5999).
 */
public interface Cstat extends Serializable {

	Integer getCodigo();

	String getCodigoString();

	/** Codigo proprio do motor (nao devolvido pela SEFAZ). */
	boolean isCstatOobj();

	/**
	 * CstatImpl returns the negation of isCstatOobj; 6000 and above count here.
	 */
	boolean isCstatSefaz();
}
