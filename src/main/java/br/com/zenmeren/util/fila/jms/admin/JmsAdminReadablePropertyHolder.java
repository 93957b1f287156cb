package br.com.zenmeren.util.fila.jms.admin;

import br.com.zenmeren.util.ReadablePropertyHolder;

/**
 * Administracao JMS de um mecanismo de filas cuja classe e lida, pela chave dada pela subclasse, de
 * um {@link ReadablePropertyHolder}.
 */
public abstract class JmsAdminReadablePropertyHolder
{
	private final String idMecanismo;

	public JmsAdminReadablePropertyHolder()
	{
		// Leaves idMecanismo null.
		this(null);
	}

	public JmsAdminReadablePropertyHolder(String idMecanismo)
	{
		this.idMecanismo = idMecanismo;
	}

	public String getIdMecanismo()
	{
		return idMecanismo;
	}

	/**
	 * Chave, no holder, da classe de administracao JMS.
	 */
	public abstract String getKeyClasseJmsAdmin();

	/**
	 * Holder in which getKeyClasseJmsAdmin is looked up.
	 */
	public abstract ReadablePropertyHolder getPropertyHolder();
}
