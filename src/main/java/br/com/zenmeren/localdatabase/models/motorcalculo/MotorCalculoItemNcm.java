/*
 * Shared state for per-NCM and per-item tax rules, grouped by concern: identity and links (id,
 * operacaoId), validity and classification codes, the CST, rate and base percentages for each of
 * ICMS, FCP, PIS and COFINS, a block of simulated values, and benefit and relief codes. There is
 * no logic. Every field is a nullable String or BigDecimal read and written through getters and
 * setters, so values are exactly what the loader stored, with no validation, defaults or derived
 * fields. The class is abstract, so it is only ever instantiated through its two subclasses.
 */
package br.com.zenmeren.localdatabase.models.motorcalculo;

import java.math.BigDecimal;

/**
 * Campos comuns as regras de impostos do motor de calculo por NCM ({@link MotorCalculoNcm}) e por item
 * ({@link MotorCalculoItem}), ligadas a uma operacao.
 */
public abstract class MotorCalculoItemNcm {

	private String id;

	/**
	 * A plain string id; the link to an operation is not enforced in this class.
	 */
	private String operacaoId;

	/**
	 * Kept as a String, so no date parsing, comparison or validity check happens here.
	 */
	private String inicioValidade;

	private String ncm;

	private String cfop;

	/** CST do ICMS como veio no payload. */
	private String csticms;

	private String cstPis;

	private String cstCofins;

	private String modalidadeBaseIcms;

	/**
	 * BigDecimal keeps the exact decimal scale given by the source; nothing here rounds, scales or
	 * checks the range.
	 */
	private BigDecimal aliquotaIcms;

	/**
	 * The base percentage and the reduced-base percentage are stored independently; this class
	 * never derives one from the other. The same holds for the PIS and COFINS pairs.
	 */
	private BigDecimal percentualBaseIcms;

	private BigDecimal percentualBaseReduzidaIcms;

	/**
	 * The FCP rate and base percentage sit apart from the main ICMS rate, and nothing here adds
	 * them together.
	 */
	private BigDecimal aliquotaIcmsFcp;

	private BigDecimal percentualBaseIcmsfcp;

	private BigDecimal aliquotaPis;

	private BigDecimal percentualBasePis;

	private BigDecimal percentualBaseReduzidaPis;

	private BigDecimal aliquotaCofins;

	private BigDecimal percentualBaseCofins;

	private BigDecimal percentualBaseReduzidaCofins;

	/**
	 * precoSimulacao and the six simulated base and value fields below are stored as given;
	 * nothing here computes them from the rates, so they match the rates only if the source made
	 * them match.
	 */
	private BigDecimal precoSimulacao;

	private BigDecimal icmsBaseSimulada;

	private BigDecimal icmsValorSimulado;

	private BigDecimal pisBaseSimulada;

	private BigDecimal pisValorSimulado;

	private BigDecimal cofinsBaseSimulada;

	private BigDecimal cofinsValorSimulado;

	/**
	 * The lowercase-first name gives accessors getcBenef and setcBenef.
	 */
	private String cBenef;

	private String motDeson;

	public String getId() {
		return id;
	}

	public void setId(String id) {
		this.id = id;
	}

	public String getOperacaoId() {
		return operacaoId;
	}

	public void setOperacaoId(String operacaoId) {
		this.operacaoId = operacaoId;
	}

	public String getInicioValidade() {
		return inicioValidade;
	}

	public void setInicioValidade(String inicioValidade) {
		this.inicioValidade = inicioValidade;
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

	public String getCsticms() {
		return csticms;
	}

	/**
	 * The getter is getCsticms but this setter is setCstIcmsRaw. Under JavaBeans naming they form
	 * two different properties, so any mapper that binds by property name sees them separately;
	 * keep both names as they are unless such callers change too.
	 */
	public void setCstIcmsRaw(String csticms) {
		this.csticms = csticms;
	}

	public String getCstPis() {
		return cstPis;
	}

	public void setCstPis(String cstPis) {
		this.cstPis = cstPis;
	}

	public String getCstCofins() {
		return cstCofins;
	}

	public void setCstCofins(String cstCofins) {
		this.cstCofins = cstCofins;
	}

	public String getModalidadeBaseIcms() {
		return modalidadeBaseIcms;
	}

	public void setModalidadeBaseIcms(String modalidadeBaseIcms) {
		this.modalidadeBaseIcms = modalidadeBaseIcms;
	}

	public BigDecimal getAliquotaIcms() {
		return aliquotaIcms;
	}

	public void setAliquotaIcms(BigDecimal aliquotaIcms) {
		this.aliquotaIcms = aliquotaIcms;
	}

	public BigDecimal getPercentualBaseIcms() {
		return percentualBaseIcms;
	}

	public void setPercentualBaseIcms(BigDecimal percentualBaseIcms) {
		this.percentualBaseIcms = percentualBaseIcms;
	}

	public BigDecimal getPercentualBaseReduzidaIcms() {
		return percentualBaseReduzidaIcms;
	}

	public void setPercentualBaseReduzidaIcms(BigDecimal percentualBaseReduzidaIcms) {
		this.percentualBaseReduzidaIcms = percentualBaseReduzidaIcms;
	}

	public BigDecimal getAliquotaIcmsFcp() {
		return aliquotaIcmsFcp;
	}

	public void setAliquotaIcmsFcp(BigDecimal aliquotaIcmsFcp) {
		this.aliquotaIcmsFcp = aliquotaIcmsFcp;
	}

	public BigDecimal getPercentualBaseIcmsfcp() {
		return percentualBaseIcmsfcp;
	}

	public void setPercentualBaseIcmsfcp(BigDecimal percentualBaseIcmsfcp) {
		this.percentualBaseIcmsfcp = percentualBaseIcmsfcp;
	}

	public BigDecimal getAliquotaPis() {
		return aliquotaPis;
	}

	public void setAliquotaPis(BigDecimal aliquotaPis) {
		this.aliquotaPis = aliquotaPis;
	}

	public BigDecimal getPercentualBasePis() {
		return percentualBasePis;
	}

	public void setPercentualBasePis(BigDecimal percentualBasePis) {
		this.percentualBasePis = percentualBasePis;
	}

	public BigDecimal getPercentualBaseReduzidaPis() {
		return percentualBaseReduzidaPis;
	}

	public void setPercentualBaseReduzidaPis(BigDecimal percentualBaseReduzidaPis) {
		this.percentualBaseReduzidaPis = percentualBaseReduzidaPis;
	}

	public BigDecimal getAliquotaCofins() {
		return aliquotaCofins;
	}

	public void setAliquotaCofins(BigDecimal aliquotaCofins) {
		this.aliquotaCofins = aliquotaCofins;
	}

	public BigDecimal getPercentualBaseCofins() {
		return percentualBaseCofins;
	}

	public void setPercentualBaseCofins(BigDecimal percentualBaseCofins) {
		this.percentualBaseCofins = percentualBaseCofins;
	}

	public BigDecimal getPercentualBaseReduzidaCofins() {
		return percentualBaseReduzidaCofins;
	}

	public void setPercentualBaseReduzidaCofins(BigDecimal percentualBaseReduzidaCofins) {
		this.percentualBaseReduzidaCofins = percentualBaseReduzidaCofins;
	}

	public BigDecimal getPrecoSimulacao() {
		return precoSimulacao;
	}

	public void setPrecoSimulacao(BigDecimal precoSimulacao) {
		this.precoSimulacao = precoSimulacao;
	}

	public BigDecimal getIcmsBaseSimulada() {
		return icmsBaseSimulada;
	}

	public void setIcmsBaseSimulada(BigDecimal icmsBaseSimulada) {
		this.icmsBaseSimulada = icmsBaseSimulada;
	}

	public BigDecimal getIcmsValorSimulado() {
		return icmsValorSimulado;
	}

	public void setIcmsValorSimulado(BigDecimal icmsValorSimulado) {
		this.icmsValorSimulado = icmsValorSimulado;
	}

	public BigDecimal getPisBaseSimulada() {
		return pisBaseSimulada;
	}

	public void setPisBaseSimulada(BigDecimal pisBaseSimulada) {
		this.pisBaseSimulada = pisBaseSimulada;
	}

	public BigDecimal getPisValorSimulado() {
		return pisValorSimulado;
	}

	public void setPisValorSimulado(BigDecimal pisValorSimulado) {
		this.pisValorSimulado = pisValorSimulado;
	}

	public BigDecimal getCofinsBaseSimulada() {
		return cofinsBaseSimulada;
	}

	public void setCofinsBaseSimulada(BigDecimal cofinsBaseSimulada) {
		this.cofinsBaseSimulada = cofinsBaseSimulada;
	}

	public BigDecimal getCofinsValorSimulado() {
		return cofinsValorSimulado;
	}

	public void setCofinsValorSimulado(BigDecimal cofinsValorSimulado) {
		this.cofinsValorSimulado = cofinsValorSimulado;
	}

	public String getcBenef() {
		return cBenef;
	}

	public void setcBenef(String cBenef) {
		this.cBenef = cBenef;
	}

	public String getMotDeson() {
		return motDeson;
	}

	public void setMotDeson(String motDeson) {
		this.motDeson = motDeson;
	}
}
