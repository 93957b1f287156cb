/*
 * Keeps the outcome of each VFP-e step in the local database, keyed by document id and step tag.
 * Every public method takes a connection from getConnection, which creates the table and index the
 * first time, and closes it when done. Reads return the newest row for the pair. Writes either
 * append a row or rewrite the answer of existing rows, and each stamps data_registro, which
 * deletarRespostasExpiradas checks against the configured expiry.
 */
package br.com.zenmeren.localdatabase.repository;

import br.com.zenmeren.localdatabase.SQLiteServer;
import br.com.zenmeren.localdatabase.dto.ResultadoSat;
import br.com.zenmeren.nfe.MEConfig;

import java.sql.Connection;
import java.sql.PreparedStatement;
import java.sql.ResultSet;
import java.sql.SQLException;
import java.sql.Statement;
import java.sql.Types;
import java.util.concurrent.TimeUnit;

import org.apache.log4j.Logger;

/**
 * Resultados dos passos do VFP-e (validador de pagamento eletronico) por documento e etiqueta do
 * passo (EPn, PAGn, VSV&lt;idFila&gt;), no banco local, para que uma venda reenviada nao repita
 * um passo ja feito. Expiram como as respostas do SAT. Uma falha do banco fica no log e a operacao
 * segue como se nao houvesse registro.
 */
public final class ResultadoVfpeRepository {

	private static final Logger LOG = Logger.getLogger(ResultadoVfpeRepository.class);

	private static final String CRIAR_TABELA = "CREATE TABLE IF NOT EXISTS resultado_vfpe ("
			+ "id_documento TEXT NOT NULL, tag TEXT NOT NULL, sessao INTEGER, resposta TEXT, data_registro INTEGER NOT NULL)";

	private static final ResultadoVfpeRepository instance = new ResultadoVfpeRepository();

	/**
	 * Set after the first successful table creation. If threads race here, they only repeat the IF
	 * NOT EXISTS statements, which has no effect the second time.
	 */
	private volatile boolean tabelaCriada;

	private ResultadoVfpeRepository() {
	}

	public static ResultadoVfpeRepository getInstance() {
		return instance;
	}

	private Connection getConnection() throws SQLException {
		Connection conn = SQLiteServer.getConnection();
		if (!tabelaCriada) {
			try (Statement st = conn.createStatement()) {
				st.execute(CRIAR_TABELA);
				// The composite index matches the id_documento and tag filter used by get and by
				// the UPDATE.
				st.execute("CREATE INDEX IF NOT EXISTS idx_resultado_vfpe_id ON resultado_vfpe (id_documento, tag)");
			}
			tabelaCriada = true;
		}
		return conn;
	}

	/** @return o ultimo resultado do passo para o documento, ou null */
	public ResultadoSat get(String idDocumento, String tag) {
		// There is no unique key, so a pair can have several rows; rowid DESC picks the most
		// recently inserted one.
		String sql = "SELECT sessao, resposta FROM resultado_vfpe WHERE id_documento = ? AND tag = ? ORDER BY rowid DESC LIMIT 1";
		try (Connection conn = getConnection(); PreparedStatement ps = conn.prepareStatement(sql)) {
			ps.setString(1, idDocumento);
			ps.setString(2, tag);
			try (ResultSet rs = ps.executeQuery()) {
				if (rs.next()) {
					// getInt gives 0 for SQL NULL. wasNull must be checked right after it, before
					// the answer is read, to tell a missing session from session 0.
					int sessao = rs.getInt(1);
					return new ResultadoSat(rs.wasNull() ? null : sessao, rs.getString(2));
				}
			}
		} catch (SQLException e) {
			LOG.error("Falha ao consultar resultado VFP-e " + tag + " do documento " + idDocumento + " no banco local: " + e.getMessage(), e);
		}
		return null;
	}

	/** @return a resposta do passo para o documento, ou null */
	public String getResultadoOperacao(String idDocumento, String tag) {
		ResultadoSat resultado = get(idDocumento, tag);
		// Null both when no row exists and when the stored answer itself is null.
		return resultado != null ? resultado.getResposta() : null;
	}

	public boolean temResultadoDeOperacaoAnterior(String idDocumento, String tag) {
		// True also for a row whose answer is null. False when the lookup fails, since get logs
		// the error and returns null.
		return get(idDocumento, tag) != null;
	}

	public void atualizarResultadoDeOperacao(String idDocumento, String resultado, String tag) {
		// Rewrites every row of the pair and refreshes data_registro, which restarts its expiry.
		// With no matching row nothing is written and nothing is reported.
		String sql = "UPDATE resultado_vfpe SET resposta = ?, data_registro = ? WHERE id_documento = ? AND tag = ?";
		try (Connection conn = getConnection(); PreparedStatement ps = conn.prepareStatement(sql)) {
			ps.setString(1, resultado);
			ps.setLong(2, System.currentTimeMillis());
			ps.setString(3, idDocumento);
			ps.setString(4, tag);
			ps.executeUpdate();
		} catch (SQLException e) {
			LOG.error("Falha ao atualizar resultado VFP-e " + tag + " do documento " + idDocumento + " no banco local: " + e.getMessage(), e);
		}
	}

	public void inserirResultadoOperacao(Integer sessao, String idDocumento, String resultado, String tag) {
		String sql = "INSERT INTO resultado_vfpe (id_documento, tag, sessao, resposta, data_registro) VALUES (?, ?, ?, ?, ?)";
		try (Connection conn = getConnection(); PreparedStatement ps = conn.prepareStatement(sql)) {
			ps.setString(1, idDocumento);
			ps.setString(2, tag);
			if (sessao == null) {
				ps.setNull(3, Types.INTEGER);
			} else {
				ps.setInt(3, sessao);
			}
			ps.setString(4, resultado);
			ps.setLong(5, System.currentTimeMillis());
			ps.executeUpdate();
		} catch (SQLException e) {
			LOG.error("Falha ao gravar resultado VFP-e " + tag + " do documento " + idDocumento + " no banco local: " + e.getMessage(), e);
		}
	}

	public void deletarRespostasExpiradas() {
		// The cutoff is in epoch milliseconds, the unit the writes store. With the setting at 24,
		// rows stamped more than 86,400,000 ms ago are deleted.
		long limite = System.currentTimeMillis()
				- TimeUnit.HOURS.toMillis(MEConfig.getInstance().getInt(MEConfig.ME_KEYS.TEMPO_EXPIRACAO_CACHE_PEDIDOS_NFCE));
		try (Connection conn = getConnection();
				PreparedStatement ps = conn.prepareStatement("DELETE FROM resultado_vfpe WHERE data_registro < ?")) {
			ps.setLong(1, limite);
			LOG.info("Resultados VFP-e expirados apagados do banco local: " + ps.executeUpdate());
		} catch (SQLException e) {
			LOG.error("Falha ao apagar resultados VFP-e expirados do banco local: " + e.getMessage(), e);
		}
	}
}
