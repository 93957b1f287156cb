/*
 * Embeddable value recording where a DF-e or event came from, mapped to three origem_* columns
 * through its annotated getters. The type is stored as an Integer code, and getTipoType and
 * setTipoType translate it to and from TIPO_ORIGEM by matching getCodigo.
 */
package br.com.zenmeren.model.entidades.dfe;

import br.com.zenmeren.dfeholder.enums.TIPO_ORIGEM;

import java.io.Serializable;
import java.util.Date;

import javax.persistence.Column;
import javax.persistence.Embeddable;
import javax.persistence.Temporal;
import javax.persistence.TemporalType;
import javax.persistence.Transient;

/**
 * De onde veio um DF-e ou evento: o tipo de origem (motor, painel ...), a identificacao do
 * periferico e quando foi criado.
 */
@Embeddable
public class Origem implements Serializable {

	private static final long serialVersionUID = 2906516040387125907L;

	private Integer tipo;
	private String identificacao;
	private Date dataCriacao;

	@Column(name = "origem_tipo")
	public Integer getTipo() {
		return tipo;
	}

	public void setTipo(Integer tipo) {
		this.tipo = tipo;
	}

	/**
	 * Transient, so it maps no column. It searches every TIPO_ORIGEM value, and a null or
	 * unmatched code returns null instead of failing.
	 */
	@Transient
	public TIPO_ORIGEM getTipoType() {
		if (tipo == null) {
			return null;
		}
		for (TIPO_ORIGEM t : TIPO_ORIGEM.values()) {
			if (tipo.equals(t.getCodigo())) {
				return t;
			}
		}
		return null;
	}

	public void setTipoType(TIPO_ORIGEM tipo) {
		// A null enum clears the stored code.
		this.tipo = tipo != null ? tipo.getCodigo() : null;
	}

	@Column(name = "origem_identificacao")
	public String getIdentificacao() {
		return identificacao;
	}

	public void setIdentificacao(String identificacao) {
		this.identificacao = identificacao;
	}

	/**
	 * TIMESTAMP keeps the time of day as well as the date.
	 */
	@Temporal(TemporalType.TIMESTAMP)
	@Column(name = "origem_data_criacao")
	public Date getDataCriacao() {
		return dataCriacao;
	}

	public void setDataCriacao(Date dataCriacao) {
		this.dataCriacao = dataCriacao;
	}
}
