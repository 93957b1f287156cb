/*
 * Holds one payment of an order: kind, amount, card and authorization data, and payer, receiver
 * and terminal identifiers. Only cnpjCartao uses the UCpfCnpj type; cnpjPag and cnpjReceb are
 * plain Strings. Fields start null and nothing is checked.
 */
package br.com.zenmeren.me.orderprocessor.model;

import br.com.zenmeren.util.UCpfCnpj;

public class OrderPaymentBean {

	private Integer tPag;
	/**
	 * Double, so amounts are binary floating point, and null when unset.
	 */
	private Double vPag;
	private UCpfCnpj cnpjCartao;
	private Integer tBand;
	private String cAut;
	private Integer tpIntegra;
	private String xPag;
	private String codigoCredenciadora;
	private String dPag;
	private String cnpjPag;
	private String ufPag;
	private String cnpjReceb;
	private String idTermPag;
	
	public Integer gettPag() {
		return tPag;
	}

	public void settPag(Integer tPag) {
		this.tPag = tPag;
	}

	public Double getvPag() {
		return vPag;
	}

	public void setvPag(Double vPag) {
		this.vPag = vPag;
	}

	public UCpfCnpj getCnpjCartao() {
		return cnpjCartao;
	}

	public void setCnpjCartao(UCpfCnpj cnpjCartao) {
		this.cnpjCartao = cnpjCartao;
	}

	public Integer gettBand() {
		return tBand;
	}

	public void settBand(Integer tBand) {
		this.tBand = tBand;
	}

	public String getcAut() {
		return cAut;
	}

	public void setcAut(String cAut) {
		this.cAut = cAut;
	}

	public Integer getTpIntegra() {
		return tpIntegra;
	}

	/**
	 * Takes a primitive int while the field and getter use Integer. getTpIntegra returns null
	 * until this is called, this setter cannot reset the field to null, and passing a null Integer
	 * here throws NullPointerException on unboxing.
	 */
	public void setTpIntegra(int tpIntegra) {
		this.tpIntegra = tpIntegra;
	}

	public String getxPag() {
		return xPag;
	}

	public void setxPag(String xPag) {
		this.xPag = xPag;
	}

	public String getCodigoCredenciadora() {
		return codigoCredenciadora;
	}

	public void setCodigoCredenciadora(String codigoCredenciadora) {
		this.codigoCredenciadora = codigoCredenciadora;
	}

	public String getdPag() {
		return dPag;
	}

	public void setdPag(String dPag) {
		this.dPag = dPag;
	}

	public String getCnpjPag() {
		return cnpjPag;
	}

	public void setCnpjPag(String cnpjPag) {
		this.cnpjPag = cnpjPag;
	}

	public String getUfPag() {
		return ufPag;
	}

	public void setUfPag(String ufPag) {
		this.ufPag = ufPag;
	}

	public String getCnpjReceb() {
		return cnpjReceb;
	}

	public void setCnpjReceb(String cnpjReceb) {
		this.cnpjReceb = cnpjReceb;
	}

	public String getIdTermPag() {
		return idTermPag;
	}

	public void setIdTermPag(String idTermPag) {
		this.idTermPag = idTermPag;
	}
}
