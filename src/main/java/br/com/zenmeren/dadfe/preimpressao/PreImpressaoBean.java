/*
 * Plain serializable holder for one pre-print job: header texts plus four kinds of content. Those
 * are shipment lines, pickup orders, sales and an optional pickup summary. Each part is a separate
 * bean type reached through a getter; this class does no formatting or checking. The three lists
 * start empty and the summary starts null, so a caller fills the lists through their getters and
 * must set the summary explicitly.
 */
package br.com.zenmeren.dadfe.preimpressao;

import br.com.zenmeren.dadfe.preimpressao.ordemColeta.OrdemColetaBean;
import br.com.zenmeren.dadfe.preimpressao.resumo.ResumoColetaBean;
import br.com.zenmeren.dadfe.preimpressao.venda.VendaBean;
import java.io.Serializable;
import java.util.ArrayList;
import java.util.List;

/**
 * Conteudo da pre-impressao (acompanhamento de entrega, ordens de coleta, vendas e resumo da coleta), levado em JSON
 * do TXT de impressao ao gerador dos relatorios.
 */
public class PreImpressaoBean implements Serializable {

	private static final long serialVersionUID = 1L;

	/**
	 * Every scalar here is kept as text exactly as received, including numbers and the reprint
	 * date, so no parsing or formatting happens in this bean.
	 */
	private String titulo;
	private String cabecalho;
	private String codigoBarras;
	private String observacao;
	private String endereco;
	private String numeroTransporte;
	private String numeroSequencial;
	private String veiculo;
	private String motorista;
	private String razaoSocialTransportador;
	private String documentoTransportador;
	private String itinerario;
	private String cliente;
	private String empresa;
	private String roteiro;
	private String dataReImpressao;
	/**
	 * The lists start as empty ArrayLists, so a fresh bean never returns null from these getters.
	 * Callers can add rows directly to the returned list.
	 */
	private List<RemessaBean> remessas = new ArrayList<RemessaBean>();
	private List<OrdemColetaBean> ordensColeta = new ArrayList<OrdemColetaBean>();
	private List<VendaBean> vendas = new ArrayList<VendaBean>();
	/**
	 * Unlike the lists, the summary starts null and stays null until setResumo is called; readers
	 * must check for it.
	 */
	private ResumoColetaBean resumo;

	public String getTitulo() {
		return titulo;
	}

	public void setTitulo(String titulo) {
		this.titulo = titulo;
	}

	public String getCabecalho() {
		return cabecalho;
	}

	public void setCabecalho(String cabecalho) {
		this.cabecalho = cabecalho;
	}

	public String getCodigoBarras() {
		return codigoBarras;
	}

	public void setCodigoBarras(String codigoBarras) {
		this.codigoBarras = codigoBarras;
	}

	public String getObservacao() {
		return observacao;
	}

	public void setObservacao(String observacao) {
		this.observacao = observacao;
	}

	public String getEndereco() {
		return endereco;
	}

	public void setEndereco(String endereco) {
		this.endereco = endereco;
	}

	public String getNumeroTransporte() {
		return numeroTransporte;
	}

	public void setNumeroTransporte(String numeroTransporte) {
		this.numeroTransporte = numeroTransporte;
	}

	public String getNumeroSequencial() {
		return numeroSequencial;
	}

	public void setNumeroSequencial(String numeroSequencial) {
		this.numeroSequencial = numeroSequencial;
	}

	public String getVeiculo() {
		return veiculo;
	}

	public void setVeiculo(String veiculo) {
		this.veiculo = veiculo;
	}

	public String getMotorista() {
		return motorista;
	}

	public void setMotorista(String motorista) {
		this.motorista = motorista;
	}

	public String getRazaoSocialTransportador() {
		return razaoSocialTransportador;
	}

	public void setRazaoSocialTransportador(String razaoSocialTransportador) {
		this.razaoSocialTransportador = razaoSocialTransportador;
	}

	public String getDocumentoTransportador() {
		return documentoTransportador;
	}

	public void setDocumentoTransportador(String documentoTransportador) {
		this.documentoTransportador = documentoTransportador;
	}

	public String getItinerario() {
		return itinerario;
	}

	public void setItinerario(String itinerario) {
		this.itinerario = itinerario;
	}

	public String getCliente() {
		return cliente;
	}

	public void setCliente(String cliente) {
		this.cliente = cliente;
	}

	public String getEmpresa() {
		return empresa;
	}

	public void setEmpresa(String empresa) {
		this.empresa = empresa;
	}

	public String getRoteiro() {
		return roteiro;
	}

	public void setRoteiro(String roteiro) {
		this.roteiro = roteiro;
	}

	public String getDataReImpressao() {
		return dataReImpressao;
	}

	public void setDataReImpressao(String dataReImpressao) {
		this.dataReImpressao = dataReImpressao;
	}

	/**
	 * Returns the live list, not a copy, so changes made by the caller are changes to this bean.
	 */
	public List<RemessaBean> getRemessas() {
		return remessas;
	}

	/**
	 * Stores the given reference as is; passing null removes the empty-list default.
	 */
	public void setRemessas(List<RemessaBean> remessas) {
		this.remessas = remessas;
	}

	public List<OrdemColetaBean> getOrdensColeta() {
		return ordensColeta;
	}

	public void setOrdensColeta(List<OrdemColetaBean> ordensColeta) {
		this.ordensColeta = ordensColeta;
	}

	public List<VendaBean> getVendas() {
		return vendas;
	}

	public void setVendas(List<VendaBean> vendas) {
		this.vendas = vendas;
	}

	public ResumoColetaBean getResumo() {
		return resumo;
	}

	public void setResumo(ResumoColetaBean resumo) {
		this.resumo = resumo;
	}
}
