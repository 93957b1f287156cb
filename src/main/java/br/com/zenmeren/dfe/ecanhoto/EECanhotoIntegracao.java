/*
 * JPA entity recording one send to the eCanhoto service: access key, environment, send time,
 * service name, status and document type. Annotations sit on the getters, so JPA uses property
 * access. ChaveAcesso, TIPO_AMBIENTE and StatusEcanhoto are held behind @Transient getters and
 * reach the table through paired Integer or String accessors that convert in both directions.
 * Loading calls those column setters, which rebuild the richer values, and saving reads the column
 * getters, which derive them.
 */
package br.com.zenmeren.dfe.ecanhoto;

import br.com.zenmeren.dfeholder.enums.StatusEcanhoto;
import br.com.zenmeren.dfeholder.enums.TIPO_AMBIENTE;
import br.com.zenmeren.dfeholder.util.ChaveAcesso;

import java.util.Date;

import javax.persistence.Column;
import javax.persistence.Entity;
import javax.persistence.GeneratedValue;
import javax.persistence.GenerationType;
import javax.persistence.Id;
import javax.persistence.SequenceGenerator;
import javax.persistence.Table;
import javax.persistence.Temporal;
import javax.persistence.TemporalType;
import javax.persistence.Transient;

import org.apache.commons.lang3.StringUtils;
import org.utils.core.domain.base.TransferObject;

/**
 * Entidade que mapeia o histórico de integração com a eCanhoto
 */
@Entity
@Table(name = "ecanhoto_integracao")
public class EECanhotoIntegracao extends TransferObject<Long> {

	private static final long serialVersionUID = 4090241997862077269L;

	private static final String SEQ_ID_ECANHOTO_INTEGRACAO = "seq_id_ecanhoto_integracao";

	private ChaveAcesso chaveAcesso;

	private TIPO_AMBIENTE tpAmb;

	private Date dhEnvio;

	private String nomeServico;

	private StatusEcanhoto ecanhotoStatus;

	private Integer tipoDocumento;

	/**
	 * With allocationSize 1, each insert draws exactly one value from the sequence instead of
	 * reserving a block in memory.
	 */
	@Override
	@Id
	@GeneratedValue(strategy = GenerationType.AUTO, generator = SEQ_ID_ECANHOTO_INTEGRACAO)
	@SequenceGenerator(name = SEQ_ID_ECANHOTO_INTEGRACAO, allocationSize = 1, sequenceName = SEQ_ID_ECANHOTO_INTEGRACAO)
	@Column(name = "id_ecanhoto_integracao")
	public Long getId() {
		return this.id;
	}

	@Transient
	public ChaveAcesso getChaveAcesso() {
		return this.chaveAcesso;
	}

	public void setChaveAcesso(final ChaveAcesso chaveAcesso) {
		this.chaveAcesso = chaveAcesso;
	}

	@Column(name = "chave_acesso", length = 44, nullable = false)
	public String getChaveAcessoString() {
		// Persisted form of the key is its getNoMask text, or null when no key is set.
		return this.getChaveAcesso() != null ? this.getChaveAcesso().getNoMask() : null;
	}

	public void setChaveAcessoString(final String chaveAcesso) {
		// Blank or null text leaves the key null rather than building a ChaveAcesso from it.
		this.setChaveAcesso(StringUtils.isNotBlank(chaveAcesso) ? new ChaveAcesso(chaveAcesso) : null);
	}

	@Transient
	public TIPO_AMBIENTE getTpAmb() {
		return this.tpAmb;
	}

	public void setTpAmb(final TIPO_AMBIENTE tpAmb) {
		this.tpAmb = tpAmb;
	}

	@Column(name = "tipo_ambiente")
	public Integer getTpAmbInt() {
		// The environment is stored as its getValue number, and the setter maps that number back
		// through fromValue.
		return this.getTpAmb() != null ? this.getTpAmb().getValue() : null;
	}

	public void setTpAmbInt(final Integer tpAmbInt) {
		this.setTpAmb(tpAmbInt != null ? TIPO_AMBIENTE.fromValue(tpAmbInt) : null);
	}

	@Temporal(TemporalType.TIMESTAMP)
	@Column(name = "data_hora_envio", nullable = false)
	public Date getDhEnvio() {
		return this.dhEnvio;
	}

	public void setDhEnvio(final Date dhEnvio) {
		this.dhEnvio = dhEnvio;
	}

	@Column(name = "nome_servico", nullable = false)
	public String getNomeServico() {
		return this.nomeServico;
	}

	public void setNomeServico(final String nomeServico) {
		this.nomeServico = nomeServico;
	}

	@Transient
	public StatusEcanhoto getEcanhotoStatus() {
		return this.ecanhotoStatus;
	}

	public void setEcanhotoStatus(final StatusEcanhoto ecanhotoStatus) {
		this.ecanhotoStatus = ecanhotoStatus;
	}

	@Column(name = "status_integracao_ecanhoto")
	public Integer getEcanhotoStatusInt() {
		// The column holds the status getCodigo, and an absent status writes null.
		if (ecanhotoStatus != null) {
			return ecanhotoStatus.getCodigo();
		}
		return null;
	}

	public void setEcanhotoStatusInt(Integer ecanhotoStatusInt) {
		// The column value, including null, is passed unchanged to fromCodigo.
		this.ecanhotoStatus = StatusEcanhoto.fromCodigo(ecanhotoStatusInt);
	}

	@Column(name = "tipo_documento", nullable = false, length = 60)
	public Integer getTipoDocumento() {
		return this.tipoDocumento;
	}

	public void setTipoDocumento(Integer tipoDocumento) {
		this.tipoDocumento = tipoDocumento;
	}

	@Override
	public boolean equals(final Object o) {
		// Equality and hashing are left entirely to TransferObject.
		return super.equals(o);
	}

	@Override
	public int hashCode() {
		return super.hashCode();
	}

}
