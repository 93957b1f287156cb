/*
 * JPA entity recording one stretch of connection for a peripheral: when it started, the last
 * consecutive connection time and whether it is the active record. novoRegistro creates such a
 * record and also sets it as the peripheral's in-memory active connection.
 */
package br.com.zenmeren.me.entidade.periferico;

import java.util.Date;

import javax.persistence.CascadeType;
import javax.persistence.Column;
import javax.persistence.Entity;
import javax.persistence.GeneratedValue;
import javax.persistence.GenerationType;
import javax.persistence.Id;
import javax.persistence.JoinColumn;
import javax.persistence.ManyToOne;
import javax.persistence.SequenceGenerator;
import javax.persistence.Table;
import javax.persistence.Temporal;
import javax.persistence.TemporalType;

import org.utils.core.domain.base.TransferObject;

@Entity
@Table(name = "periferico_reg_conexao")
public class EPerifericoRegistroConexao extends TransferObject<Long>{

	private static final long serialVersionUID = 9091267757585427841L;

	private EPeriferico periferico;
	private Date dataInicioConexao;
	private Date dataUltimaConexaoConsecutiva;
	/**
	 * Primitive field behind Boolean accessors: the getter always returns a non-null value, and
	 * passing null to the setter throws NullPointerException on unboxing.
	 */
	private boolean ultimoRegistroAtivo;
	
	@Override
	@Id
	@GeneratedValue(strategy = GenerationType.AUTO, generator = "seq_id_perif_regcon")
	@SequenceGenerator(name = "seq_id_perif_regcon", allocationSize = 1, sequenceName = "seq_id_perif_regcon")
	@Column(name = "id_perif_regcon")
	public Long getId() {
		return id;
	}

	@ManyToOne(cascade= {CascadeType.PERSIST, CascadeType.MERGE, CascadeType.REFRESH})
	@JoinColumn(name = "id_periferico", nullable = false)
	public EPeriferico getPeriferico() {
		return periferico;
	}

	public void setPeriferico(EPeriferico periferico) {
		this.periferico = periferico;
	}

	@Temporal(TemporalType.TIMESTAMP)
	@Column(name = "data_prim_conexao", nullable = false)
	public Date getDataInicioConexao() {
		return dataInicioConexao;
	}

	public void setDataInicioConexao(Date dataPrimeiraConexao) {
		this.dataInicioConexao = dataPrimeiraConexao;
	}

	@Temporal(TemporalType.TIMESTAMP)
	@Column(name = "data_ult_conexao", nullable = false)
	public Date getDataUltimaConexaoConsecutiva() {
		return dataUltimaConexaoConsecutiva;
	}

	public void setDataUltimaConexaoConsecutiva(Date dataTerminoConexao) {
		this.dataUltimaConexaoConsecutiva = dataTerminoConexao;
	}

	@Column(name = "ultimo_registro_ativo", nullable = false)
	public Boolean getUltimoRegistroAtivo() {
		return ultimoRegistroAtivo;
	}

	public void setUltimoRegistroAtivo(Boolean ultimoRegistroAtivo) {
		this.ultimoRegistroAtivo = ultimoRegistroAtivo;
	}

	
	/**
	 * The peripheral must be non-null; otherwise the call fails at the back link, after the new
	 * record has already been given the null owner.
	 */
	public static EPerifericoRegistroConexao novoRegistro(EPeriferico periferico) {
		EPerifericoRegistroConexao regCon = new EPerifericoRegistroConexao();
		regCon.setPeriferico(periferico);
		// One Date instance is stored in both fields, so the start and last-connection times are
		// equal and share the same object.
		Date now = new Date();
		regCon.setDataInicioConexao(now);
		regCon.setDataUltimaConexaoConsecutiva(now);
		regCon.setUltimoRegistroAtivo(true);
		// Sets only the peripheral's transient field, so the record must still be persisted
		// through the usual means.
		periferico.setRegistroConexaoAtivo(regCon);
		return regCon;
	}

	
}
