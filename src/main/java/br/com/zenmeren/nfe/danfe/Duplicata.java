/*
 * Value holder for one duplicata: number, due date and amount, with final fields set only by the
 * constructor. The Date is stored and returned as the same object, so whoever holds it can still
 * change it.
 */
package br.com.zenmeren.nfe.danfe;

import java.io.Serializable;
import java.util.Date;

/**
 * Duplicata da cobranca de uma NF-e (grupo dup).
 */
public class Duplicata implements Serializable {

	private static final long serialVersionUID = 6215082764953342091L;

	private final String numero;
	private final Date vencimento;
	private final Double valor;

	public Duplicata(String numero, Date vencimento, Double valor) {
		this.numero = numero;
		this.vencimento = vencimento;
		this.valor = valor;
	}

	public String getNumero() {
		return numero;
	}

	public Date getVencimento() {
		return vencimento;
	}

	public Double getValor() {
		return valor;
	}

}
