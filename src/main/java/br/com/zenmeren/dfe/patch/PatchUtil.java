package br.com.zenmeren.dfe.patch;

import java.sql.Connection;
import java.sql.SQLException;

/**
 * Diferencas de SQL entre os bancos suportados.
 */
public class PatchUtil {

	private PatchUtil() {
	}

	/**
	 * O nome da funcao de substring do banco da conexao: substr no Oracle, SQLite e DB2, substring nos
	 * demais (PostgreSQL, SQL Server, MySQL).
	 */
	public static String getComandoSubstring(Connection conexao) throws SQLException {
		// The product name is lowercased so the match ignores case, e.g. "Oracle" matches
		// "oracle".
		String banco = conexao.getMetaData().getDatabaseProductName().toLowerCase();
		if (banco.contains("oracle") || banco.contains("sqlite") || banco.contains("db2")) {
			return "substr";
		}
		// Any database not listed above gets substring.
		return "substring";
	}
}
