package br.com.zenmeren.util;

/**
 * Versao do programa, lida do manifesto do jar (Implementation-Version).
 */
public class Version {

	/** Tamanho maximo de verProc e verAplic nos leiautes fiscais. */
	private static final int TAMANHO_MAXIMO = 20;

	private static final String SEM_VERSAO = "desenvolvimento";

	private Version() {
	}

	/** A versao completa, ex.: "3.12.0-b45". */
	public static String getVersionAplication() {
		// With no manifest version, for example when run from classes, the result is
		// "desenvolvimento".
		String versao = Version.class.getPackage() == null ? null : Version.class.getPackage().getImplementationVersion();
		return versao == null || versao.trim().isEmpty() ? SEM_VERSAO : versao.trim();
	}

	/** A versao sem o qualificador (o que vem depois do primeiro "-"), no tamanho dos leiautes, ex.: "3.12.0". */
	public static String getSimplifiedVersion() {
		String versao = getVersionAplication();
		// traco > 0: a string starting with "-" is kept whole. Example: "3.12.0-b45" gives
		// "3.12.0".
		int traco = versao.indexOf('-');
		if (traco > 0) {
			versao = versao.substring(0, traco);
		}
		return versao.length() > TAMANHO_MAXIMO ? versao.substring(0, TAMANHO_MAXIMO) : versao;
	}
}
