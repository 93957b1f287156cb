/*
 * Serializable bean holding what a DANFE or DANFC-e report prints, as already formatted strings,
 * plus lists of item rows and duplicatas. It has no logic: every field is only stored and returned
 * through its getter and setter. It does no formatting, validation or reading of XML.
 */
package br.com.zenmeren.nfe.danfe;

import java.io.Serializable;
import java.util.ArrayList;
import java.util.List;

/**
 * Dados do DANFE / DANFC-e (modelos 55 e 65) lidos do XML da NF-e, com os valores ja formatados para impressao;
 * os itens e as duplicatas vao em listas (o submodelo imprime os itens).
 */
public class RDanfeBean implements Serializable {

	/**
	 * Fixed, so the serialized form's identifier does not change when fields are added or removed.
	 */
	private static final long serialVersionUID = 1L;

	/**
	 * Every string field starts null; there are no defaults, so a report must cope with any value
	 * the caller never set.
	 */
	private String chaveAcesso;
	/**
	 * Held as text, so number and series keep exactly the digits the caller set, leading zeros
	 * included.
	 */
	private String numero;
	private String serie;
	/**
	 * A formatted string, unlike Duplicata's due date, which is a Date; the printed form is
	 * whatever the caller formatted.
	 */
	private String dataEmissao;
	private String naturezaOperacao;
	private String tipoOperacao;
	private String protocolo;
	private String ambiente;
	private String emitNome;
	private String emitFantasia;
	private String emitCnpj;
	private String emitIE;
	private String emitEndereco;
	private String emitMunicipio;
	private String emitUf;
	private String destNome;
	private String destCpfCnpj;
	private String destIE;
	private String destEndereco;
	private String destMunicipio;
	private String destUf;
	/**
	 * Amounts are text, so no arithmetic or rounding happens here, and totals are not checked
	 * against the items.
	 */
	private String valorBC;
	private String valorICMS;
	private String valorProdutos;
	private String valorFrete;
	private String valorDesconto;
	private String valorTotal;
	private String valorTributos;
	private String informacoesComplementares;
	/**
	 * Left null unless the caller sets it; this bean does not read it from any protocol.
	 */
	private String mensagemFisco;
	private String qrCode;
	private String urlChave;
	private String conteudoCustomizado;
	private String protocoloCancelamento;
	private String dadosPix;
	/**
	 * Starts as an empty list, so a new bean gives a non-null list to add items to; setProdutos
	 * can replace it, even with null.
	 */
	private List<RDanfeProdutosBean> produtos = new ArrayList<RDanfeProdutosBean>();
	/**
	 * Same rule as the item list: empty at first, replaced wholesale by setDuplicatas.
	 */
	private List<Duplicata> duplicatas = new ArrayList<Duplicata>();

	public String getChaveAcesso() {
		return chaveAcesso;
	}

	public void setChaveAcesso(String chaveAcesso) {
		this.chaveAcesso = chaveAcesso;
	}

	public String getNumero() {
		return numero;
	}

	public void setNumero(String numero) {
		this.numero = numero;
	}

	public String getSerie() {
		return serie;
	}

	public void setSerie(String serie) {
		this.serie = serie;
	}

	public String getDataEmissao() {
		return dataEmissao;
	}

	public void setDataEmissao(String dataEmissao) {
		this.dataEmissao = dataEmissao;
	}

	public String getNaturezaOperacao() {
		return naturezaOperacao;
	}

	public void setNaturezaOperacao(String naturezaOperacao) {
		this.naturezaOperacao = naturezaOperacao;
	}

	public String getTipoOperacao() {
		return tipoOperacao;
	}

	public void setTipoOperacao(String tipoOperacao) {
		this.tipoOperacao = tipoOperacao;
	}

	public String getProtocolo() {
		return protocolo;
	}

	public void setProtocolo(String protocolo) {
		this.protocolo = protocolo;
	}

	public String getAmbiente() {
		return ambiente;
	}

	public void setAmbiente(String ambiente) {
		this.ambiente = ambiente;
	}

	public String getEmitNome() {
		return emitNome;
	}

	public void setEmitNome(String emitNome) {
		this.emitNome = emitNome;
	}

	public String getEmitFantasia() {
		return emitFantasia;
	}

	public void setEmitFantasia(String emitFantasia) {
		this.emitFantasia = emitFantasia;
	}

	public String getEmitCnpj() {
		return emitCnpj;
	}

	public void setEmitCnpj(String emitCnpj) {
		this.emitCnpj = emitCnpj;
	}

	public String getEmitIE() {
		return emitIE;
	}

	public void setEmitIE(String emitIE) {
		this.emitIE = emitIE;
	}

	public String getEmitEndereco() {
		return emitEndereco;
	}

	public void setEmitEndereco(String emitEndereco) {
		this.emitEndereco = emitEndereco;
	}

	public String getEmitMunicipio() {
		return emitMunicipio;
	}

	public void setEmitMunicipio(String emitMunicipio) {
		this.emitMunicipio = emitMunicipio;
	}

	public String getEmitUf() {
		return emitUf;
	}

	public void setEmitUf(String emitUf) {
		this.emitUf = emitUf;
	}

	public String getDestNome() {
		return destNome;
	}

	public void setDestNome(String destNome) {
		this.destNome = destNome;
	}

	public String getDestCpfCnpj() {
		return destCpfCnpj;
	}

	public void setDestCpfCnpj(String destCpfCnpj) {
		this.destCpfCnpj = destCpfCnpj;
	}

	public String getDestIE() {
		return destIE;
	}

	public void setDestIE(String destIE) {
		this.destIE = destIE;
	}

	public String getDestEndereco() {
		return destEndereco;
	}

	public void setDestEndereco(String destEndereco) {
		this.destEndereco = destEndereco;
	}

	public String getDestMunicipio() {
		return destMunicipio;
	}

	public void setDestMunicipio(String destMunicipio) {
		this.destMunicipio = destMunicipio;
	}

	public String getDestUf() {
		return destUf;
	}

	public void setDestUf(String destUf) {
		this.destUf = destUf;
	}

	public String getValorBC() {
		return valorBC;
	}

	public void setValorBC(String valorBC) {
		this.valorBC = valorBC;
	}

	public String getValorICMS() {
		return valorICMS;
	}

	public void setValorICMS(String valorICMS) {
		this.valorICMS = valorICMS;
	}

	public String getValorProdutos() {
		return valorProdutos;
	}

	public void setValorProdutos(String valorProdutos) {
		this.valorProdutos = valorProdutos;
	}

	public String getValorFrete() {
		return valorFrete;
	}

	public void setValorFrete(String valorFrete) {
		this.valorFrete = valorFrete;
	}

	public String getValorDesconto() {
		return valorDesconto;
	}

	public void setValorDesconto(String valorDesconto) {
		this.valorDesconto = valorDesconto;
	}

	public String getValorTotal() {
		return valorTotal;
	}

	public void setValorTotal(String valorTotal) {
		this.valorTotal = valorTotal;
	}

	public String getValorTributos() {
		return valorTributos;
	}

	public void setValorTributos(String valorTributos) {
		this.valorTributos = valorTributos;
	}

	public String getInformacoesComplementares() {
		return informacoesComplementares;
	}

	public void setInformacoesComplementares(String informacoesComplementares) {
		this.informacoesComplementares = informacoesComplementares;
	}

	public String getMensagemFisco() {
		return mensagemFisco;
	}

	public void setMensagemFisco(String mensagemFisco) {
		this.mensagemFisco = mensagemFisco;
	}

	public String getQrCode() {
		return qrCode;
	}

	public void setQrCode(String qrCode) {
		this.qrCode = qrCode;
	}

	public String getUrlChave() {
		return urlChave;
	}

	public void setUrlChave(String urlChave) {
		this.urlChave = urlChave;
	}

	public String getConteudoCustomizado() {
		return conteudoCustomizado;
	}

	public void setConteudoCustomizado(String conteudoCustomizado) {
		this.conteudoCustomizado = conteudoCustomizado;
	}

	public String getProtocoloCancelamento() {
		return protocoloCancelamento;
	}

	public void setProtocoloCancelamento(String protocoloCancelamento) {
		this.protocoloCancelamento = protocoloCancelamento;
	}

	public String getDadosPix() {
		return dadosPix;
	}

	public void setDadosPix(String dadosPix) {
		this.dadosPix = dadosPix;
	}

	public List<RDanfeProdutosBean> getProdutos() {
		// Returns the live list, so callers can add rows straight into the bean.
		return produtos;
	}

	public void setProdutos(List<RDanfeProdutosBean> produtos) {
		// Keeps the given list itself, not a copy; later changes to it show in the bean.
		this.produtos = produtos;
	}

	public List<Duplicata> getDuplicatas() {
		// Returns the live list, like getProdutos.
		return duplicatas;
	}

	public void setDuplicatas(List<Duplicata> duplicatas) {
		// Keeps the given list itself, like setProdutos.
		this.duplicatas = duplicatas;
	}
}
