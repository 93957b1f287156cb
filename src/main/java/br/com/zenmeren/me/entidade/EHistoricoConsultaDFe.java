/*
 * JPA entity in table nf_historicoConsultaDFe that records a recipient base CNPJ together with the
 * timestamp of its last DFe query. Its id is inherited from TransferObject.
 */
package br.com.zenmeren.me.entidade;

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

import org.utils.core.domain.base.TransferObject;

@Entity
@Table(name = "nf_historicoConsultaDFe")
public class EHistoricoConsultaDFe extends TransferObject<Long>
{
	private static final long	serialVersionUID	= -2527026515655704291L;
	private Date				dataUltimaConsulta;
	private String				cnpjBaseDest;

	public EHistoricoConsultaDFe()
	{
		super();
	}

	/**
	 * Overrides getId to attach the mapping. The inherited id field is generated through the
	 * sequence seq_id_historicoConsultaDFe, and allocationSize 1 means one sequence call per
	 * insert. The value is stored in column id_mensagem_eletronica.
	 */
	@Override
	@Id
	@GeneratedValue(strategy = GenerationType.AUTO, generator = "seq_id_historicoConsultaDFe")
	@SequenceGenerator(name = "seq_id_historicoConsultaDFe", allocationSize = 1, sequenceName = "seq_id_historicoConsultaDFe")
	@Column(name = "id_mensagem_eletronica")
	public Long getId()
	{
		return id;
	}

	/**
	 * TIMESTAMP keeps both the date and the time of day.
	 */
	@Temporal(value = TemporalType.TIMESTAMP)
	@Column(name = "data_ultima_consulta")
	public Date getDataUltimaConsulta()
	{
		return dataUltimaConsulta;
	}

	public void setDataUltimaConsulta(Date dataUltimaConsulta)
	{
		this.dataUltimaConsulta = dataUltimaConsulta;
	}

	@Column(name = "cnpj_base_dest")
	public String getCnpjBaseDest()
	{
		return cnpjBaseDest;
	}

	public void setCnpjBaseDest(String cnpjBaseDest)
	{
		this.cnpjBaseDest = cnpjBaseDest;
	}
}
