/*
 * Serializable row for one shipment in the delivery tracking section, built either empty through
 * setters or in one go through the full constructor.
 */
package br.com.zenmeren.dadfe.preimpressao;

import java.io.Serializable;

/**
 * Remessa do acompanhamento de entrega (pre-impressao): identificador, itens, volumes, NF-e, pedido, agrupamento e observacao.
 */
public class RemessaBean implements Serializable {

	private static final long serialVersionUID = 1L;

	/**
	 * Counts and the NF-e number are boxed types, so a missing value stays null instead of
	 * becoming zero.
	 */
	private String idRemessa;
	private Integer itens;
	private Integer volume;
	private Long numeroNfe;
	private String pedido;
	private String agrupamento;
	private String observacao;

	/**
	 * A no-argument constructor is needed by tools that create the bean first and fill it through
	 * setters.
	 */
	public RemessaBean() {
	}

	/**
	 * Arguments are positional. itens and volume are both Integer, so swapping them still compiles
	 * and silently exchanges the two columns.
	 */
	public RemessaBean(String idRemessa, Integer itens, Integer volume, Long numeroNfe, String pedido, String agrupamento, String observacao) {
		this.idRemessa = idRemessa;
		this.itens = itens;
		this.volume = volume;
		this.numeroNfe = numeroNfe;
		this.pedido = pedido;
		this.agrupamento = agrupamento;
		this.observacao = observacao;
	}

	public String getIdRemessa() {
		return idRemessa;
	}

	public void setIdRemessa(String idRemessa) {
		this.idRemessa = idRemessa;
	}

	public Integer getItens() {
		return itens;
	}

	public void setItens(Integer itens) {
		this.itens = itens;
	}

	public Integer getVolume() {
		return volume;
	}

	public void setVolume(Integer volume) {
		this.volume = volume;
	}

	public Long getNumeroNfe() {
		return numeroNfe;
	}

	public void setNumeroNfe(Long numeroNfe) {
		this.numeroNfe = numeroNfe;
	}

	public String getPedido() {
		return pedido;
	}

	public void setPedido(String pedido) {
		this.pedido = pedido;
	}

	public String getAgrupamento() {
		return agrupamento;
	}

	public void setAgrupamento(String agrupamento) {
		this.agrupamento = agrupamento;
	}

	public String getObservacao() {
		return observacao;
	}

	public void setObservacao(String observacao) {
		this.observacao = observacao;
	}
}
