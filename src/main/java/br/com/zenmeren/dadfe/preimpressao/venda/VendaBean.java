/*
 * Serializable order for the sales section: order number, company name, note number and product
 * rows.
 */
package br.com.zenmeren.dadfe.preimpressao.venda;

import java.io.Serializable;
import java.util.ArrayList;
import java.util.List;

/**
 * Venda (pedido) da pre-impressao, com os produtos.
 */
public class VendaBean implements Serializable {

	private static final long serialVersionUID = 1L;

	/**
	 * The order and note numbers are text, so leading zeros survive and no numeric check is made.
	 */
	private String numeroPedido;
	private String razaoSocial;
	private String numeroNota;
	/**
	 * Starts as an empty list; callers append product rows through the live list the getter
	 * returns, and setProdutos replaces the reference as given.
	 */
	private List<VendaProdutoBean> produtos = new ArrayList<VendaProdutoBean>();

	public String getNumeroPedido() {
		return numeroPedido;
	}

	public void setNumeroPedido(String numeroPedido) {
		this.numeroPedido = numeroPedido;
	}

	public String getRazaoSocial() {
		return razaoSocial;
	}

	public void setRazaoSocial(String razaoSocial) {
		this.razaoSocial = razaoSocial;
	}

	public String getNumeroNota() {
		return numeroNota;
	}

	public void setNumeroNota(String numeroNota) {
		this.numeroNota = numeroNota;
	}

	public List<VendaProdutoBean> getProdutos() {
		return produtos;
	}

	public void setProdutos(List<VendaProdutoBean> produtos) {
		this.produtos = produtos;
	}
}
