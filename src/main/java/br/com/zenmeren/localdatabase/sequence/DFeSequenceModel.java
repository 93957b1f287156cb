/*
 * Mutable holder of one sequence row, keyed by CNPJ, series, model and environment, with the next
 * number to issue. It is built empty and filled through the setters, or built complete by the
 * five-argument constructor.
 */
package br.com.zenmeren.localdatabase.sequence;

/**
 * Registro do DFe Sequence: o proximo numero a emitir para um CNPJ, serie, modelo e ambiente.
 */
public class DFeSequenceModel {

	/**
	 * Boxed Integer, so it stays null until set, and callers must handle null before unboxing it.
	 */
	private Integer proximoNumero;

	private Integer serie;

	private Integer modelo;

	private String cnpj;

	private Integer tipoAmbiente;

	/**
	 * Leaves all five fields null, to be filled later through the setters.
	 */
	public DFeSequenceModel() {
	}

	public DFeSequenceModel(Integer proximoNumero, Integer serie, Integer modelo, String cnpj, Integer tipoAmbiente) {
		this.proximoNumero = proximoNumero;
		this.serie = serie;
		this.modelo = modelo;
		this.cnpj = cnpj;
		this.tipoAmbiente = tipoAmbiente;
	}

	public Integer getProximoNumero() {
		return proximoNumero;
	}

	public void setProximoNumero(Integer proximoNumero) {
		this.proximoNumero = proximoNumero;
	}

	public Integer getSerie() {
		return serie;
	}

	public void setSerie(Integer serie) {
		this.serie = serie;
	}

	public Integer getModelo() {
		return modelo;
	}

	public void setModelo(Integer modelo) {
		this.modelo = modelo;
	}

	public String getCnpj() {
		return cnpj;
	}

	public void setCnpj(String cnpj) {
		this.cnpj = cnpj;
	}

	public Integer getTipoAmbiente() {
		return tipoAmbiente;
	}

	public void setTipoAmbiente(Integer tipoAmbiente) {
		this.tipoAmbiente = tipoAmbiente;
	}

	@Override
	public String toString() {
		// Lists the key fields first and the next number last, for log output.
		return "DFeSequence [cnpj=" + cnpj + ", modelo=" + modelo + ", serie=" + serie + ", tipoAmbiente=" + tipoAmbiente
				+ ", proximoNumero=" + proximoNumero + "]";
	}
}
