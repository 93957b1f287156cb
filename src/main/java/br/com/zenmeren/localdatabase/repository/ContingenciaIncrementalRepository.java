/*
 * Singleton that stores ContingenciaIncremental rows in the SQLite file opened by SQLiteServer,
 * one row per id. Each public call opens a fresh connection through getConnection, which first
 * runs CREATE TABLE IF NOT EXISTS, and closes it before returning. salvar writes a whole record
 * and stamps it with the current time. The two atualizar variants change only retorno, or retorno
 * and chave_off, and find reads a record back. existeProcessamentoAnteriorContingencia is the only
 * method that lets SQLException reach its caller; the rest log the failure.
 */
package br.com.zenmeren.localdatabase.repository;

import br.com.zenmeren.localdatabase.SQLiteServer;
import br.com.zenmeren.localdatabase.dto.ContingenciaIncremental;

import java.sql.Connection;
import java.sql.PreparedStatement;
import java.sql.ResultSet;
import java.sql.SQLException;
import java.sql.Statement;
import java.sql.Types;

import org.apache.log4j.Logger;

/**
 * Registros da contingencia incremental de NFC-e no banco local (ver {@link ContingenciaIncremental}).
 * Uma falha do banco ao gravar ou consultar fica no log e a operacao segue como se nao houvesse
 * registro.
 */
public final class ContingenciaIncrementalRepository {

	private static final Logger LOG = Logger.getLogger(ContingenciaIncrementalRepository.class);

	/**
	 * id is the primary key, so salvar with an existing id replaces the entire row. data_registro
	 * is not part of the DTO; only salvar fills it.
	 */
	private static final String CRIAR_TABELA = "CREATE TABLE IF NOT EXISTS contingencia_incremental ("
			+ "id TEXT PRIMARY KEY, chave_normal TEXT, chave_off TEXT, nome_arquivo TEXT, ambiente INTEGER, serie INTEGER, "
			+ "emitente TEXT, retorno TEXT, data_registro INTEGER NOT NULL)";

	private static final ContingenciaIncrementalRepository instance = new ContingenciaIncrementalRepository();

	private ContingenciaIncrementalRepository() {
	}

	public static ContingenciaIncrementalRepository getInstance() {
		return instance;
	}

	/** Conexao com a tabela garantida (o banco pode ter sido reaberto noutra pasta). */
	private Connection getConnection() throws SQLException {
		Connection conn = SQLiteServer.getConnection();
		try (Statement st = conn.createStatement()) {
			// If creating the table fails, the connection is closed before rethrowing, because the
			// caller's try-with-resources never receives it.
			st.execute(CRIAR_TABELA);
		} catch (SQLException e) {
			conn.close();
			throw e;
		}
		return conn;
	}

	/**
	 * @param idVenda id da venda como aparece no nome do arquivo
	 * @return se ja foi emitida a copia OFF-NFCE (retorno OFF) de um arquivo com este id no nome
	 */
	public boolean existeProcessamentoAnteriorContingencia(String idVenda) throws SQLException {
		// instr is a substring test. For example, idVenda "12" also matches a file named
		// "venda_3120.xml". Only retorno exactly 'OFF' counts; AGUARDANDO_OFF does not.
		String sql = "SELECT 1 FROM contingencia_incremental WHERE retorno = 'OFF' AND instr(nome_arquivo, ?) > 0 LIMIT 1";
		try (Connection conn = getConnection(); PreparedStatement ps = conn.prepareStatement(sql)) {
			ps.setString(1, idVenda);
			try (ResultSet rs = ps.executeQuery()) {
				return rs.next();
			}
		}
	}

	public void salvar(ContingenciaIncremental contingencia) {
		String sql = "INSERT OR REPLACE INTO contingencia_incremental "
				+ "(id, chave_normal, chave_off, nome_arquivo, ambiente, serie, emitente, retorno, data_registro) "
				+ "VALUES (?, ?, ?, ?, ?, ?, ?, ?, ?)";
		try (Connection conn = getConnection(); PreparedStatement ps = conn.prepareStatement(sql)) {
			ps.setString(1, contingencia.getId());
			ps.setString(2, contingencia.getChaveNormal());
			ps.setString(3, contingencia.getChaveOff());
			ps.setString(4, contingencia.getNomeArquivo());
			// setObject with Types.INTEGER stores a null ambiente or serie as SQL NULL instead of
			// failing on unboxing.
			ps.setObject(5, contingencia.getAmbiente(), Types.INTEGER);
			ps.setObject(6, contingencia.getSerie(), Types.INTEGER);
			ps.setString(7, contingencia.getEmitente());
			ps.setString(8, contingencia.getRetorno());
			// Epoch milliseconds of the moment of writing, not of the sale.
			ps.setLong(9, System.currentTimeMillis());
			ps.executeUpdate();
		} catch (SQLException e) {
			// The error is swallowed: the caller cannot tell whether the row was written.
			LOG.error("Falha ao gravar contingencia incremental " + contingencia.getId() + " no banco local: " + e.getMessage(), e);
		}
	}

	/** @return o registro, ou null se nao houver (ou o id for null) */
	public ContingenciaIncremental find(String id) {
		if (id == null) {
			return null;
		}
		String sql = "SELECT chave_normal, chave_off, nome_arquivo, ambiente, serie, emitente, retorno FROM contingencia_incremental WHERE id = ?";
		try (Connection conn = getConnection(); PreparedStatement ps = conn.prepareStatement(sql)) {
			ps.setString(1, id);
			try (ResultSet rs = ps.executeQuery()) {
				if (!rs.next()) {
					return null;
				}
				ContingenciaIncremental contingencia = new ContingenciaIncremental();
				contingencia.setId(id);
				contingencia.setChaveNormal(rs.getString(1));
				contingencia.setChaveOff(rs.getString(2));
				contingencia.setNomeArquivo(rs.getString(3));
				// getInt returns 0 for SQL NULL. Checking wasNull right after keeps a missing
				// value null instead of 0; the same applies to serie.
				int ambiente = rs.getInt(4);
				contingencia.setAmbiente(rs.wasNull() ? null : ambiente);
				int serie = rs.getInt(5);
				contingencia.setSerie(rs.wasNull() ? null : serie);
				contingencia.setEmitente(rs.getString(6));
				contingencia.setRetorno(rs.getString(7));
				return contingencia;
			}
		} catch (SQLException e) {
			LOG.error("Falha ao consultar contingencia incremental " + id + " no banco local: " + e.getMessage(), e);
			// A database failure returns null, which looks the same to the caller as "no record".
			return null;
		}
	}

	public void atualizarStatus(String id, String retorno) {
		atualizar(id, "UPDATE contingencia_incremental SET retorno = ? WHERE id = ?", retorno);
	}

	public void atualizarStatusAndChaveAcessoOff(String id, String retorno, String chaveOff) {
		atualizar(id, "UPDATE contingencia_incremental SET retorno = ?, chave_off = ? WHERE id = ?", retorno, chaveOff);
	}

	/**
	 * Parameters are bound in order: each entry of valores in turn from 1, then id last. Each SQL
	 * string therefore must end with "WHERE id = ?". For atualizarStatusAndChaveAcessoOff, retorno
	 * goes to 1, chaveOff to 2 and id to 3.
	 */
	private void atualizar(String id, String sql, String... valores) {
		try (Connection conn = getConnection(); PreparedStatement ps = conn.prepareStatement(sql)) {
			int i = 1;
			for (String valor : valores) {
				ps.setString(i++, valor);
			}
			ps.setString(i, id);
			// An id with no row updates zero rows and raises no error.
			ps.executeUpdate();
		} catch (SQLException e) {
			LOG.error("Falha ao atualizar contingencia incremental " + id + " no banco local: " + e.getMessage(), e);
		}
	}
}
