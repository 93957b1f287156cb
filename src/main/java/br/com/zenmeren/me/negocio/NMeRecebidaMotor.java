/*
 * Adds no members of its own; all behaviour comes from NMeRecebidaBase.
 */
package br.com.zenmeren.me.negocio;

import br.com.zenmeren.recebe.negocio.NMeRecebidaBase;

public class NMeRecebidaMotor extends NMeRecebidaBase {
	
	private static final long serialVersionUID = 1L;

}
