/*
 * Describes a request to stop a fiscal document. The document is identified by issuer CNPJ, model,
 * year, series and number, or by a referenced access key, together with the environment. Once a
 * return message is attached, isKillFinalizado uses the model's message resolver to decide whether
 * that return ends the request. getIdentificacao and getUnidade give the Processavel view of the
 * same data.
 */
package br.com.zenmeren.me.entidade;

import br.com.zenmeren.dfeholder.enums.MODELO_ME;
import br.com.zenmeren.dfeholder.enums.TIPO_AMBIENTE;
import br.com.zenmeren.dfeholder.util.ChaveAcesso;
import br.com.zenmeren.mensagem.Mensagem;
import br.com.zenmeren.mensagem.cstat.Cstat;
import br.com.zenmeren.mensagem.resolver.MensagemResolver;
import br.com.zenmeren.mensagem.resolver.MensagemResolverFactory;
import br.com.zenmeren.util.UCpfCnpj;

public class EKillDFe implements Processavel {

	private Long id;
	/**
	 * Fields marked transient are skipped by default Java serialization, so issuer, model,
	 * environment and return message are not carried across a serialize/deserialize cycle.
	 */
	private transient UCpfCnpj cnpjEmit;
	private transient MODELO_ME modelo;
	private Short ano;
	private Integer serie;
	private Integer numero;
	private String chaveAcessoReferenciada;
	private transient TIPO_AMBIENTE tipoAmbiente;
	private transient Mensagem cStatRetorno;

	/**
	 * Starts with id 1 and the homologation environment; callers must set the production
	 * environment explicitly.
	 */
	public EKillDFe() {
		this.id = 1L;
		this.tipoAmbiente = TIPO_AMBIENTE.HOMOLOGACAO;
	}

	public Long getId() {
		return id;
	}

	public void setId(Long id) {
		this.id = id;
	}

	public UCpfCnpj getCnpjEmit() {
		return cnpjEmit;
	}

	public void setCnpjEmit(UCpfCnpj cnpjEmit) {
		this.cnpjEmit = cnpjEmit;
	}

	public MODELO_ME getModelo() {
		return modelo;
	}

	public void setModelo(MODELO_ME modelo) {
		this.modelo = modelo;
	}

	public Short getAno() {
		return ano;
	}

	public void setAno(Short ano) {
		this.ano = ano;
	}

	public Integer getSerie() {
		return serie;
	}

	public void setSerie(Integer serie) {
		this.serie = serie;
	}

	public Integer getNumero() {
		return numero;
	}

	public void setNumero(Integer numero) {
		this.numero = numero;
	}

	public TIPO_AMBIENTE getTipoAmbiente() {
		return tipoAmbiente;
	}

	public void setTipoAmbiente(TIPO_AMBIENTE tipoAmbiente) {
		this.tipoAmbiente = tipoAmbiente;
	}

	public Mensagem getcStatRetorno() {
		return cStatRetorno;
	}

	public void setcStatRetorno(Mensagem cStatRetorno) {
		this.cStatRetorno = cStatRetorno;
	}

	public String getChaveAcessoReferenciada() {
		return chaveAcessoReferenciada;
	}

	/**
	 * Parses the stored key text on each call through ChaveAcesso.tryParse; it returns null when
	 * no key is stored.
	 */
	public ChaveAcesso getChaveAcessoReferenciadaType() {
		return chaveAcessoReferenciada != null ? ChaveAcesso.tryParse(chaveAcessoReferenciada) : null;
	}

	public void setChaveAcessoReferenciada(String chaveAcessoReferenciada) {
		this.chaveAcessoReferenciada = chaveAcessoReferenciada;
	}

	/**
	 * Builds a one-line identifier for logs. The CNPJ is printed without mask and the model as its
	 * code; a null issuer or model appears as "null" rather than failing.
	 */
	@Override
	public String getIdentificacao() {
		return String.format(
				"(kill: emit=%s;modelo=%s;ano=%s;serie=%s;numero=%s;ambiente=%s;chaveAcessoReferenciada=%s)",
				getCnpjEmit() != null ? getCnpjEmit().getNoMask() : null,
				getModelo() != null ? getModelo().getCodigoModelo() : null, getAno(), getSerie(), getNumero(),
				getTipoAmbiente(), getChaveAcessoReferenciada());
	}

	@Override
	public UCpfCnpj getUnidade() {
		return getCnpjEmit();
	}

	/**
	 * Returns false until a return message is set. After that, it returns true only when the
	 * return's Cstat is one of three rejection codes given by the model-specific resolver
	 * (processing interrupted, DFe not found, EPEC homologated but not yet processed).
	 */
	public boolean isKillFinalizado() {
		if (getcStatRetorno() == null) {
			return false;
		}

		MensagemResolver msgResolver = MensagemResolverFactory.resolver(getModelo());

		// Cstat values are compared by reference (==), matching them against the exact instances
		// the resolver returns.
		final Cstat cstat = getcStatRetorno().getCStat();
		if (cstat == msgResolver.getCstatRejeicaoProcessamentoDFeInterrompidoOobj()
				|| cstat == msgResolver.getCstatRejeicaoDFeNaoEncontradoNaBaseDeDadosOobj()
				|| cstat == msgResolver.getCstatRejeicaoEpecHomologadoDocAindaNaoProcessado()) {
			return true;
		} else {
			return false;
		}
	}

	/**
	 * Starts with the model description, so modelo must be set before calling this.
	 */
	@Override
	public String toString() {
		return new StringBuilder(String.valueOf(getModelo().getDescricao())).append("(cnpjEmit=").append(getCnpjEmit()).append(", ")
				.append("ano=").append(getAno()).append(", ").append("serie=").append(getSerie()).append(", ")
				.append("numero=").append(getNumero()).append(", ").append("tipoAmbiente=").append(getTipoAmbiente())
				.append(", ").append("chaveAcessoReferenciada=").append(getChaveAcessoReferenciada()).append(")")
				.toString();
	}
}
