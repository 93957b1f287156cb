/*
 * Holds the current SAT session number, drawn with SecureRandom. The constructor draws the first
 * one, and each next() replaces it.
 */
package br.com.zenmeren.me.processamento.sat;

import java.security.SecureRandom;

public class ControleNumeroSessoes {

	private static final int MAX = 999999;
	private static final int MIN = 0;
	
	private int current;
	private SecureRandom secureRandom;
	
	public ControleNumeroSessoes() {
		this.secureRandom = new SecureRandom();
		this.next();
	}
	
	public int next() {
		// nextInt(999999) + 0 yields 0 through 999998, because the bound is exclusive.
		return this.current = this.secureRandom.nextInt(ControleNumeroSessoes.MAX-ControleNumeroSessoes.MIN) + ControleNumeroSessoes.MIN;
	}
	
	public int current() {
		return this.current;
	}
}
