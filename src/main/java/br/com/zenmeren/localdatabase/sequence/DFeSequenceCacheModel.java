package br.com.zenmeren.localdatabase.sequence;

import java.util.Date;

/**
 * Registro do cache do DFe Sequence: o numero ja entregue a um pedido (orderId), para que o
 * reenvio do mesmo pedido receba o mesmo numero. A data e a da entrega do numero, usada na
 * expiracao.
 */
public class DFeSequenceCacheModel {

	private Integer numeroRetornado;

	private String orderId;

	private Integer serie;

	private Integer modelo;

	private String cnpj;

	private Integer tipoAmbiente;

	private Date data;

	public DFeSequenceCacheModel(Integer numeroRetornado, String orderId, Integer serie, Integer modelo, String cnpj, Integer tipoAmbiente) {
		// Stamps the current time as the delivery date, which the expiry is measured from.
		this(numeroRetornado, orderId, serie, modelo, cnpj, tipoAmbiente, new Date());
	}

	public DFeSequenceCacheModel(Integer numeroRetornado, String orderId, Integer serie, Integer modelo, String cnpj, Integer tipoAmbiente,
			Date data) {
		this.numeroRetornado = numeroRetornado;
		this.orderId = orderId;
		this.serie = serie;
		this.modelo = modelo;
		this.cnpj = cnpj;
		this.tipoAmbiente = tipoAmbiente;
		this.data = data;
	}

	public Integer getNumeroRetornado() {
		return numeroRetornado;
	}

	public String getOrderId() {
		return orderId;
	}

	public Integer getSerie() {
		return serie;
	}

	public Integer getModelo() {
		return modelo;
	}

	public String getCnpj() {
		return cnpj;
	}

	public Integer getTipoAmbiente() {
		return tipoAmbiente;
	}

	/**
	 * Returns the stored Date itself. The class has no setters, so a record changes after
	 * construction only through this mutable Date.
	 */
	public Date getData() {
		return data;
	}
}
