/*
 * Mutable criteria object for searching electronic messages, with no persistence mapping and no
 * logic beyond plain getters and setters. It groups issuer and recipient states, model,
 * environment and series. It also holds ranges of dates, document numbers, load codes and values,
 * plus a nested event filter. Lists cover event types, access keys, issuer CNPJs and several kinds
 * of status. Further fields hold the logged-in user, free-text criteria, and a CPF and CNPJ for
 * each party. The class gives no meaning to null versus empty lists; it stores whatever it is
 * given.
 */
package br.com.zenmeren.me.entidade;

import br.com.zenmeren.dfeholder.enums.MODELO_ME;
import br.com.zenmeren.dfeholder.enums.TIPO_AMBIENTE;
import br.com.zenmeren.dfeholder.enums.TIPO_EMISSAO;
import br.com.zenmeren.dfeholder.enums.TIPO_EVENTO_DFE;
import br.com.zenmeren.dfeholder.util.ChaveAcesso;
import br.com.zenmeren.nfe.entidade.EUsuario;
import br.com.zenmeren.util.UCpfCnpj;
import br.com.zenmeren.util.UF;

import java.util.Date;
import java.util.List;

public class EFiltroMensagemEletronica
{
	/**
	 * Issuer and recipient states are separate UF values, so each side can be set alone.
	 */
	private UF								ufEmitente;
	private UF								ufDestinatario;
	private MODELO_ME						modelo;
	/**
	 * Recipient CNPJ and CPF are separate UCpfCnpj fields, so a caller may set either, both or
	 * neither. Nothing here makes them exclusive.
	 */
	private UCpfCnpj						cnpjDest;
	private UCpfCnpj						cpfDest;
	private String							razaoSocialDest;
	/**
	 * Each Inicial/Final pair below (dates, document numbers, load codes, values) is stored
	 * independently. The class checks neither their order nor that both bounds are present, so a
	 * caller can set only one bound.
	 */
	private Date							dataInicial;
	private Date							dataFinal;
	private TIPO_AMBIENTE					ambiente;
	private Integer							serie;
	private Integer							numDocFiscalInicial;
	private Integer							numDocFiscalFinal;
	/**
	 * Load bounds are Strings, so they carry whatever text the caller supplies rather than a
	 * parsed number.
	 */
	private String							cargaInicial;
	private String							cargaFinal;
	/**
	 * Value bounds are boxed Double, so null and 0.0 remain distinct states.
	 */
	private Double							valorInicial;
	private Double							valorFinal;
	/**
	 * The nested EFiltroEvento is kept by reference alongside listaTipoEventos. The two are
	 * independent fields, and neither is derived from the other.
	 */
	private EFiltroEvento					filtroEvento;
	private List<TIPO_EVENTO_DFE>			listaTipoEventos;
	/**
	 * The lists below are stored and returned by reference with no copying. Changes made to them
	 * after setting are visible to every holder of this filter.
	 */
	private List<ChaveAcesso>				listaChaveAcessoFatura;
	/**
	 * Issuer CNPJs use UCpfCnpj elements, matching the single-value identifier fields.
	 */
	private List<UCpfCnpj>					listaCnpjEmit;
	private List<ChaveAcesso>				listaChaveAcesso;
	/**
	 * Three separate status vocabularies are kept: message status from
	 * ELoteMensagemEletronicaPojo.STATUS_ME, batch status from ELotePojo.STATUS_LOTE, and
	 * listaStatusAverbacao typed with STATUS.
	 */
	private List<ELoteMensagemEletronicaPojo.STATUS_ME>	listaStatus;
	private List<ELotePojo.STATUS_LOTE>		listaStatusLote;
	private List<TIPO_EMISSAO>				listaTipoEmissao;
	private List<STATUS>					listaStatusAverbacao;
	/**
	 * The logged-in user is kept as an EUsuario reference; the filter neither loads nor checks it.
	 */
	private EUsuario						usuarioLogado;
	private String 							motivoRejeicao;
	/**
	 * Free-text criteria are raw Strings with no trimming or normalisation.
	 */
	private String							obsContCrossDocking;
	private String							obsContRota;
	/**
	 * The Receb, Remet, Exped and Tomad parties each get a CNPJ field and a CPF field, all
	 * UCpfCnpj. They follow the same either-or pattern as the recipient pair.
	 */
	private UCpfCnpj						cnpjReceb;
	private UCpfCnpj						cpfReceb;
	private UCpfCnpj						cnpjRemet;
	private UCpfCnpj						cpfRemet;
	private UCpfCnpj						cnpjExped;
	private UCpfCnpj						cpfExped;
	private UCpfCnpj						cnpjTomad;
	private UCpfCnpj						cpfTomad;

	public UF getUfEmitente()
	{
		return ufEmitente;
	}

	public void setUfEmitente(UF ufEmitente)
	{
		this.ufEmitente = ufEmitente;
	}

	public UF getUfDestinatario()
	{
		return ufDestinatario;
	}

	public void setUfDestinatario(UF ufDestinatario)
	{
		this.ufDestinatario = ufDestinatario;
	}

	public MODELO_ME getModelo()
	{
		return modelo;
	}

	public void setModelo(MODELO_ME modelo)
	{
		this.modelo = modelo;
	}

	public UCpfCnpj getCnpjDest()
	{
		return cnpjDest;
	}

	public void setCnpjDest(UCpfCnpj cnpjDest)
	{
		this.cnpjDest = cnpjDest;
	}

	public UCpfCnpj getCpfDest()
	{
		return cpfDest;
	}

	public void setCpfDest(UCpfCnpj cpfDest)
	{
		this.cpfDest = cpfDest;
	}

	public String getRazaoSocialDest()
	{
		return razaoSocialDest;
	}

	public void setRazaoSocialDest(String razaoSocialDest)
	{
		this.razaoSocialDest = razaoSocialDest;
	}

	public Date getDataInicial()
	{
		return dataInicial;
	}

	public void setDataInicial(Date dataInicial)
	{
		this.dataInicial = dataInicial;
	}

	public Date getDataFinal()
	{
		return dataFinal;
	}

	public void setDataFinal(Date dataFinal)
	{
		this.dataFinal = dataFinal;
	}

	public TIPO_AMBIENTE getAmbiente()
	{
		return ambiente;
	}

	public void setAmbiente(TIPO_AMBIENTE ambiente)
	{
		this.ambiente = ambiente;
	}

	public Integer getSerie()
	{
		return serie;
	}

	public void setSerie(Integer serie)
	{
		this.serie = serie;
	}

	public Integer getNumDocFiscalInicial()
	{
		return numDocFiscalInicial;
	}

	/**
	 * The parameter name differs from the field, but the value goes straight into
	 * numDocFiscalInicial.
	 */
	public void setNumDocFiscalInicial(Integer numDocFiscalIni)
	{
		this.numDocFiscalInicial = numDocFiscalIni;
	}

	public Integer getNumDocFiscalFinal()
	{
		return numDocFiscalFinal;
	}

	public void setNumDocFiscalFinal(Integer numDocFiscalFinal)
	{
		this.numDocFiscalFinal = numDocFiscalFinal;
	}

	public String getCargaInicial()
	{
		return cargaInicial;
	}

	public void setCargaInicial(String cargaInicial)
	{
		this.cargaInicial = cargaInicial;
	}

	public String getCargaFinal()
	{
		return cargaFinal;
	}

	public void setCargaFinal(String cargaFinal)
	{
		this.cargaFinal = cargaFinal;
	}

	public Double getValorInicial()
	{
		return valorInicial;
	}

	public void setValorInicial(Double valorInicial)
	{
		this.valorInicial = valorInicial;
	}

	public Double getValorFinal()
	{
		return valorFinal;
	}

	public void setValorFinal(Double valorFinal)
	{
		this.valorFinal = valorFinal;
	}

	public EFiltroEvento getFiltroEvento()
	{
		return filtroEvento;
	}

	public void setFiltroEvento(EFiltroEvento filtroEvento)
	{
		this.filtroEvento = filtroEvento;
	}

	public List<TIPO_EVENTO_DFE> getListaTipoEventos()
	{
		return listaTipoEventos;
	}

	public void setListaTipoEventos(List<TIPO_EVENTO_DFE> listaTipoEventos)
	{
		this.listaTipoEventos = listaTipoEventos;
	}

	public List<ChaveAcesso> getListaChaveAcessoFatura()
	{
		return listaChaveAcessoFatura;
	}

	public void setListaChaveAcessoFatura(List<ChaveAcesso> listaChaveAcessoFatura)
	{
		this.listaChaveAcessoFatura = listaChaveAcessoFatura;
	}

	public List<UCpfCnpj> getListaCnpjEmit()
	{
		return listaCnpjEmit;
	}

	/**
	 * Stores the caller's list itself under listaCnpjEmit.
	 */
	public void setListaCnpjEmit(List<UCpfCnpj> listaCnpjsEmit)
	{
		this.listaCnpjEmit = listaCnpjsEmit;
	}

	public List<ChaveAcesso> getListaChaveAcesso()
	{
		return listaChaveAcesso;
	}

	public void setListaChaveAcesso(List<ChaveAcesso> listaChaveAcesso)
	{
		this.listaChaveAcesso = listaChaveAcesso;
	}

	public List<ELoteMensagemEletronicaPojo.STATUS_ME> getListaStatus()
	{
		return listaStatus;
	}

	public void setListaStatus(List<ELoteMensagemEletronicaPojo.STATUS_ME> listaStatus)
	{
		this.listaStatus = listaStatus;
	}

	public List<ELotePojo.STATUS_LOTE> getListaStatusLote()
	{
		return listaStatusLote;
	}

	public void setListaStatusLote(List<ELotePojo.STATUS_LOTE> listaStatusLote)
	{
		this.listaStatusLote = listaStatusLote;
	}

	public List<TIPO_EMISSAO> getListaTipoEmissao()
	{
		return listaTipoEmissao;
	}

	public void setListaTipoEmissao(List<TIPO_EMISSAO> listaTipoEmissao)
	{
		this.listaTipoEmissao = listaTipoEmissao;
	}

	public List<STATUS> getListaStatusAverbacao()
	{
		return listaStatusAverbacao;
	}

	public void setListaStatusAverbacao(List<STATUS> listaStatusAverbacao)
	{
		this.listaStatusAverbacao = listaStatusAverbacao;
	}

	public EUsuario getUsuarioLogado()
	{
		return usuarioLogado;
	}

	public void setUsuarioLogado(EUsuario usuarioLogado)
	{
		this.usuarioLogado = usuarioLogado;
	}

	public String getMotivoRejeicao()
	{
		return motivoRejeicao;
	}

	public void setMotivoRejeicao(String motivoRejeicao)
	{
		this.motivoRejeicao = motivoRejeicao;
	}

	public String getObsContCrossDocking()
	{
		return obsContCrossDocking;
	}

	public void setObsContCrossDocking(String obsContCrossDocking)
	{
		this.obsContCrossDocking = obsContCrossDocking;
	}

	public String getObsContRota()
	{
		return obsContRota;
	}

	public void setObsContRota(String obsContRota)
	{
		this.obsContRota = obsContRota;
	}

	public UCpfCnpj getCnpjReceb()
	{
		return cnpjReceb;
	}

	public void setCnpjReceb(UCpfCnpj cnpjReceb)
	{
		this.cnpjReceb = cnpjReceb;
	}

	public UCpfCnpj getCpfReceb()
	{
		return cpfReceb;
	}

	public void setCpfReceb(UCpfCnpj cpfReceb)
	{
		this.cpfReceb = cpfReceb;
	}

	public UCpfCnpj getCnpjRemet()
	{
		return cnpjRemet;
	}

	public void setCnpjRemet(UCpfCnpj cnpjRemet)
	{
		this.cnpjRemet = cnpjRemet;
	}

	public UCpfCnpj getCpfRemet()
	{
		return cpfRemet;
	}

	public void setCpfRemet(UCpfCnpj cpfRemet)
	{
		this.cpfRemet = cpfRemet;
	}

	public UCpfCnpj getCnpjExped()
	{
		return cnpjExped;
	}

	public void setCnpjExped(UCpfCnpj cnpjExped)
	{
		this.cnpjExped = cnpjExped;
	}

	public UCpfCnpj getCpfExped()
	{
		return cpfExped;
	}

	public void setCpfExped(UCpfCnpj cpfExped)
	{
		this.cpfExped = cpfExped;
	}

	public UCpfCnpj getCnpjTomad()
	{
		return cnpjTomad;
	}

	public void setCnpjTomad(UCpfCnpj cnpjTomad)
	{
		this.cnpjTomad = cnpjTomad;
	}

	public UCpfCnpj getCpfTomad()
	{
		return cpfTomad;
	}

	public void setCpfTomad(UCpfCnpj cpfTomad)
	{
		this.cpfTomad = cpfTomad;
	}
}
