/*
 * Event subtype stored under the discriminator evento_tp_emis that may point to a branch through
 * id_filial.
 */
package br.com.zenmeren.me.entidade;

import br.com.zenmeren.nfe.entidade.EFilial;

import javax.persistence.DiscriminatorValue;
import javax.persistence.Entity;
import javax.persistence.JoinColumn;
import javax.persistence.ManyToOne;

@Entity
@DiscriminatorValue("evento_tp_emis")
public class EEventoTipoEmissao extends EEvento
{

	private static final long	serialVersionUID	= -9038007431464055016L;
	private EFilial				filial;

	public EEventoTipoEmissao()
	{
		super();
	}

	public EEventoTipoEmissao(TipoEvento tipoEvento)
	{
		super(tipoEvento);
	}

	/**
	 * The link is optional, so these events can be persisted with no branch and a null id_filial.
	 */
	@ManyToOne(optional = true)
	@JoinColumn(name = "id_filial")
	public EFilial getFilial()
	{
		return filial;
	}

	public void setFilial(EFilial filial)
	{
		this.filial = filial;
	}
}
