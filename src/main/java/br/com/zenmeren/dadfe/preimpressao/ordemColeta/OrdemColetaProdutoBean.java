/*
 * Serializable row for one returned product in a pickup order, holding every column as text.
 */
package br.com.zenmeren.dadfe.preimpressao.ordemColeta;

import java.io.Serializable;

/**
 * Produto da ordem de coleta.
 */
public class OrdemColetaProdutoBean implements Serializable {

	private static final long serialVersionUID = 1L;

	/**
	 * Quantity and value are strings, so nothing here can be summed; any total must be prepared
	 * before it is set on the order.
	 */
	private String codigoProduto;
	private String descricao;
	private String quantidade;
	private String valorTotal;
	private String motivo;
	private String tipoPagamento;
	private String tipoDevolucao;

	public String getCodigoProduto() {
		return codigoProduto;
	}

	public void setCodigoProduto(String codigoProduto) {
		this.codigoProduto = codigoProduto;
	}

	public String getDescricao() {
		return descricao;
	}

	public void setDescricao(String descricao) {
		this.descricao = descricao;
	}

	public String getQuantidade() {
		return quantidade;
	}

	public void setQuantidade(String quantidade) {
		this.quantidade = quantidade;
	}

	public String getValorTotal() {
		return valorTotal;
	}

	public void setValorTotal(String valorTotal) {
		this.valorTotal = valorTotal;
	}

	public String getMotivo() {
		return motivo;
	}

	public void setMotivo(String motivo) {
		this.motivo = motivo;
	}

	public String getTipoPagamento() {
		return tipoPagamento;
	}

	public void setTipoPagamento(String tipoPagamento) {
		this.tipoPagamento = tipoPagamento;
	}

	public String getTipoDevolucao() {
		return tipoDevolucao;
	}

	public void setTipoDevolucao(String tipoDevolucao) {
		this.tipoDevolucao = tipoDevolucao;
	}
}
