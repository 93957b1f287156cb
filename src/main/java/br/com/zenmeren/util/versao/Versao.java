package br.com.zenmeren.util.versao;

import br.com.zenmeren.util.Version;

/**
 * Versao deste cliente, informada ao servidor central.
 */
public class Versao {

	private static final Versao INSTANCE = new Versao();

	private Versao() {
	}

	/**
	 * Eager singleton. The version text is read from Version on each call.
	 */
	public static Versao getInstance() {
		return INSTANCE;
	}

	public String getVersaoCliente() {
		return Version.getVersionAplication();
	}
}
