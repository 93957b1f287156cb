/*
 * Serializable carrier data for the pickup summary, with every value held as text.
 */
package br.com.zenmeren.dadfe.preimpressao.resumo;

import java.io.Serializable;

/**
 * Transportadora do resumo da coleta.
 */
public class TransportadoraColetaBean implements Serializable {

	private static final long serialVersionUID = 1L;

	/**
	 * Date and time are separate strings, so any format or time zone is whatever the caller
	 * supplies.
	 */
	private String data;
	private String hora;
	private String nome;
	private String cnpj;
	private String rota;
	private String roteiro;

	public String getData() {
		return data;
	}

	public void setData(String data) {
		this.data = data;
	}

	public String getHora() {
		return hora;
	}

	public void setHora(String hora) {
		this.hora = hora;
	}

	public String getNome() {
		return nome;
	}

	public void setNome(String nome) {
		this.nome = nome;
	}

	public String getCnpj() {
		return cnpj;
	}

	public void setCnpj(String cnpj) {
		this.cnpj = cnpj;
	}

	public String getRota() {
		return rota;
	}

	public void setRota(String rota) {
		this.rota = rota;
	}

	public String getRoteiro() {
		return roteiro;
	}

	public void setRoteiro(String roteiro) {
		this.roteiro = roteiro;
	}
}
