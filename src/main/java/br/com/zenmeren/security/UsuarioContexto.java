package br.com.zenmeren.security;

import br.com.zenmeren.nfe.entidade.EUsuario;

/**
 * Usuario da operacao em curso. O motor nao tem login: nao ha usuario no contexto, e o que ele faz
 * conta como automatico.
 */
public class UsuarioContexto {

	private UsuarioContexto() {
	}

	/** O usuario que fez a operacao em curso, ou null quando ela e automatica. */
	public static EUsuario getUsuarioCorrente() {
		// Always null here, so callers must treat null as an automatic operation.
		return null;
	}
}
