/*
 * JPA entity for one consulta_destinatario row, holding the request's uf, ambiente, cnpjDest and
 * nsuConsulta plus the returned NSU, status code and response time. Annotations sit on getters, so
 * the mapping is property-based. The typed values UF, TIPO_AMBIENTE, UCpfCnpj and Mensagem are
 * @Transient and are persisted through paired String or Integer properties that convert on every
 * read and write. Received messages link back through their own consultaDestinatario property, and
 * two indicator fields live only in memory.
 */
package br.com.zenmeren.me.entidade.consulta;

import br.com.zenmeren.dfeholder.enums.MODELO_ME;
import br.com.zenmeren.dfeholder.enums.TIPO_AMBIENTE;
import br.com.zenmeren.mensagem.Mensagem;
import br.com.zenmeren.mensagem.MensagemBuilder;
import br.com.zenmeren.recebe.entidade.EMeRecebida;
import br.com.zenmeren.util.UCpfCnpj;
import br.com.zenmeren.util.UF;

import java.util.Date;
import java.util.List;

import javax.persistence.CascadeType;
import javax.persistence.Column;
import javax.persistence.Entity;
import javax.persistence.GeneratedValue;
import javax.persistence.GenerationType;
import javax.persistence.Id;
import javax.persistence.OneToMany;
import javax.persistence.SequenceGenerator;
import javax.persistence.Table;
import javax.persistence.Temporal;
import javax.persistence.TemporalType;
import javax.persistence.Transient;

import org.apache.commons.lang3.StringUtils;
import org.utils.core.domain.base.TransferObject;

/**
 * Representacao de uma consulta de manifestacao
 * de destinatario.
 * 
 * Se recebido algum documento, ele vai
 * referenciar a consulta.
 * 
 */
@Entity
@Table(name="consulta_destinatario")
public class EConsultaDestinatario extends TransferObject<Long> {

	private static final long serialVersionUID = -3239452921870658957L;
	
	// Parametros da consulta
	private UF uf;
	private TIPO_AMBIENTE ambiente;
	private UCpfCnpj cnpjDest;
	private String nsuConsulta;
	
	// Dados do retorno
	private String nsuRetornado;
	private Mensagem cstat;
	private Date dataHoraResposta;
	
	// Mensagens recebidas (zero a muitos)
	private List<EMeRecebida> mensagensRecebidas;

	/**
	 * The id comes from seq_id_consulta_destinatario with allocationSize 1, so each insert takes
	 * the next sequence value rather than drawing from a preallocated block.
	 */
	@Override
	@Id @GeneratedValue(strategy=GenerationType.AUTO, generator="seq_id_consulta_destinatario")
	@SequenceGenerator(name="seq_id_consulta_destinatario", allocationSize=1, sequenceName="seq_id_consulta_destinatario")
	@Column(name="id_consulta_destinatario")
	public Long getId() {
		return id;
	}
	
	@Transient
	public UF getUf() { return uf; }
	/**
	 * Stores getSigla() of the uf in a 2-character column; JPA writes the value back on load
	 * through setUfString.
	 */
	@Column(name="uf_consulta", nullable=false, length=2)
	public String getUfString() { if(getUf() != null) { return getUf().getSigla(); } else { return null; } }
	@Transient
	public TIPO_AMBIENTE getAmbiente() { return ambiente; }
	/**
	 * Stores the enum's integer value; null stays null.
	 */
	@Column(name="ambiente")
	public Integer getAmbienteInt() { if(getAmbiente() != null) { return getAmbiente().getValue(); } else { return null; } }
	@Transient
	public UCpfCnpj getCnpjDest() { return cnpjDest; }
	/**
	 * Stores getNoMask() of the value in a 14-character column.
	 */
	@Column(name="cnpj_dest", length=14, nullable=false)
	public String getCnpjDestString() { if(getCnpjDest() != null) { return getCnpjDest().getNoMask(); } else { return null; } }
	
	
	@Column(name="nsu_consulta", nullable=false, length=25)
	public String getNsuConsulta() { return nsuConsulta; }
	@Column(name="nsu_retornado", length=25)
	public String getNsuRetornado() { return nsuRetornado; }
	@Transient
	public Mensagem getCstat() { return cstat; }
	/**
	 * Only the numeric code of the Mensagem is stored; the full object is rebuilt on load by
	 * setCstatInt.
	 */
	@Column(name="cstat")
	public Integer getCstatInt() { Mensagem r = getCstat(); return r != null ? r.getCodigo() : null; }
	@Column(name="dh_resposta")
	@Temporal(TemporalType.TIMESTAMP)
	public Date getDataHoraResposta() { return dataHoraResposta; }
	
	/**
	 * Inverse side: the foreign key belongs to EMeRecebida.consultaDestinatario, and with cascade
	 * REFRESH only, persisting or removing this entity does not persist or remove the messages.
	 */
	@OneToMany(mappedBy="consultaDestinatario", cascade=CascadeType.REFRESH)
	public List<EMeRecebida> getMensagensRecebidas() {
		return mensagensRecebidas;
	}
	
	public void setUf(UF uf) { this.uf = uf; }
	/**
	 * Rebuilds uf through UF.fromSigla when JPA loads the row.
	 */
	public void setUfString(String ufString) { if(ufString != null) { setUf(UF.fromSigla(ufString)); } else { setUf(null); } }
	public void setAmbiente(TIPO_AMBIENTE ambiente) { this.ambiente = ambiente; }
	/**
	 * Rebuilds the enum through TIPO_AMBIENTE.fromValue.
	 */
	public void setAmbienteInt(Integer ambienteInt) { if(ambienteInt != null) { setAmbiente(TIPO_AMBIENTE.fromValue(ambienteInt)); } else { setAmbiente(null); } }
	public void setCnpjDest(UCpfCnpj cnpjDest) { this.cnpjDest = cnpjDest; }
	/**
	 * Unlike the other converters, this one clears the value for blank text as well as null, so an
	 * empty or whitespace column reads back as null.
	 */
	public void setCnpjDestString(String cnpjDestString) { if(StringUtils.isNotBlank(cnpjDestString)) { setCnpjDest(new UCpfCnpj(cnpjDestString)); } else { setCnpjDest(null); } }
	
	public void setNsuConsulta(String nsuConsulta) { this.nsuConsulta = nsuConsulta; }
	public void setNsuRetornado(String nsuRetornado) { this.nsuRetornado = nsuRetornado; }
	public void setCstat(Mensagem cstat) { this.cstat = cstat; }
	/**
	 * The Mensagem is always rebuilt under MODELO_ME.NFE, whatever document the query concerned; a
	 * stored code c becomes MensagemBuilder.mensagem(c, MODELO_ME.NFE).
	 */
	public void setCstatInt(Integer cstatInt) { if(cstatInt != null) { setCstat(MensagemBuilder.mensagem(cstatInt, MODELO_ME.NFE)); } else { setCstat(null); } }
	public void setDataHoraResposta(Date dataHoraResposta) { this.dataHoraResposta = dataHoraResposta; }
	
	public void setMensagensRecebidas(List<EMeRecebida> mensagensRecebidas) {
		this.mensagensRecebidas = mensagensRecebidas;
	}

	/**
	 * Lists both the typed and the converted form of each property, plus the indicators and the
	 * received messages.
	 */
	@Override
	public String toString() {
		return new StringBuilder("EConsultaDestinatario [")
				.append("getId()=").append(getId())
				.append(", getUf()=").append(getUf())
				.append(", getUfString()=").append(getUfString())
				.append(", getAmbiente()=").append(getAmbiente())
				.append(", getAmbienteInt()=").append(getAmbienteInt())
				.append(", getCnpjDest()=").append(getCnpjDest())
				.append(", getCnpjDestString()=").append(getCnpjDestString())
				.append(", getIndicadorNFe()=").append(getIndicadorNFe())
				.append(", getIndicadorEmit()=").append(getIndicadorEmit())
				.append(", getNsuConsulta()=").append(getNsuConsulta())
				.append(", getNsuRetornado()=").append(getNsuRetornado())
				.append(", getCstat()=").append(getCstat())
				.append(", getCstatInt()=").append(getCstatInt())
				.append(", getDataHoraResposta()=").append(getDataHoraResposta())
				.append(", getMensagensRecebidas()=").append(getMensagensRecebidas())
				.append("]").toString();
	}
	
	private Integer indicadorNFe = 0;
	private Integer indicadorEmit = 0;
	
	@Transient
	public Integer getIndicadorNFe() { return indicadorNFe; }
	@Transient
	public Integer getIndicadorEmit() { return indicadorEmit; }
	public void setIndicadorNFe(Integer indicadorNFe) { this.indicadorNFe = indicadorNFe; }
	public void setIndicadorEmit(Integer indicadorEmit) { this.indicadorEmit = indicadorEmit; }

	
	
}
