package br.com.zenmeren.localdatabase;

import java.io.File;
import java.sql.Connection;
import java.sql.DriverManager;
import java.sql.SQLException;

import org.apache.log4j.Logger;

/**
 * Banco de dados local do periferico: um arquivo SQLite (localdatabase.db) na pasta de configuracao.
 */
public final class SQLiteServer {

	private static final Logger LOG = Logger.getLogger(SQLiteServer.class);

	public static final String NOME_ARQUIVO = "localdatabase.db";

	/**
	 * Null until inicializarDB succeeds, and set back to null if the test connection fails.
	 * getConnection then refuses instead of opening a bad path.
	 */
	private static String url;

	private SQLiteServer() {
	}

	/**
	 * Abre (criando, se preciso) o banco na pasta dada. Uma falha fica no log e o banco segue
	 * indisponivel.
	 */
	public static synchronized void inicializarDB(String pasta) {
		File arquivo = new File(pasta, NOME_ARQUIVO);
		// Creates the folder when it is missing. If it cannot, the method returns and url keeps
		// whatever value it had before.
		if (!arquivo.getParentFile().isDirectory() && !arquivo.getParentFile().mkdirs()) {
			LOG.error("Pasta do banco local inexistente: " + pasta);
			return;
		}
		url = "jdbc:sqlite:" + arquivo.getAbsolutePath();
		// Opens one connection now so a bad path shows up in the log at startup. SQLite creates
		// the file if it does not exist.
		try (Connection conn = getConnection()) {
			LOG.info("Banco local: " + arquivo.getAbsolutePath() + " (SQLite " + conn.getMetaData().getDatabaseProductVersion() + ")");
		} catch (SQLException e) {
			LOG.error("Falha ao abrir o banco local " + arquivo.getAbsolutePath() + ": " + e.getMessage(), e);
			url = null;
		}
	}

	/** Nova conexao com o banco local; exige inicializarDB antes. */
	public static Connection getConnection() throws SQLException {
		if (url == null) {
			throw new SQLException("Banco local nao inicializado");
		}
		// Each call opens a new connection, and the caller must close it.
		return DriverManager.getConnection(url);
	}
}
