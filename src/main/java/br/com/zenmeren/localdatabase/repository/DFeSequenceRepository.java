/*
 * Singleton over the dfe_sequence table, whose primary key (cnpj, serie, modelo, tipo_ambiente)
 * gives one next-number counter per key. getNext reads the counter, writes it plus one in the same
 * transaction and returns the value read, so successive calls hand out 10, 11, 12. The other
 * methods create, move, delete, check, list or replace whole rows. getNext, create, update, delete
 * and reinicializa are synchronized on the singleton, so they run one at a time within this
 * process. Each call opens its own connection, and the table is created on demand.
 */
package br.com.zenmeren.localdatabase.repository;

import br.com.zenmeren.localdatabase.SQLiteServer;
import br.com.zenmeren.localdatabase.sequence.DFeSequenceModel;

import java.sql.Connection;
import java.sql.PreparedStatement;
import java.sql.ResultSet;
import java.sql.SQLException;
import java.sql.Statement;
import java.sql.Types;
import java.util.ArrayList;
import java.util.List;

/**
 * Tabela do DFe Sequence no banco local: o proximo numero a emitir por CNPJ, serie, modelo e
 * ambiente (um registro por chave).
 */
public final class DFeSequenceRepository {

	private static final String CRIAR_TABELA = "CREATE TABLE IF NOT EXISTS dfe_sequence ("
			+ "cnpj TEXT NOT NULL, serie INTEGER NOT NULL, modelo INTEGER NOT NULL, tipo_ambiente INTEGER NOT NULL, "
			+ "proximo_numero INTEGER NOT NULL, PRIMARY KEY (cnpj, serie, modelo, tipo_ambiente))";

	/**
	 * Placeholder order is cnpj, serie, modelo, tipo_ambiente; setChave binds exactly this order.
	 */
	private static final String CHAVE = "cnpj = ? AND serie = ? AND modelo = ? AND tipo_ambiente = ?";

	private static final DFeSequenceRepository instance = new DFeSequenceRepository();

	private DFeSequenceRepository() {
	}

	public static DFeSequenceRepository getInstance() {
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

	/**
	 * Entrega o numero guardado para a chave e guarda o seguinte, numa transacao.
	 *
	 * @return o registro com o numero a usar agora, ou null se nao houver registro para a chave
	 */
	public synchronized DFeSequenceModel getNext(String cnpj, Integer serie, Integer modelo, Integer tipoAmbiente) throws SQLException {
		try (Connection conn = getConnection()) {
			conn.setAutoCommit(false);
			try {
				// Kept as Integer so that null can mean "no row for this key". proximo_numero is
				// NOT NULL, so getInt reads the real value.
				Integer numero = null;
				try (PreparedStatement ps = conn.prepareStatement("SELECT proximo_numero FROM dfe_sequence WHERE " + CHAVE)) {
					setChave(ps, 1, cnpj, serie, modelo, tipoAmbiente);
					try (ResultSet rs = ps.executeQuery()) {
						if (rs.next()) {
							numero = rs.getInt(1);
						}
					}
				}
				if (numero == null) {
					// No row is created for an unknown key. The caller must create one first, or
					// it keeps getting null.
					conn.rollback();
					return null;
				}
				try (PreparedStatement ps = conn.prepareStatement("UPDATE dfe_sequence SET proximo_numero = ? WHERE " + CHAVE)) {
					// For example, a stored 41 is returned as 41 and 42 is saved. The key starts
					// at parameter 2 because parameter 1 is the new number. At Integer.MAX_VALUE,
					// int addition wraps to Integer.MIN_VALUE.
					ps.setInt(1, numero + 1);
					setChave(ps, 2, cnpj, serie, modelo, tipoAmbiente);
					ps.executeUpdate();
				}
				conn.commit();
				return new DFeSequenceModel(numero, serie, modelo, cnpj, tipoAmbiente);
			} catch (SQLException e) {
				// A failed read or update is rolled back, so the counter never advances without a
				// number being returned.
				conn.rollback();
				throw e;
			}
		}
	}

	public synchronized void create(DFeSequenceModel model) throws SQLException {
		try (Connection conn = getConnection()) {
			// Inserting an existing key violates the primary key and throws SQLException.
			inserir(conn, model);
		}
	}

	public synchronized void update(DFeSequenceModel de, DFeSequenceModel para) throws SQLException {
		// Parameters 1 to 4 take the new key, 5 the next number and 6 to 9 the old key, so this
		// can move a counter to another key. A new key already in use fails on the primary key. An
		// unknown old key updates nothing, silently.
		String sql = "UPDATE dfe_sequence SET cnpj = ?, serie = ?, modelo = ?, tipo_ambiente = ?, proximo_numero = ? WHERE " + CHAVE;
		try (Connection conn = getConnection(); PreparedStatement ps = conn.prepareStatement(sql)) {
			setChave(ps, 1, para.getCnpj(), para.getSerie(), para.getModelo(), para.getTipoAmbiente());
			ps.setObject(5, para.getProximoNumero(), Types.INTEGER);
			setChave(ps, 6, de.getCnpj(), de.getSerie(), de.getModelo(), de.getTipoAmbiente());
			ps.executeUpdate();
		}
	}

	/**
	 * The signature lists modelo before serie, but setChave binds them in CHAVE's order, so the
	 * query is correct as written.
	 */
	public synchronized void delete(String cnpj, Integer modelo, Integer serie, Integer tipoAmbiente) throws SQLException {
		try (Connection conn = getConnection(); PreparedStatement ps = conn.prepareStatement("DELETE FROM dfe_sequence WHERE " + CHAVE)) {
			setChave(ps, 1, cnpj, serie, modelo, tipoAmbiente);
			ps.executeUpdate();
		}
	}

	public boolean exists(String cnpj, Integer serie, Integer modelo, Integer tipoAmbiente) throws SQLException {
		try (Connection conn = getConnection(); PreparedStatement ps = conn.prepareStatement("SELECT 1 FROM dfe_sequence WHERE " + CHAVE)) {
			setChave(ps, 1, cnpj, serie, modelo, tipoAmbiente);
			try (ResultSet rs = ps.executeQuery()) {
				return rs.next();
			}
		}
	}

	public List<DFeSequenceModel> getAll() throws SQLException {
		List<DFeSequenceModel> lista = new ArrayList<>();
		String sql = "SELECT proximo_numero, serie, modelo, cnpj, tipo_ambiente FROM dfe_sequence ORDER BY cnpj, modelo, serie, tipo_ambiente";
		try (Connection conn = getConnection(); Statement st = conn.createStatement(); ResultSet rs = st.executeQuery(sql)) {
			while (rs.next()) {
				// All columns are NOT NULL, so plain getInt loses nothing here.
				lista.add(new DFeSequenceModel(rs.getInt(1), rs.getInt(2), rs.getInt(3), rs.getString(4), rs.getInt(5)));
			}
		}
		return lista;
	}

	/** Troca todos os registros pelos da lista, numa transacao. */
	public synchronized void reinicializa(List<DFeSequenceModel> lista) throws SQLException {
		// All rows are replaced in one transaction. A duplicate key or null field in the list
		// fails the insert, and the rollback restores the previous rows. A null list empties the
		// table.
		try (Connection conn = getConnection()) {
			conn.setAutoCommit(false);
			try {
				try (Statement st = conn.createStatement()) {
					st.executeUpdate("DELETE FROM dfe_sequence");
				}
				if (lista != null) {
					for (DFeSequenceModel model : lista) {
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

	private void inserir(Connection conn, DFeSequenceModel model) throws SQLException {
		String sql = "INSERT INTO dfe_sequence (cnpj, serie, modelo, tipo_ambiente, proximo_numero) VALUES (?, ?, ?, ?, ?)";
		try (PreparedStatement ps = conn.prepareStatement(sql)) {
			setChave(ps, 1, model.getCnpj(), model.getSerie(), model.getModelo(), model.getTipoAmbiente());
			ps.setObject(5, model.getProximoNumero(), Types.INTEGER);
			ps.executeUpdate();
		}
	}

	/**
	 * Binds four consecutive parameters starting at inicio. A null serie, modelo or tipoAmbiente
	 * becomes SQL NULL, which never matches in a WHERE clause and violates NOT NULL on insert.
	 */
	private static void setChave(PreparedStatement ps, int inicio, String cnpj, Integer serie, Integer modelo, Integer tipoAmbiente)
			throws SQLException {
		ps.setString(inicio, cnpj);
		ps.setObject(inicio + 1, serie, Types.INTEGER);
		ps.setObject(inicio + 2, modelo, Types.INTEGER);
		ps.setObject(inicio + 3, tipoAmbiente, Types.INTEGER);
	}
}
