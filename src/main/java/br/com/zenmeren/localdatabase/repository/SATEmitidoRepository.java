package br.com.zenmeren.localdatabase.repository;

import br.com.zenmeren.localdatabase.SQLiteServer;

import java.sql.Connection;
import java.sql.PreparedStatement;
import java.sql.SQLException;
import java.sql.Statement;

import org.apache.log4j.Logger;

/**
 * CF-e emitidos com sucesso pelo SAT deste periferico, no banco local: chave, assinatura do QR
 * Code, data e hora, valor total e CPF/CNPJ do consumidor (os dados do QR Code do extrato). Uma
 * falha do banco fica no log.
 */
public final class SATEmitidoRepository {

	private static final Logger LOG = Logger.getLogger(SATEmitidoRepository.class);

	private static final String CRIAR_TABELA = "CREATE TABLE IF NOT EXISTS sat_emitido ("
			+ "chave_acesso TEXT PRIMARY KEY, assinatura_qrcode TEXT, timestamp TEXT, valor_total TEXT, cpf_cnpj TEXT, "
			+ "data_registro INTEGER NOT NULL)";

	private static final SATEmitidoRepository instance = new SATEmitidoRepository();

	/**
	 * volatile lets every thread see the flag. The flag is set only after the creation succeeds,
	 * so a failed creation is retried.
	 */
	private volatile boolean tabelaCriada;

	private SATEmitidoRepository() {
	}

	public static SATEmitidoRepository getInstance() {
		return instance;
	}

	private Connection getConnection() throws SQLException {
		Connection conn = SQLiteServer.getConnection();
		if (!tabelaCriada) {
			try (Statement st = conn.createStatement()) {
				st.execute(CRIAR_TABELA);
			}
			tabelaCriada = true;
		}
		return conn;
	}

	public void persistir(String chaveAcesso, String assinaturaQrCode, String timestamp, String valorTotal, String cpfCnpj) {
		// chave_acesso is the primary key, so persisting the same key again replaces the whole
		// row. Null arguments overwrite the stored values, and data_registro is renewed.
		String sql = "INSERT OR REPLACE INTO sat_emitido (chave_acesso, assinatura_qrcode, timestamp, valor_total, cpf_cnpj, data_registro) "
				+ "VALUES (?, ?, ?, ?, ?, ?)";
		try (Connection conn = getConnection(); PreparedStatement ps = conn.prepareStatement(sql)) {
			ps.setString(1, chaveAcesso);
			ps.setString(2, assinaturaQrCode);
			ps.setString(3, timestamp);
			ps.setString(4, valorTotal);
			ps.setString(5, cpfCnpj);
			ps.setLong(6, System.currentTimeMillis());
			ps.executeUpdate();
		} catch (SQLException e) {
			LOG.error("Falha ao gravar o CF-e emitido " + chaveAcesso + " no banco local: " + e.getMessage(), e);
		}
	}
}
