/*
 * Holds the data of one CF-e receipt, sale or cancellation, as flat fields plus lists of items,
 * payments and fiscal observations. PreenchedorDacfe fills it for a sale and PreenchedorDacfeCanc
 * for a cancellation. Both share preencherComum, so emitter, consumer, numbering, totals and notes
 * are filled the same way. Numeric fields set by the fillers are never null, since absent values
 * become 0; other fields a filler does not touch stay null. The lists start empty, and the fillers
 * append to the instances the getters return.
 */
package br.com.zenmeren.cfe.dacfe;

import java.io.Serializable;
import java.util.ArrayList;
import java.util.Date;
import java.util.List;

/**
 * Dados do DACFE (extrato do CF-e SAT, de venda ou de cancelamento), tambem usados pela DANFC-e em texto.
 */
public class RDacfeBean implements Serializable {

	private static final long serialVersionUID = 1L;

	/**
	 * Defaults to true; the cancellation filler sets it to false and the sale filler sets it to
	 * true.
	 */
	private boolean venda = true;
	/**
	 * Digits only. For a cancellation this is the cancelled CF-e's key from chCanc, not the
	 * cancellation's own Id.
	 */
	private String chaveAcesso;
	/**
	 * Set only by the cancellation filler, from the Id; a sale leaves it null.
	 */
	private String chaveAcessoCancelamento;
	/**
	 * The numbering fields keep the XML text as is (nCFe, nserieSAT, numeroCaixa).
	 */
	private String numeroDocumento;
	private String serieSAT;
	private String numeroCaixa;
	/**
	 * Null when dEmi is missing or cannot be parsed; for a cancellation it equals
	 * dataCancelamento.
	 */
	private Date dataEmissao;
	/**
	 * The protocol date when one is given, otherwise the emission or cancellation date.
	 */
	private Date dataProcessamento;
	private Date dataCancelamento;
	private String emitNome;
	/**
	 * Falls back to emitNome when xFant is blank.
	 */
	private String emitFantasia;
	private String emitCnpj;
	private String emitIE;
	private String emitIM;
	private String emitXLgr;
	private String emitNumero;
	/**
	 * Null when blank.
	 */
	private String emitXCpl;
	private String emitXBairro;
	private String emitMunicipio;
	private String emitUf;
	/**
	 * Composed as street, number, district, a line break and municipality; the complement and UF
	 * are not part of it.
	 */
	private String emitEndereco;
	/**
	 * From dest/CNPJ or dest/CPF; it also goes into the QR Code content the fillers build.
	 */
	private String destCpfCnpj;
	private String destNome;
	/**
	 * The delivery address fields are filled only by the sale filler, and entregaComplemento is
	 * null when blank.
	 */
	private String entregaLogradouro;
	private String entregaNumero;
	private String entregaComplemento;
	private String entregaBairro;
	private String entregaMunicipio;
	private String entregaUf;
	/**
	 * ICMSTot/vProd, 0 when absent.
	 */
	private Double valorTotalProd;
	/**
	 * Sum of vDesc and vDescSubtot; set only by the sale filler.
	 */
	private Double valorDesconto;
	/**
	 * Sum of vOutro and vAcresSubtot; set only by the sale filler.
	 */
	private Double valorOutro;
	/**
	 * total/vCFe; also used when the QR Code content is built.
	 */
	private Double valorTotal;
	/**
	 * pgto/vTroco; set only by the sale filler.
	 */
	private Double valorTroco;
	/**
	 * total/vCFeLei12741.
	 */
	private Double valorTributos;
	/**
	 * Null when blank.
	 */
	private String infCpl;
	/**
	 * Full QR Code content with its separators, either passed in already built or assembled by the
	 * filler.
	 */
	private String qrCode;
	/**
	 * Filled only by the cancellation filler, from its custom argument.
	 */
	private String conteudoCustomizado;
	/**
	 * Initialised empty so the fillers can append without a null check.
	 */
	private List<DetProdutoBean> produtos = new ArrayList<DetProdutoBean>();
	private List<PagamentoBean> pagamentos = new ArrayList<PagamentoBean>();
	private List<ObservacaoFiscoBean> observacoes = new ArrayList<ObservacaoFiscoBean>();

	public boolean isVenda() {
		return venda;
	}

	public void setVenda(boolean venda) {
		this.venda = venda;
	}

	public String getChaveAcesso() {
		return chaveAcesso;
	}

	public void setChaveAcesso(String chaveAcesso) {
		this.chaveAcesso = chaveAcesso;
	}

	public String getChaveAcessoCancelamento() {
		return chaveAcessoCancelamento;
	}

	public void setChaveAcessoCancelamento(String chaveAcessoCancelamento) {
		this.chaveAcessoCancelamento = chaveAcessoCancelamento;
	}

	public String getNumeroDocumento() {
		return numeroDocumento;
	}

	public void setNumeroDocumento(String numeroDocumento) {
		this.numeroDocumento = numeroDocumento;
	}

	public String getSerieSAT() {
		return serieSAT;
	}

	public void setSerieSAT(String serieSAT) {
		this.serieSAT = serieSAT;
	}

	public String getNumeroCaixa() {
		return numeroCaixa;
	}

	public void setNumeroCaixa(String numeroCaixa) {
		this.numeroCaixa = numeroCaixa;
	}

	public Date getDataEmissao() {
		return dataEmissao;
	}

	public void setDataEmissao(Date dataEmissao) {
		this.dataEmissao = dataEmissao;
	}

	public Date getDataProcessamento() {
		return dataProcessamento;
	}

	public void setDataProcessamento(Date dataProcessamento) {
		this.dataProcessamento = dataProcessamento;
	}

	public Date getDataCancelamento() {
		return dataCancelamento;
	}

	public void setDataCancelamento(Date dataCancelamento) {
		this.dataCancelamento = dataCancelamento;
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

	public String getEmitIM() {
		return emitIM;
	}

	public void setEmitIM(String emitIM) {
		this.emitIM = emitIM;
	}

	public String getEmitXLgr() {
		return emitXLgr;
	}

	public void setEmitXLgr(String emitXLgr) {
		this.emitXLgr = emitXLgr;
	}

	public String getEmitNumero() {
		return emitNumero;
	}

	public void setEmitNumero(String emitNumero) {
		this.emitNumero = emitNumero;
	}

	public String getEmitXCpl() {
		return emitXCpl;
	}

	public void setEmitXCpl(String emitXCpl) {
		this.emitXCpl = emitXCpl;
	}

	public String getEmitXBairro() {
		return emitXBairro;
	}

	public void setEmitXBairro(String emitXBairro) {
		this.emitXBairro = emitXBairro;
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

	public String getEmitEndereco() {
		return emitEndereco;
	}

	public void setEmitEndereco(String emitEndereco) {
		this.emitEndereco = emitEndereco;
	}

	public String getDestCpfCnpj() {
		return destCpfCnpj;
	}

	public void setDestCpfCnpj(String destCpfCnpj) {
		this.destCpfCnpj = destCpfCnpj;
	}

	public String getDestNome() {
		return destNome;
	}

	public void setDestNome(String destNome) {
		this.destNome = destNome;
	}

	public String getEntregaLogradouro() {
		return entregaLogradouro;
	}

	public void setEntregaLogradouro(String entregaLogradouro) {
		this.entregaLogradouro = entregaLogradouro;
	}

	public String getEntregaNumero() {
		return entregaNumero;
	}

	public void setEntregaNumero(String entregaNumero) {
		this.entregaNumero = entregaNumero;
	}

	public String getEntregaComplemento() {
		return entregaComplemento;
	}

	public void setEntregaComplemento(String entregaComplemento) {
		this.entregaComplemento = entregaComplemento;
	}

	public String getEntregaBairro() {
		return entregaBairro;
	}

	public void setEntregaBairro(String entregaBairro) {
		this.entregaBairro = entregaBairro;
	}

	public String getEntregaMunicipio() {
		return entregaMunicipio;
	}

	public void setEntregaMunicipio(String entregaMunicipio) {
		this.entregaMunicipio = entregaMunicipio;
	}

	public String getEntregaUf() {
		return entregaUf;
	}

	public void setEntregaUf(String entregaUf) {
		this.entregaUf = entregaUf;
	}

	public Double getValorTotalProd() {
		return valorTotalProd;
	}

	public void setValorTotalProd(Double valorTotalProd) {
		this.valorTotalProd = valorTotalProd;
	}

	public Double getValorDesconto() {
		return valorDesconto;
	}

	public void setValorDesconto(Double valorDesconto) {
		this.valorDesconto = valorDesconto;
	}

	public Double getValorOutro() {
		return valorOutro;
	}

	public void setValorOutro(Double valorOutro) {
		this.valorOutro = valorOutro;
	}

	public Double getValorTotal() {
		return valorTotal;
	}

	public void setValorTotal(Double valorTotal) {
		this.valorTotal = valorTotal;
	}

	public Double getValorTroco() {
		return valorTroco;
	}

	public void setValorTroco(Double valorTroco) {
		this.valorTroco = valorTroco;
	}

	public Double getValorTributos() {
		return valorTributos;
	}

	public void setValorTributos(Double valorTributos) {
		this.valorTributos = valorTributos;
	}

	public String getInfCpl() {
		return infCpl;
	}

	public void setInfCpl(String infCpl) {
		this.infCpl = infCpl;
	}

	public String getQrCode() {
		return qrCode;
	}

	public void setQrCode(String qrCode) {
		this.qrCode = qrCode;
	}

	public String getConteudoCustomizado() {
		return conteudoCustomizado;
	}

	public void setConteudoCustomizado(String conteudoCustomizado) {
		this.conteudoCustomizado = conteudoCustomizado;
	}

	/**
	 * Returns the live list, so additions by callers and fillers change this bean.
	 */
	public List<DetProdutoBean> getProdutos() {
		return produtos;
	}

	/**
	 * Replaces the list instance; later appends by a filler go to the list given here.
	 */
	public void setProdutos(List<DetProdutoBean> produtos) {
		this.produtos = produtos;
	}

	public List<PagamentoBean> getPagamentos() {
		return pagamentos;
	}

	public void setPagamentos(List<PagamentoBean> pagamentos) {
		this.pagamentos = pagamentos;
	}

	public List<ObservacaoFiscoBean> getObservacoes() {
		return observacoes;
	}

	public void setObservacoes(List<ObservacaoFiscoBean> observacoes) {
		this.observacoes = observacoes;
	}
}
