/*
 * JPA entity for the history of NOOV integration sends, one row per send holding access key,
 * environment, send time, service name, status and a text document type. Mapping is by property:
 * @Transient getters expose ChaveAcesso, TIPO_AMBIENTE and STATUS_NOOV to code, while the mapped
 * Integer and String accessors convert to and from the stored columns. Setting either side is
 * reflected on the other.
 */
package br.com.zenmeren.dfe.noov;

import br.com.zenmeren.dfeholder.enums.STATUS_NOOV;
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
 * Entidade que mapeia o histórico de integração com a NOOV
 */
@Entity
@Table(name = "noov_integracao")
public class ENoovIntegracao extends TransferObject<Long> {

	private static final long serialVersionUID = -7984886317692131530L;

	private static final String SEQ_ID_NOOV_INTEGRACAO = "seq_id_noov_integracao";

	private ChaveAcesso chaveAcesso;

	private TIPO_AMBIENTE tpAmb;

	private Date dhEnvio;

	private String nomeServico;

	private STATUS_NOOV noovStatus;

	private String tipoDocumento;

	/**
	 * One sequence value is consumed per insert because allocationSize is 1.
	 */
	@Override
	@Id
	@GeneratedValue(strategy = GenerationType.AUTO, generator = SEQ_ID_NOOV_INTEGRACAO)
	@SequenceGenerator(name = SEQ_ID_NOOV_INTEGRACAO, allocationSize = 1, sequenceName = SEQ_ID_NOOV_INTEGRACAO)
	@Column(name = "id_noov_integracao")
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
		// The column holds up to 44 characters of the key's getNoMask text, or null when the key
		// is unset.
		return this.getChaveAcesso() != null ? this.getChaveAcesso().getNoMask() : null;
	}

	public void setChaveAcessoString(final String chaveAcesso) {
		// Blank or null text clears the key rather than constructing a ChaveAcesso.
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
		return this.getTpAmb() != null ? this.getTpAmb().getValue() : null;
	}

	public void setTpAmbInt(final Integer tpAmbInt) {
		// Null stays null, and any other number goes through fromValue to rebuild the environment.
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
	public STATUS_NOOV getNoovStatus() {
		return this.noovStatus;
	}

	public void setNoovStatus(final STATUS_NOOV noovStatus) {
		this.noovStatus = noovStatus;
	}

	@Column(name = "status_integracao_noov")
	public Integer getNoovStatusInt() {
		// The column gets the status getCodigo, or null when there is no status.
		if (noovStatus != null) {
			return noovStatus.getCodigo();
		}
		return null;
	}

	public void setNoovStatusInt(Integer noovStatusInt) {
		// Every loaded value, null included, is handed to fromCodigo unchanged.
		this.noovStatus = STATUS_NOOV.fromCodigo(noovStatusInt);
	}

	/**
	 * Unlike the status and environment, the document type is stored as plain text, not as a
	 * numeric code.
	 */
	@Column(name = "tipo_documento", nullable = false, length = 60)
	public String getTipoDocumento() {
		return this.tipoDocumento;
	}

	public void setTipoDocumento(String tipoDocumento) {
		this.tipoDocumento = tipoDocumento;
	}

}
