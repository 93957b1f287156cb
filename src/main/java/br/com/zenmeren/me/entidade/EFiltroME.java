/*
 * Deprecated holder of search criteria for electronic messages, with no persistence mapping. It
 * covers environment, emission types, document number and date ranges, series, selected statuses,
 * user, branch CNPJ, model, recipient identifiers, access key and rejection reason. Callers fill
 * it through setters and read it back through getters. Nothing is validated, converted or
 * defaulted, so every field stays null until it is set.
 */
package br.com.zenmeren.me.entidade;

import br.com.zenmeren.dfeholder.enums.MODELO_ME;
import br.com.zenmeren.dfeholder.enums.TIPO_AMBIENTE;
import br.com.zenmeren.dfeholder.enums.TIPO_EMISSAO;
import br.com.zenmeren.nfe.entidade.EUsuario;

import java.util.Date;
import java.util.List;

@Deprecated
public class EFiltroME
{

	private TIPO_AMBIENTE		ambiente;
	/**
	 * The array is stored and returned by reference, so later changes to the caller's array are
	 * seen here.
	 */
	private TIPO_EMISSAO[]		tpEmissao;
	/**
	 * The start and end of the number range are separate fields, and nothing checks their order or
	 * that both are set.
	 */
	private Integer				numeroDocFiscal;
	private Integer				numeroDocFiscalFinal;
	private Integer				serie;
	/**
	 * Dates are kept as the caller's mutable Date objects, not copies.
	 */
	private Date				dataInicial;
	private Date				dataFinal;
	/**
	 * Statuses are plain strings here, whereas EFiltroMensagemEletronica uses typed status lists.
	 */
	private List<String>		statusListSelecionados;
	private EUsuario 			usuario;
	/**
	 * Tax identifiers in this class are raw strings with no formatting or digit checks, unlike the
	 * UCpfCnpj fields of EFiltroMensagemEletronica.
	 */
	private String				cnpjFilial;
	private MODELO_ME			modelo;
	private String				cnpjDest;
	private String				cpfDest;
	private String				razaoSocialDest;
	private String 				chaveAcesso;
	private String 				motivoRejeicao;

	public TIPO_AMBIENTE getAmbiente()
	{
		return ambiente;
	}

	public TIPO_EMISSAO[] getTpEmissao()
	{
		return tpEmissao;
	}

	public Integer getNumeroDocFiscal()
	{
		return numeroDocFiscal;
	}

	public Integer getNumeroDocFiscalFinal()
	{
		return numeroDocFiscalFinal;
	}

	public Integer getSerie()
	{
		return serie;
	}

	public Date getDataInicial()
	{
		return dataInicial;
	}

	public Date getDataFinal()
	{
		return dataFinal;
	}

	public List<String> getStatusListSelecionados()
	{
		return statusListSelecionados;
	}

	public void setAmbiente(TIPO_AMBIENTE ambiente)
	{
		this.ambiente = ambiente;
	}

	public void setTpEmissao(TIPO_EMISSAO[] tpEmissao)
	{
		this.tpEmissao = tpEmissao;
	}

	public void setNumeroDocFiscal(Integer numeroDocFiscal)
	{
		this.numeroDocFiscal = numeroDocFiscal;
	}

	public void setNumeroDocFiscalFinal(Integer numeroDocFiscalFinal)
	{
		this.numeroDocFiscalFinal = numeroDocFiscalFinal;
	}

	public void setSerie(Integer serie)
	{
		this.serie = serie;
	}

	public void setDataInicial(Date dataInicial)
	{
		this.dataInicial = dataInicial;
	}

	public void setDataFinal(Date dataFinal)
	{
		this.dataFinal = dataFinal;
	}

	public void setStatusListSelecionados(List<String> statusListSelecionados)
	{
		this.statusListSelecionados = statusListSelecionados;
	}

	public EUsuario getUsuario() {
		return usuario;
	}

	public String getCnpjFilial() {
		return cnpjFilial;
	}

	public void setUsuario(EUsuario usuario) {
		this.usuario = usuario;
	}

	public void setCnpjFilial(String cnpjFilial) {
		this.cnpjFilial = cnpjFilial;
	}

	public MODELO_ME getModelo() {
		return modelo;
	}

	public void setModelo(MODELO_ME modelo) {
		this.modelo = modelo;
	}

	public String getCnpjDest() {
		return cnpjDest;
	}

	public void setCnpjDest(String cnpjDest) {
		this.cnpjDest = cnpjDest;
	}

	public String getCpfDest() {
		return cpfDest;
	}

	public void setCpfDest(String cpfDest) {
		this.cpfDest = cpfDest;
	}

	public String getRazaoSocialDest() {
		return razaoSocialDest;
	}

	public void setRazaoSocialDest(String razaoSocialDest) {
		this.razaoSocialDest = razaoSocialDest;
	}

	public String getChaveAcesso() {
		return chaveAcesso;
	}

	public void setChaveAcesso(String chaveAcesso) {
		this.chaveAcesso = chaveAcesso;
	}

	public String getMotivoRejeicao() {
		return motivoRejeicao;
	}

	/**
	 * The parameter is named xMotivo but fills motivoRejeicao.
	 */
	public void setMotivoRejeicao(String xMotivo) {
		this.motivoRejeicao = xMotivo;
	}

}
