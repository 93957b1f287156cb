/*
 * Holds one line item as PreenchedorDacfe reads it from a det element: codigo, descricao and
 * unidade as text from cProd, xProd and uCom, and quantidade, valor and total parsed from qCom,
 * vUnCom and vProd.
 */
package br.com.zenmeren.cfe.dacfe;

import java.io.Serializable;

/**
 * Item do DACFE (e da DANFC-e em texto): codigo, descricao, quantidade, unidade, valor unitario e total.
 */
public class DetProdutoBean implements Serializable {

	private static final long serialVersionUID = 1L;

	private String codigo;
	private String descricao;
	private Double quantidade;
	private String unidade;
	private Double valor;
	/**
	 * Taken from vProd, not computed from quantidade times valor; 0 when absent.
	 */
	private Double total;

	public String getCodigo() {
		return codigo;
	}

	public void setCodigo(String codigo) {
		this.codigo = codigo;
	}

	public String getDescricao() {
		return descricao;
	}

	public void setDescricao(String descricao) {
		this.descricao = descricao;
	}

	public Double getQuantidade() {
		return quantidade;
	}

	public void setQuantidade(Double quantidade) {
		this.quantidade = quantidade;
	}

	public String getUnidade() {
		return unidade;
	}

	public void setUnidade(String unidade) {
		this.unidade = unidade;
	}

	public Double getValor() {
		return valor;
	}

	public void setValor(Double valor) {
		this.valor = valor;
	}

	public Double getTotal() {
		return total;
	}

	public void setTotal(Double total) {
		this.total = total;
	}
}
