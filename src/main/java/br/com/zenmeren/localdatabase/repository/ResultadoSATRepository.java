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
import java.util.ArrayList;
import java.util.List;
import java.util.concurrent.TimeUnit;

import org.apache.log4j.Logger;

/**
 * Respostas do SAT por documento (id do arquivo do ERP), no banco local: evita emitir de novo um
 * documento reenviado e guarda a sessao usada antes da chamada ao dispositivo. As respostas
 * expiram apos TEMPO_EXPIRACAO_CACHE_PEDIDOS_NFCE horas. Uma falha do banco fica no log e a
 * operacao segue como se nao houvesse registro.
 */
public final class ResultadoSATRepository {

	private static final Logger LOG = Logger.getLogger(ResultadoSATRepository.class);

	private static final String CRIAR_TABELA = "CREATE TABLE IF NOT EXISTS resultado_sat ("
			+ "id_documento TEXT NOT NULL, sessao INTEGER, chave_acesso TEXT, resposta TEXT, data_registro INTEGER NOT NULL)";

	private static final ResultadoSATRepository instance = new ResultadoSATRepository();

	/**
	 * volatile lets every thread see that the table already exists. Two threads may both run the
	 * creation, which IF NOT EXISTS makes harmless.
	 */
	private volatile boolean tabelaCriada;

	private ResultadoSATRepository() {
	}

	public static ResultadoSATRepository getInstance() {
		return instance;
	}

	private Connection getConnection() throws SQLException {
		Connection conn = SQLiteServer.getConnection();
		if (!tabelaCriada) {
			try (Statement st = conn.createStatement()) {
				st.execute(CRIAR_TABELA);
				st.execute("CREATE INDEX IF NOT EXISTS idx_resultado_sat_id ON resultado_sat (id_documento)");
			}
			// The flag is set only after both statements succeed, so a failed creation is retried
			// on the next call.
			tabelaCriada = true;
		}
		return conn;
	}

	/** @return o ultimo resultado registrado para o documento, ou null */
	public ResultadoSat get(String idDocumento) {
		// id_documento is not unique, so a document can have several rows. The highest rowid is
		// the one inserted last.
		String sql = "SELECT sessao, resposta FROM resultado_sat WHERE id_documento = ? ORDER BY rowid DESC LIMIT 1";
		try (Connection conn = getConnection(); PreparedStatement ps = conn.prepareStatement(sql)) {
			ps.setString(1, idDocumento);
			try (ResultSet rs = ps.executeQuery()) {
				if (rs.next()) {
					int sessao = rs.getInt(1);
					// getInt gives 0 for NULL, so wasNull keeps a missing sessao as null rather
					// than 0.
					return new ResultadoSat(rs.wasNull() ? null : sessao, rs.getString(2));
				}
			}
		} catch (SQLException e) {
			LOG.error("Falha ao consultar resultado SAT do documento " + idDocumento + " no banco local: " + e.getMessage(), e);
		}
		// A database failure also ends here, so callers cannot tell it apart from "no record".
		return null;
	}

	public boolean temRegistroDesteIdDocumento(String idDocumento) {
		String sql = "SELECT 1 FROM resultado_sat WHERE id_documento = ? LIMIT 1";
		try (Connection conn = getConnection(); PreparedStatement ps = conn.prepareStatement(sql)) {
			ps.setString(1, idDocumento);
			try (ResultSet rs = ps.executeQuery()) {
				return rs.next();
			}
		} catch (SQLException e) {
			LOG.error("Falha ao consultar resultado SAT do documento " + idDocumento + " no banco local: " + e.getMessage(), e);
			// On failure a document counts as new and may be sent to the SAT again.
			return false;
		}
	}

	/** Grava a resposta nos registros do documento (sessao e chave ficam as ja gravadas). */
	public void atualizarResultadoDeOperacao(String idDocumento, String resultado) {
		// Updates every row of the document and renews data_registro, so expiry counts from this
		// update. With no row, nothing is written.
		String sql = "UPDATE resultado_sat SET resposta = ?, data_registro = ? WHERE id_documento = ?";
		try (Connection conn = getConnection(); PreparedStatement ps = conn.prepareStatement(sql)) {
			ps.setString(1, resultado);
			ps.setLong(2, System.currentTimeMillis());
			ps.setString(3, idDocumento);
			ps.executeUpdate();
		} catch (SQLException e) {
			LOG.error("Falha ao atualizar resultado SAT do documento " + idDocumento + " no banco local: " + e.getMessage(), e);
		}
	}

	public void inserirResultadoOperacao(Integer sessao, String chaveAcesso, String idDocumento, String resultado) {
		String sql = "INSERT INTO resultado_sat (id_documento, sessao, chave_acesso, resposta, data_registro) VALUES (?, ?, ?, ?, ?)";
		try (Connection conn = getConnection(); PreparedStatement ps = conn.prepareStatement(sql)) {
			ps.setString(1, idDocumento);
			if (sessao == null) {
				// The explicit NULL keeps "no session" distinct from 0 when get reads it back.
				ps.setNull(2, Types.INTEGER);
			} else {
				ps.setInt(2, sessao);
			}
			ps.setString(3, chaveAcesso);
			ps.setString(4, resultado);
			ps.setLong(5, System.currentTimeMillis());
			ps.executeUpdate();
		} catch (SQLException e) {
			LOG.error("Falha ao gravar resultado SAT do documento " + idDocumento + " no banco local: " + e.getMessage(), e);
		}
	}

	/**
	 * @return as respostas que trazem a chave de acesso, da mais antiga a mais nova (a venda grava a linha antes de
	 *         chamar o SAT, sem a chave, e depois so atualiza a resposta)
	 */
	public List<String> getResultadosOperacaoPorChaveAcesso(String chaveAcesso) {
		List<String> resultados = new ArrayList<>();
		// Searches the response text, not the chave_acesso column. Any % or _ in the key acts as a
		// wildcard.
		String sql = "SELECT resposta FROM resultado_sat WHERE resposta LIKE ? ORDER BY rowid";
		try (Connection conn = getConnection(); PreparedStatement ps = conn.prepareStatement(sql)) {
			ps.setString(1, "%" + chaveAcesso + "%");
			try (ResultSet rs = ps.executeQuery()) {
				while (rs.next()) {
					resultados.add(rs.getString(1));
				}
			}
		} catch (SQLException e) {
			LOG.error("Falha ao consultar resultados SAT da chave " + chaveAcesso + " no banco local: " + e.getMessage(), e);
		}
		return resultados;
	}

	public void deletarRespostasExpiradas() {
		// Example: with 24 hours configured, rows written more than 86,400,000 ms ago are deleted.
		// With 0, every row older than now is deleted.
		long limite = System.currentTimeMillis()
				- TimeUnit.HOURS.toMillis(MEConfig.getInstance().getInt(MEConfig.ME_KEYS.TEMPO_EXPIRACAO_CACHE_PEDIDOS_NFCE));
		try (Connection conn = getConnection();
				PreparedStatement ps = conn.prepareStatement("DELETE FROM resultado_sat WHERE data_registro < ?")) {
			ps.setLong(1, limite);
			LOG.info("Respostas SAT expiradas apagadas do banco local: " + ps.executeUpdate());
		} catch (SQLException e) {
			LOG.error("Falha ao apagar respostas SAT expiradas do banco local: " + e.getMessage(), e);
		}
	}
}
