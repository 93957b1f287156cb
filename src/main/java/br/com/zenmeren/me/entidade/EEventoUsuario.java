/*
 * Event subtype with no extra state, persisted under the discriminator value evento_usuario and
 * built with or without a TipoEvento.
 */
package br.com.zenmeren.me.entidade;

import javax.persistence.DiscriminatorValue;
import javax.persistence.Entity;

@Entity
@DiscriminatorValue("evento_usuario")
public class EEventoUsuario extends EEvento
{

	private static final long	serialVersionUID	= 289173578757978768L;

	public EEventoUsuario()
	{
		super();
	}

	public EEventoUsuario(TipoEvento tipoEvento)
	{
		super(tipoEvento);
	}
}
