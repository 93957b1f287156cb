/*
 * Holds the three values cCredPresumido, pCredPresumido and vCredPresumido, all kept as Strings
 * with no parsing or validation, so null or any text is accepted.
 */
package br.com.zenmeren.me.orderprocessor.model;

public class OrderGCredBean {
	private String cCredPresumido;
	private String pCredPresumido;
	private String vCredPresumido;
	public String getcCredPresumido() {
		return cCredPresumido;
	}
	public void setcCredPresumido(String cCredPresumido) {
		this.cCredPresumido = cCredPresumido;
	}
	public String getpCredPresumido() {
		return pCredPresumido;
	}
	public void setpCredPresumido(String pCredPresumido) {
		this.pCredPresumido = pCredPresumido;
	}
	public String getvCredPresumido() {
		return vCredPresumido;
	}
	public void setvCredPresumido(String vCredPresumido) {
		this.vCredPresumido = vCredPresumido;
	}
}
