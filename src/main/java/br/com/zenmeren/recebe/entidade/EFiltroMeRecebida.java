/*
 * Mutable bean that carries search criteria: an EMeRecebida example object, emission, receipt and
 * entry date ranges, document-number and value ranges, event and delivery sub-filters, two status
 * lists, recipient and carrier EFilial lists, an audit flag and the logged-in user. Four
 * constructors form a chain. Each shorter one passes null for the parameters it lacks to the next,
 * ending in the sixteen-argument constructor, which stores every value through the setters. The
 * recipient and carrier lists and mdeAudit are set by no constructor and stay null until their
 * setters are called. Nothing here validates values or checks that a start precedes its end.
 */
package br.com.zenmeren.recebe.entidade;

import br.com.zenmeren.dfeholder.enums.STATUS_ARQUIVO;
import br.com.zenmeren.dfeholder.enums.STATUS_DOCUMENTO;
import br.com.zenmeren.me.entidade.EFiltroEntrega;
import br.com.zenmeren.me.entidade.EFiltroEvento;
import br.com.zenmeren.nfe.entidade.EFilial;
import br.com.zenmeren.nfe.entidade.EUsuario;

import java.util.Date;
import java.util.List;

public class EFiltroMeRecebida {

	/**
	 * Stored as given; the filter keeps the caller's instance rather than a copy.
	 */
	private EMeRecebida beanFiltro;
	private Date dataInicialEmissao;
	private Date dataFinalEmissao;
	private Date dataInicialRecebimento;
	private Date dataFinalRecebimento;
	private Date dataInicialEntrada;
	private Date dataFinalEntrada;
	/**
	 * The user is held by reference like every other field, and no constructor checks it for null.
	 */
	private EUsuario usuarioLogado;
	private Long numDocFiscalIni;
	private Long numDocFiscalFim;
	private EFiltroEvento filtroEvento;
	private EFiltroEntrega filtroEntrega;
	private Double valorInicial;
	private Double valorFinal;
	/**
	 * Both status lists are null when built through any of the three shorter constructors.
	 */
	private List<STATUS_ARQUIVO> listaStatus;
	private List<STATUS_DOCUMENTO> listaStatusDocumento;
	/**
	 * Only setListaDestinatarios and setListaTransportadores fill these lists.
	 */
	private List<EFilial> listaDestinatarios;
	private List<EFilial> listaTransportadores;
	/**
	 * As a boxed Boolean this can be true, false or null, and it stays null unless setMdeAudit is
	 * called.
	 */
	private Boolean mdeAudit;

	/**
	 * Positional trap: here the entry date range directly follows the emission range, while in the
	 * longer constructors the receipt range sits between them. This form nulls the receipt and
	 * document-number ranges, the event and delivery filters, and everything after them.
	 */
	public EFiltroMeRecebida(EMeRecebida meRecebida, Date dataInicialEmissao, Date dataFinalEmissao,
			Date dataInicialEntrada, Date dataFinalEntrada, EUsuario usuarioLogado) {
		this(meRecebida, dataInicialEmissao, dataFinalEmissao,
				null, null, dataInicialEntrada, dataFinalEntrada,
				usuarioLogado, null, null);
	}

	/**
	 * Adds the receipt date range and the document-number range. The event and delivery filters,
	 * value range and status lists become null.
	 */
	public EFiltroMeRecebida(EMeRecebida meRecebida, Date dataInicialEmissao, Date dataFinalEmissao,
			Date dataInicialRecebimento, Date dataFinalRecebimento,
			Date dataInicialEntrada, Date dataFinalEntrada,
			EUsuario usuarioLogado, Long numDocFiscalIni, Long numDocFiscalFim) {
		this(meRecebida, dataInicialEmissao, dataFinalEmissao,
				dataInicialRecebimento, dataFinalRecebimento,
				dataInicialEntrada, dataFinalEntrada,
				usuarioLogado, numDocFiscalIni, numDocFiscalFim, null, null);
	}

	/**
	 * Adds the event and delivery sub-filters; the value range and both status lists become null.
	 */
	public EFiltroMeRecebida(EMeRecebida meRecebida, Date dataInicialEmissao, Date dataFinalEmissao,
			Date dataInicialRecebimento, Date dataFinalRecebimento,
			Date dataInicialEntrada, Date dataFinalEntrada,
			EUsuario usuarioLogado, Long numDocFiscalIni, Long numDocFiscalFim,
			EFiltroEvento filtroEvento, EFiltroEntrega filtroEntrega) {
		this(meRecebida, dataInicialEmissao, dataFinalEmissao,
				dataInicialRecebimento, dataFinalRecebimento,
				dataInicialEntrada, dataFinalEntrada,
				usuarioLogado, numDocFiscalIni, numDocFiscalFim,
				filtroEvento, filtroEntrega,
				null, null, null, null);
	}

	/**
	 * Every argument goes through its setter, so any logic later added to a setter also runs
	 * during construction. Lists and objects are kept by reference, so later changes the caller
	 * makes to a passed list are visible through this filter.
	 */
	public EFiltroMeRecebida(EMeRecebida beanFiltro, Date dataInicialEmissao, Date dataFinalEmissao,
			Date dataInicialRecebimento, Date dataFinalRecebimento,
			Date dataInicialEntrada, Date dataFinalEntrada,
			EUsuario usuarioLogado, Long numDocFiscalIni, Long numDocFiscalFim,
			EFiltroEvento filtroEvento, EFiltroEntrega filtroEntrega, Double valorInicial, Double valorFinal,
			List<STATUS_ARQUIVO> listaStatus, List<STATUS_DOCUMENTO> listaStatusDocumento) {
		this.setBeanFiltro(beanFiltro);
		this.setDataInicialEmissao(dataInicialEmissao);
		this.setDataFinalEmissao(dataFinalEmissao);
		this.setDataInicialRecebimento(dataInicialRecebimento);
		this.setDataFinalRecebimento(dataFinalRecebimento);
		this.setDataInicialEntrada(dataInicialEntrada);
		this.setDataFinalEntrada(dataFinalEntrada);
		this.setUsuarioLogado(usuarioLogado);
		this.setNumDocFiscalIni(numDocFiscalIni);
		this.setNumDocFiscalFim(numDocFiscalFim);
		this.setFiltroEvento(filtroEvento);
		this.setFiltroEntrega(filtroEntrega);
		this.setValorInicial(valorInicial);
		this.setValorFinal(valorFinal);
		this.setListaStatus(listaStatus);
		this.setListaStatusDocumento(listaStatusDocumento);
	}

	public EMeRecebida getBeanFiltro() {
		return beanFiltro;
	}
	public void setBeanFiltro(EMeRecebida beanFiltro) {
		this.beanFiltro = beanFiltro;
	}
	public Date getDataInicialEmissao() {
		return dataInicialEmissao;
	}
	public void setDataInicialEmissao(Date dataInicialEmissao) {
		this.dataInicialEmissao = dataInicialEmissao;
	}
	public Date getDataFinalEmissao() {
		return dataFinalEmissao;
	}
	public void setDataFinalEmissao(Date dataFinalEmissao) {
		this.dataFinalEmissao = dataFinalEmissao;
	}
	public Date getDataInicialRecebimento() {
		return dataInicialRecebimento;
	}
	public void setDataInicialRecebimento(Date dataInicialRecebimento) {
		this.dataInicialRecebimento = dataInicialRecebimento;
	}
	public Date getDataFinalRecebimento() {
		return dataFinalRecebimento;
	}
	public void setDataFinalRecebimento(Date dataFinalRecebimento) {
		this.dataFinalRecebimento = dataFinalRecebimento;
	}
	public Date getDataInicialEntrada() {
		return dataInicialEntrada;
	}
	public void setDataInicialEntrada(Date dataInicialEntrada) {
		this.dataInicialEntrada = dataInicialEntrada;
	}
	public Date getDataFinalEntrada() {
		return dataFinalEntrada;
	}
	public void setDataFinalEntrada(Date dataFinalEntrada) {
		this.dataFinalEntrada = dataFinalEntrada;
	}
	public EUsuario getUsuarioLogado() {
		return usuarioLogado;
	}
	public void setUsuarioLogado(EUsuario usuarioLogado) {
		this.usuarioLogado = usuarioLogado;
	}
	/**
	 * The Ini and Fim document numbers are boxed Longs; either may be null, and their order is not
	 * enforced.
	 */
	public Long getNumDocFiscalIni() {
		return numDocFiscalIni;
	}
	public void setNumDocFiscalIni(Long numDocFiscalIni) {
		this.numDocFiscalIni = numDocFiscalIni;
	}
	public Long getNumDocFiscalFim() {
		return numDocFiscalFim;
	}
	public void setNumDocFiscalFim(Long numDocFiscalFim) {
		this.numDocFiscalFim = numDocFiscalFim;
	}
	public EFiltroEvento getFiltroEvento() {
		return filtroEvento;
	}
	public void setFiltroEvento(EFiltroEvento filtroEvento) {
		this.filtroEvento = filtroEvento;
	}
	public EFiltroEntrega getFiltroEntrega() {
		return filtroEntrega;
	}
	public void setFiltroEntrega(EFiltroEntrega filtroEntrega) {
		this.filtroEntrega = filtroEntrega;
	}
	/**
	 * The value bounds are boxed Doubles and are null unless supplied by the longest constructor
	 * or a setter.
	 */
	public Double getValorInicial() {
		return valorInicial;
	}
	public void setValorInicial(Double valorInicial) {
		this.valorInicial = valorInicial;
	}
	public Double getValorFinal() {
		return valorFinal;
	}
	public void setValorFinal(Double valorFinal) {
		this.valorFinal = valorFinal;
	}
	public List<STATUS_ARQUIVO> getListaStatus() {
		return listaStatus;
	}
	/**
	 * Assigns the caller's list itself, with no defensive copy, and the list setters below do the
	 * same.
	 */
	public void setListaStatus(List<STATUS_ARQUIVO> listaStatus) {
		this.listaStatus = listaStatus;
	}
	public List<STATUS_DOCUMENTO> getListaStatusDocumento() {
		return listaStatusDocumento;
	}
	public void setListaStatusDocumento(List<STATUS_DOCUMENTO> listaStatusDocumento) {
		this.listaStatusDocumento = listaStatusDocumento;
	}
	public List<EFilial> getListaDestinatarios() {
		return listaDestinatarios;
	}
	public void setListaDestinatarios(List<EFilial> listaDestinatarios) {
		this.listaDestinatarios = listaDestinatarios;
	}
	public List<EFilial> getListaTransportadores() {
		return listaTransportadores;
	}
	public void setListaTransportadores(List<EFilial> listaTransportadores) {
		this.listaTransportadores = listaTransportadores;
	}
	public Boolean getMdeAudit() {
		return mdeAudit;
	}
	public void setMdeAudit(Boolean mdeAudit) {
		this.mdeAudit = mdeAudit;
	}
}
