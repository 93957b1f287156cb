/*
 * Holds one product line of the DANFE as ready-to-print strings; RGerarDanfe builds one per det
 * element and adds it to the bean's product list that the Jasper report prints. It implements
 * Serializable with a fixed serialVersionUID, and every field is a plain String with a getter and
 * setter.
 */
package br.com.zenmeren.nfe.danfe;

import java.io.Serializable;

/**
 * Item (produto) do DANFE / DANFC-e, com os valores ja formatados para impressao.
 */
public class RDanfeProdutosBean implements Serializable {

	private static final long serialVersionUID = 1L;

	private String codigo;
	private String descricao;
	private String ncm;
	private String cfop;
	private String unidade;
	/**
	 * Receives the raw qCom text, while valorUnitario and valorTotal receive formatarValor output,
	 * so only the two monetary values are reformatted before printing.
	 */
	private String quantidade;
	private String valorUnitario;
	private String valorTotal;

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

	public String getNcm() {
		return ncm;
	}

	public void setNcm(String ncm) {
		this.ncm = ncm;
	}

	public String getCfop() {
		return cfop;
	}

	public void setCfop(String cfop) {
		this.cfop = cfop;
	}

	public String getUnidade() {
		return unidade;
	}

	public void setUnidade(String unidade) {
		this.unidade = unidade;
	}

	public String getQuantidade() {
		return quantidade;
	}

	public void setQuantidade(String quantidade) {
		this.quantidade = quantidade;
	}

	public String getValorUnitario() {
		return valorUnitario;
	}

	public void setValorUnitario(String valorUnitario) {
		this.valorUnitario = valorUnitario;
	}

	public String getValorTotal() {
		return valorTotal;
	}

	public void setValorTotal(String valorTotal) {
		this.valorTotal = valorTotal;
	}
}
