/*
 * Singleton that records in SQLite each DFe number handed to an order, with the full orderId plus
 * series, model, CNPJ, environment and a millisecond timestamp. The table has no key, so an order
 * can hold several rows; find returns the newest one. createWithRetry adds rows with up to three
 * attempts, delete and deleteWhereDataBefore remove them, and getAll and reinicializa export and
 * replace the whole table. Each call opens and closes its own connection, and the table is created
 * on demand.
 */
package br.com.zenmeren.localdatabase.repository;

import br.com.zenmeren.localdatabase.SQLiteServer;
import br.com.zenmeren.localdatabase.sequence.DFeSequenceCacheModel;

import java.sql.Connection;
import java.sql.PreparedStatement;
import java.sql.ResultSet;
import java.sql.SQLException;
import java.sql.Statement;
import java.sql.Types;
import java.util.ArrayList;
import java.util.Date;
import java.util.List;

import org.apache.log4j.Logger;

/**
 * Cache do DFe Sequence no banco local: o numero entregue a cada pedido. O registro guarda o
 * orderId inteiro; as buscas e exclusoes recebem o orderId sem os 6 ultimos caracteres (a data),
 * e comparam com o orderId guardado truncado do mesmo modo.
 */
public final class DFeSequenceCacheRepository {

	private static final Logger LOG = Logger.getLogger(DFeSequenceCacheRepository.class);

	/**
	 * There is no primary or unique key, so duplicate rows are accepted and delete removes all of
	 * them. data is NOT NULL, which is why inserir substitutes the current time when none is
	 * given.
	 */
	private static final String CRIAR_TABELA = "CREATE TABLE IF NOT EXISTS dfe_sequence_cache ("
			+ "order_id TEXT NOT NULL, numero_retornado INTEGER, serie INTEGER, modelo INTEGER, cnpj TEXT, tipo_ambiente INTEGER, "
			+ "data INTEGER NOT NULL)";

	/** O orderId guardado sem os 6 ultimos caracteres, quando tem mais que 6. */
	private static final String ORDER_ID_TRUNCADO = "(CASE WHEN length(order_id) > 6 THEN substr(order_id, 1, length(order_id) - 6) ELSE order_id END)";

	/**
	 * Column order matters: inserir binds and ler reads by these positions (1 = numero_retornado …
	 * 7 = data). Change all three together.
	 */
	private static final String COLUNAS = "numero_retornado, order_id, serie, modelo, cnpj, tipo_ambiente, data";

	/**
	 * Three attempts with 200 ms between them add at most two pauses, 400 ms of sleep in total.
	 */
	private static final int TENTATIVAS = 3;

	private static final long ESPERA_ENTRE_TENTATIVAS_MS = 200;

	private static final DFeSequenceCacheRepository instance = new DFeSequenceCacheRepository();

	private DFeSequenceCacheRepository() {
	}

	public static DFeSequenceCacheRepository getInstance() {
		return instance;
	}

	/** Conexao com a tabela garantida (o banco pode ter sido reaberto noutra pasta). */
	private Connection getConnection() throws SQLException {
		Connection conn = SQLiteServer.getConnection();
		try (Statement st = conn.createStatement()) {
			st.execute(CRIAR_TABELA);
		} catch (SQLException e) {
			conn.close();
			throw e;
		}
		return conn;
	}

	/** @return o registro mais recente do pedido para o CNPJ, modelo e ambiente, ou null */
	public DFeSequenceCacheModel find(String orderIdTruncado, String cnpj, Integer modelo, Integer tipoAmbiente) throws SQLException {
		// Truncation example: a stored "PED0001240115" (13 characters) compares as "PED0001", so
		// the caller passes "PED0001". A stored id of 6 characters or fewer compares whole. The
		// rowid ordering breaks ties between rows with the same data.
		String sql = "SELECT " + COLUNAS + " FROM dfe_sequence_cache WHERE " + ORDER_ID_TRUNCADO
				+ " = ? AND cnpj = ? AND modelo = ? AND tipo_ambiente = ? ORDER BY data DESC, rowid DESC LIMIT 1";
		try (Connection conn = getConnection(); PreparedStatement ps = conn.prepareStatement(sql)) {
			ps.setString(1, orderIdTruncado);
			ps.setString(2, cnpj);
			// A null modelo, cnpj or tipoAmbiente makes "= NULL", which is never true in SQL, so
			// such a search returns null.
			ps.setObject(3, modelo, Types.INTEGER);
			ps.setObject(4, tipoAmbiente, Types.INTEGER);
			try (ResultSet rs = ps.executeQuery()) {
				return rs.next() ? ler(rs) : null;
			}
		}
	}

	/** Grava o registro, tentando de novo algumas vezes quando o banco falha (ex.: ocupado). */
	public void createWithRetry(DFeSequenceCacheModel model) throws SQLException {
		// getConnection is inside the loop, so a failure to open the database or create the table
		// is retried too. On the third failure the last SQLException propagates.
		for (int tentativa = 1;; tentativa++) {
			try (Connection conn = getConnection()) {
				inserir(conn, model);
				return;
			} catch (SQLException e) {
				if (tentativa >= TENTATIVAS) {
					throw e;
				}
				LOG.warn("Falha ao gravar cache de DFe Sequence (tentativa " + tentativa + " de " + TENTATIVAS + "): " + e.getMessage());
				try {
					Thread.sleep(ESPERA_ENTRE_TENTATIVAS_MS);
				} catch (InterruptedException ie) {
					// The interrupt flag is restored, and the SQLException is rethrown instead of
					// InterruptedException, so the method's signature stays the same.
					Thread.currentThread().interrupt();
					throw e;
				}
			}
		}
	}

	/**
	 * Every matching row goes, duplicates included. A null argument matches nothing and deletes
	 * nothing.
	 */
	public void delete(String orderIdTruncado, String cnpj, Integer modelo, Integer serie, Integer tipoAmbiente) throws SQLException {
		String sql = "DELETE FROM dfe_sequence_cache WHERE " + ORDER_ID_TRUNCADO
				+ " = ? AND cnpj = ? AND modelo = ? AND serie = ? AND tipo_ambiente = ?";
		try (Connection conn = getConnection(); PreparedStatement ps = conn.prepareStatement(sql)) {
			ps.setString(1, orderIdTruncado);
			ps.setString(2, cnpj);
			ps.setObject(3, modelo, Types.INTEGER);
			ps.setObject(4, serie, Types.INTEGER);
			ps.setObject(5, tipoAmbiente, Types.INTEGER);
			ps.executeUpdate();
		}
	}

	/** Apaga os registros gravados antes da data limite. */
	public void deleteWhereDataBefore(Date dataLimite) throws SQLException {
		// The comparison is strict: a row stamped exactly at dataLimite stays. dataLimite must not
		// be null, and it is compared in the same epoch milliseconds that inserir stores.
		try (Connection conn = getConnection(); PreparedStatement ps = conn.prepareStatement("DELETE FROM dfe_sequence_cache WHERE data < ?")) {
			ps.setLong(1, dataLimite.getTime());
			LOG.info("Registros de cache de DFe Sequence expirados apagados: " + ps.executeUpdate());
		}
	}

	/**
	 * Oldest first, by data.
	 */
	public List<DFeSequenceCacheModel> getAll() throws SQLException {
		List<DFeSequenceCacheModel> lista = new ArrayList<>();
		try (Connection conn = getConnection(); Statement st = conn.createStatement();
				ResultSet rs = st.executeQuery("SELECT " + COLUNAS + " FROM dfe_sequence_cache ORDER BY data")) {
			while (rs.next()) {
				lista.add(ler(rs));
			}
		}
		return lista;
	}

	/** Troca todos os registros pelos da lista, numa transacao. */
	public synchronized void reinicializa(List<DFeSequenceCacheModel> lista) throws SQLException {
		// The DELETE and all inserts commit together. If any insert fails, the rollback keeps the
		// old rows. A null list empties the table. synchronized excludes only other reinicializa
		// calls; the other methods here take no lock.
		try (Connection conn = getConnection()) {
			conn.setAutoCommit(false);
			try {
				try (Statement st = conn.createStatement()) {
					st.executeUpdate("DELETE FROM dfe_sequence_cache");
				}
				if (lista != null) {
					for (DFeSequenceCacheModel model : lista) {
						inserir(conn, model);
					}
				}
				conn.commit();
			} catch (SQLException e) {
				conn.rollback();
				throw e;
			}
		}
	}

	private void inserir(Connection conn, DFeSequenceCacheModel model) throws SQLException {
		String sql = "INSERT INTO dfe_sequence_cache (" + COLUNAS + ") VALUES (?, ?, ?, ?, ?, ?, ?)";
		try (PreparedStatement ps = conn.prepareStatement(sql)) {
			ps.setObject(1, model.getNumeroRetornado(), Types.INTEGER);
			ps.setString(2, model.getOrderId());
			ps.setObject(3, model.getSerie(), Types.INTEGER);
			ps.setObject(4, model.getModelo(), Types.INTEGER);
			ps.setString(5, model.getCnpj());
			ps.setObject(6, model.getTipoAmbiente(), Types.INTEGER);
			// A null data is stored as the current time, which satisfies the NOT NULL column.
			ps.setLong(7, (model.getData() != null ? model.getData() : new Date()).getTime());
			ps.executeUpdate();
		}
	}

	private static DFeSequenceCacheModel ler(ResultSet rs) throws SQLException {
		// data is NOT NULL, so getLong always reads a real timestamp here.
		return new DFeSequenceCacheModel(getInteger(rs, 1), rs.getString(2), getInteger(rs, 3), getInteger(rs, 4), rs.getString(5),
				getInteger(rs, 6), new Date(rs.getLong(7)));
	}

	private static Integer getInteger(ResultSet rs, int coluna) throws SQLException {
		// wasNull must be checked immediately after getInt, before any other column is read.
		int valor = rs.getInt(coluna);
		return rs.wasNull() ? null : valor;
	}
}
