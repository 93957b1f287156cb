/*
 * Serializable holder for one product line of a sale, with plain get/set pairs and no logic: every
 * value, including the quantities and the validity date, is kept as text exactly as set, with no
 * parsing, formatting or checks, and null is accepted and returned unchanged.
 */
package br.com.zenmeren.dadfe.preimpressao.venda;

import java.io.Serializable;

/**
 * Produto da venda.
 */
public class VendaProdutoBean implements Serializable {

	/**
	 * Fixed at 1, so the stream version does not change when the class is recompiled; it has to be
	 * raised by hand when the serialized form stops being compatible.
	 */
	private static final long serialVersionUID = 1L;

	private String quantidadeVolume;
	private String codigoMaterial;
	private String centroDistribuicao;
	private String descricaoMaterial;
	private String quantidadeRemessa;
	private String lote;
	private String dataValidade;

	public String getQuantidadeVolume() {
		return quantidadeVolume;
	}

	public void setQuantidadeVolume(String quantidadeVolume) {
		this.quantidadeVolume = quantidadeVolume;
	}

	public String getCodigoMaterial() {
		return codigoMaterial;
	}

	public void setCodigoMaterial(String codigoMaterial) {
		this.codigoMaterial = codigoMaterial;
	}

	public String getCentroDistribuicao() {
		return centroDistribuicao;
	}

	public void setCentroDistribuicao(String centroDistribuicao) {
		this.centroDistribuicao = centroDistribuicao;
	}

	public String getDescricaoMaterial() {
		return descricaoMaterial;
	}

	public void setDescricaoMaterial(String descricaoMaterial) {
		this.descricaoMaterial = descricaoMaterial;
	}

	public String getQuantidadeRemessa() {
		return quantidadeRemessa;
	}

	public void setQuantidadeRemessa(String quantidadeRemessa) {
		this.quantidadeRemessa = quantidadeRemessa;
	}

	public String getLote() {
		return lote;
	}

	public void setLote(String lote) {
		this.lote = lote;
	}

	public String getDataValidade() {
		return dataValidade;
	}

	public void setDataValidade(String dataValidade) {
		this.dataValidade = dataValidade;
	}
}
