/*
 * Embeddable, serializable set of values for one CT-e event: emission date, type code, ICMS,
 * service and cargo amounts, the tomador's code, UF, CPF/CNPJ and IE, modal, start and end UF, and
 * a justification. Column mappings sit on the getters. The tomador's document is held as a typed
 * UCpfCnpj in memory, but it is stored as text through the String accessor pair, which converts in
 * both directions.
 */
package br.com.zenmeren.me.entidade.evento;

import br.com.zenmeren.util.UCpfCnpj;
import br.com.zenmeren.util.UF;

import java.io.Serializable;
import java.util.Date;

import javax.persistence.Column;
import javax.persistence.Embeddable;
import javax.persistence.Transient;

import org.apache.commons.lang3.StringUtils;

@Embeddable
public class EEventoCTeEPEC implements Serializable {

	private static final long serialVersionUID = 271370816268760911L;

	private Date dhEmi;
	private Integer tpCTe;
	private Double vICMS;
	private Double vtPrest;
	private Double vCarga;
	private Integer tomadorCodigo;
	private UF tomadorUF;
	private UCpfCnpj tomadorCpfCnpj;
	private String tomadorIE;
	private Integer modal;
	private UF ufIni;
	private UF ufFim;
	private String xJust;

	public Date getDhEmi() {
		return dhEmi;
	}

	public void setDhEmi(Date dhEmi) {
		this.dhEmi = dhEmi;
	}

	public Integer getTpCTe() {
		return tpCTe;
	}

	public void setTpCTe(Integer tpCTe) {
		this.tpCTe = tpCTe;
	}

	public String getxJust() {
		return xJust;
	}

	public void setxJust(String xJust) {
		this.xJust = xJust;
	}

	/**
	 * This pair and getxJust/setxJust read and write the same xJust field. Only this getter maps
	 * it to the "justificativa" column.
	 */
	@Column(name = "justificativa")
	public String getXJust() {
		return xJust;
	}

	public void setXJust(String xJust) {
		this.xJust = xJust;
	}

	@Column(name = "valor_icms")
	public Double getvICMS() {
		return vICMS;
	}

	public void setvICMS(Double vICMS) {
		this.vICMS = vICMS;
	}

	@Column(name = "vt_prest")
	public Double getVtPrest() {
		return vtPrest;
	}

	public void setVtPrest(Double vtPrest) {
		this.vtPrest = vtPrest;
	}

	@Column(name = "v_carga")
	public Double getvCarga() {
		return vCarga;
	}

	public void setvCarga(Double vCarga) {
		this.vCarga = vCarga;
	}

	@Column(name = "tomador_codigo")
	public Integer getTomadorCodigo() {
		return tomadorCodigo;
	}

	public void setTomadorCodigo(Integer tomadorCodigo) {
		this.tomadorCodigo = tomadorCodigo;
	}

	@Column(name = "tomador_uf")
	public UF getTomadorUF() {
		return tomadorUF;
	}

	public void setTomadorUF(UF tomadorUF) {
		this.tomadorUF = tomadorUF;
	}

	/**
	 * Persists the document as its toString() text. When no document is set, the column gets null.
	 */
	@Column(name = "tomador_cpf_cnpj")
	public String getTomadorCpfCnpjString() {
		if (tomadorCpfCnpj != null) {
			return tomadorCpfCnpj.toString();
		}
		return null;
	}

	/**
	 * Null, empty or whitespace-only input clears the document instead of building a UCpfCnpj. For
	 * example, "   " stores null, while any non-blank text is wrapped as given.
	 */
	public void setTomadorCpfCnpjString(String tomadorCpfCnpjString) {
		if (StringUtils.isNotBlank(tomadorCpfCnpjString)) {
			this.setTomadorCpfCnpj(new UCpfCnpj(tomadorCpfCnpjString));
		} else {
			this.setTomadorCpfCnpj(null);
		}
	}

	@Transient
	public UCpfCnpj getTomadorCpfCnpj() {
		return tomadorCpfCnpj;
	}

	public void setTomadorCpfCnpj(UCpfCnpj tomadorCpfCnpj) {
		this.tomadorCpfCnpj = tomadorCpfCnpj;
	}

	@Column(name = "tomador_ie")
	public String getTomadorIE() {
		return tomadorIE;
	}

	public void setTomadorIE(String tomadorIE) {
		this.tomadorIE = tomadorIE;
	}

	@Column(name = "modal")
	public Integer getModal() {
		return modal;
	}

	public void setModal(Integer modal) {
		this.modal = modal;
	}

	@Column(name = "uf_ini")
	public UF getUfIni() {
		return ufIni;
	}

	public void setUfIni(UF ufIni) {
		this.ufIni = ufIni;
	}

	@Column(name = "uf_fim")
	public UF getUfFim() {
		return ufFim;
	}

	public void setUfFim(UF ufFim) {
		this.ufFim = ufFim;
	}

}
