/*
 * Represents a numbered interval from inicio to fim with a type and a status, and merges adjacent
 * intervals of the same type in place. unir extends the end forward, unirComAnterior extends the
 * start backward, and equality and hashing depend only on inicio.
 */
package br.com.zenmeren.me.negocio;

public class PeriodoBuracoNumeracao {

	private Integer inicio;
	private Integer fim;
	private String status;
	private TipoPeriodoBuracoNumeracao tipo;

	public PeriodoBuracoNumeracao(TipoPeriodoBuracoNumeracao tipo, Integer inicio, Integer fim) {
		this(tipo, inicio, fim, "");
	}

	public PeriodoBuracoNumeracao(TipoPeriodoBuracoNumeracao tipo, Integer inicio, Integer fim, String status) {
		this.tipo = tipo;
		this.inicio = inicio;
		this.fim = fim;
		this.status = status;
	}

	/**
	 * Merges when the other period starts right after fim and has the same type: 5..9 with 10..14
	 * becomes 5..14 and returns true; this period's status is kept.
	 */
	public boolean unir(PeriodoBuracoNumeracao proximoPeriodo) {
		if (proximoPeriodo.getInicio().equals(fim + 1) && proximoPeriodo.getTipo().equals(tipo)) {
			fim = proximoPeriodo.getFim();
			return true;
		} else {
			return false;
		}
	}
	
	/**
	 * Mirror of unir: 10..14 with an earlier 5..9 of the same type becomes 5..14. Changing inicio
	 * changes hashCode, so a period must not be merged this way while held in a hash-based
	 * collection.
	 */
	public boolean unirComAnterior(PeriodoBuracoNumeracao periodoAnterior) {
		if (periodoAnterior.getFim().equals(inicio - 1) && periodoAnterior.getTipo().equals(tipo)) {
			inicio = periodoAnterior.getInicio();
			return true;
		} else {
			return false;
		}
	}

	@Override
	public int hashCode() {
		final int prime = 31;
		int result = 1;
		result = prime * result
				+ ((inicio == null) ? 0 : inicio.hashCode());
		return result;
	}

	/**
	 * Two periods with the same inicio are equal whatever their end, type or status; objects of
	 * other types fall back to identity comparison.
	 */
	@Override
	public boolean equals(Object obj) {
		if (obj instanceof PeriodoBuracoNumeracao) {
			PeriodoBuracoNumeracao outro = (PeriodoBuracoNumeracao)obj;
			return this.getInicio().equals(outro.getInicio());
		}
		return super.equals(obj);
	}

	public Integer getInicio() {
		return inicio;
	}

	public void setInicio(Integer inicio) {
		this.inicio = inicio;
	}

	public Integer getFim() {
		return fim;
	}

	public void setFim(Integer fim) {
		this.fim = fim;
	}

	public TipoPeriodoBuracoNumeracao getTipo() {
		return tipo;
	}

	public void setTipo(TipoPeriodoBuracoNumeracao tipo) {
		this.tipo = tipo;
	}

	public String getStatus() {
		return status;
	}

	public void setStatus(String status) {
		this.status = status;
	}

}
