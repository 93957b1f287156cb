/*
 * A JPA entity that extends ELoteMensagemEletronicaPojo with its own table, joined to the parent
 * row by id_lote_mensagem_eletronica. It adds the MDFe encerramento return data: protocol number,
 * dates, XML and a return message. Mapping is by property, so the annotations on the getters
 * decide what is stored. The Mensagem itself is transient and only its integer code is stored, so
 * the message is rebuilt from that code whenever the column is loaded.
 */
package br.com.zenmeren.me.entidade;

import br.com.zenmeren.dfeholder.enums.MODELO_ME;
import br.com.zenmeren.mensagem.Mensagem;
import br.com.zenmeren.mensagem.MensagemBuilder;

import java.util.Date;

import javax.persistence.CascadeType;
import javax.persistence.Column;
import javax.persistence.Entity;
import javax.persistence.JoinColumn;
import javax.persistence.Lob;
import javax.persistence.ManyToOne;
import javax.persistence.PrimaryKeyJoinColumn;
import javax.persistence.Table;
import javax.persistence.Temporal;
import javax.persistence.TemporalType;
import javax.persistence.Transient;

import org.hibernate.annotations.Cache;
import org.hibernate.annotations.CacheConcurrencyStrategy;

@Entity
@Table(name = "md_lote_mdfe")
@Cache(usage = CacheConcurrencyStrategy.READ_WRITE)
@PrimaryKeyJoinColumn(name = "id_lote_mensagem_eletronica")
public class EMDFeLoteMDFe extends ELoteMensagemEletronicaPojo {

	private static final long serialVersionUID = 1138550774389288033L;

	// dados de retorno
	private Long nProtEncerramento;
	private Date dataEncerramento;
	private Date dataEnvioEncerramento;
	private String xmlEncerramento;
	private Mensagem retornoEncerramento;

	/**
	 * Narrows the inherited lote with a cast, so a lote of another subtype fails here with
	 * ClassCastException; CascadeType.ALL carries persist, merge and remove from this row to the
	 * lote.
	 */
	@Override
	@ManyToOne(cascade = CascadeType.ALL)
	@JoinColumn(name = "lote_id")
	public ELoteMDFe getLote() {
		return (ELoteMDFe) lote;
	}

	/**
	 * Same narrowing as getLote, to EMDFe; this row's persist, merge and remove also cascade to
	 * the referenced message.
	 */
	@Override
	@ManyToOne(cascade = CascadeType.ALL)
	@JoinColumn(name = "mdfe_id")
	public EMDFe getMensagemEletronica() {
		return (EMDFe) mensagemEletronica;
	}

	@Column(name = "numr_protocolo_encerramento")
	public Long getNProtEncerramento() {
		return nProtEncerramento;
	}

	@Temporal(value = TemporalType.TIMESTAMP)
	@Column(name = "data_encerramento")
	public Date getDataEncerramento() {
		return dataEncerramento;
	}
	
	@Temporal(value = TemporalType.TIMESTAMP)
	@Column(name = "data_envio_encerramento")
	public Date getDataEnvioEncerramento() {
		return dataEnvioEncerramento;
	}

	@Lob
	@Column(name = "xml_encerramento")
	public String getXmlEncerramento() {
		return xmlEncerramento;
	}
	
	/**
	 * The only stored form of retornoEncerramento: the getter yields the message's code, or null
	 * when there is none. On load the value comes back through setCodigoRetornoEncerramento, which
	 * rebuilds the Mensagem.
	 */
	@Column(name = "retorno_encerramento_mdfe")
	public Integer getCodigoRetornoEncerramento() {
		Mensagem mensagem = getRetornoEncerramento();
		return mensagem != null ? mensagem.getCodigo() : null;
	}

	/**
	 * Kept out of the mapping so the Mensagem object is not stored; its state survives only as the
	 * code column above.
	 */
	@Transient
	public Mensagem getRetornoEncerramento() {
		return retornoEncerramento;
	}

	/**
	 * Derived from the parent's processing return and not stored; it is null when that return is
	 * null, otherwise the return's description.
	 */
	@Transient
	public String getRetornoProcessamentoSefazString() {
		if (super.getRetornoProcessamentoSefaz() != null)
			return super.getRetornoProcessamentoSefaz().getDescricao();
		return null;
	}

	public void setNProtEncerramento(Long nProtEncerramento) {
		this.nProtEncerramento = nProtEncerramento;
	}

	public void setDataEncerramento(Date dataEncerramento) {
		this.dataEncerramento = dataEncerramento;
	}
	
	public void setDataEnvioEncerramento(Date dataEnvioEncerramento) {
		this.dataEnvioEncerramento = dataEnvioEncerramento;
	}

	public void setXmlEncerramento(String xmlEncerramento) {
		this.xmlEncerramento = xmlEncerramento;
	}
	
	/**
	 * Null clears the message; any other code becomes a Mensagem built for MODELO_ME.MDFE, so the
	 * model passed here must match getModelo.
	 */
	public void setCodigoRetornoEncerramento(Integer cod) {
		if (cod == null)
			setRetornoEncerramento(null);
		else
			setRetornoEncerramento(MensagemBuilder.mensagem(cod, MODELO_ME.MDFE));
	}

	public void setRetornoEncerramento(Mensagem retornoEncerramento) {
		this.retornoEncerramento = retornoEncerramento;
	}

	@Transient
	@Override
	protected MODELO_ME getModelo() {
		return MODELO_ME.MDFE;
	}
}
