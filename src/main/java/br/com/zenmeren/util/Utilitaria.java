package br.com.zenmeren.util;

/**
 * Consultas ao sistema operacional e ajuda com excecoes.
 */
public class Utilitaria {

	private Utilitaria() {
	}

	private static String getSistemaOperacional() {
		return System.getProperty("os.name", "").toLowerCase();
	}

	public static boolean isWindows() {
		return getSistemaOperacional().startsWith("windows");
	}

	public static boolean isLinux() {
		return getSistemaOperacional().startsWith("linux");
	}

	/** As mensagens da excecao e das suas causas numa linha. */
	public static String consolidarException(Throwable t) {
		StringBuilder sb = new StringBuilder();
		// Stops when a cause is its own cause, which would otherwise repeat forever. A null t
		// yields "".
		for (Throwable causa = t; causa != null; causa = causa.getCause() == causa ? null : causa.getCause()) {
			if (sb.length() > 0) {
				sb.append(" <- ");
			}
			// A null message is written as "null".
			sb.append(causa.getClass().getSimpleName()).append(": ").append(causa.getMessage());
		}
		return sb.toString();
	}
}
