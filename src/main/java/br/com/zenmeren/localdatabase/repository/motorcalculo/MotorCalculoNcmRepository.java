/*
 * Holds tax rules per NCM for each load and also serves as the shared helper of the motor de
 * calculo repositories. conectar creates all five tables before handing out a connection, and
 * deleteAll runs one-parameter deletes in a transaction. colunas, preencher and ler map the 27 tax
 * columns shared with the item table. Decimal fields go to the database as plain text and come
 * back as BigDecimal with their exact scale, and SQL errors are rethrown as IllegalStateException.
 */
package br.com.zenmeren.localdatabase.repository.motorcalculo;

import br.com.zenmeren.localdatabase.SQLiteServer;
import br.com.zenmeren.localdatabase.models.motorcalculo.MotorCalculoItemNcm;
import br.com.zenmeren.localdatabase.models.motorcalculo.MotorCalculoNcm;

import java.math.BigDecimal;
import java.sql.Connection;
import java.sql.PreparedStatement;
import java.sql.ResultSet;
import java.sql.SQLException;
import java.sql.Statement;
import java.time.LocalDate;
import java.util.List;
import java.util.UUID;

/**
 * Regras de impostos por NCM das cargas do motor de calculo no banco local. Tambem cria as tabelas
 * do motor de calculo e guarda as colunas de impostos comuns com {@link MotorCalculoItemRepository}.
 * Obtido pela factory (FactoryUtil); uma falha do banco sai como IllegalStateException. Os valores
 * decimais ficam como texto, sem perda.
 */
public class MotorCalculoNcmRepository {

	/**
	 * This order fixes the parameter order in preencher and the column order read by ler, so all
	 * three must change together.
	 */
	static final String COLUNAS_IMPOSTOS = "inicio_validade, ncm, cfop, cst_icms, cst_pis, cst_cofins, modalidade_base_icms, "
			+ "aliquota_icms, percentual_base_icms, percentual_base_reduzida_icms, aliquota_icms_fcp, "
			+ "percentual_base_icms_fcp, aliquota_pis, percentual_base_pis, percentual_base_reduzida_pis, "
			+ "aliquota_cofins, percentual_base_cofins, percentual_base_reduzida_cofins, preco_simulacao, "
			+ "icms_base_simulada, icms_valor_simulado, pis_base_simulada, pis_valor_simulado, "
			+ "cofins_base_simulada, cofins_valor_simulado, c_benef, mot_deson";

	static final String DEFINICAO_COLUNAS_IMPOSTOS = "inicio_validade TEXT, ncm TEXT, cfop TEXT, cst_icms TEXT, cst_pis TEXT, cst_cofins TEXT, "
			+ "modalidade_base_icms TEXT, aliquota_icms TEXT, percentual_base_icms TEXT, "
			+ "percentual_base_reduzida_icms TEXT, aliquota_icms_fcp TEXT, percentual_base_icms_fcp TEXT, "
			+ "aliquota_pis TEXT, percentual_base_pis TEXT, percentual_base_reduzida_pis TEXT, "
			+ "aliquota_cofins TEXT, percentual_base_cofins TEXT, percentual_base_reduzida_cofins TEXT, "
			+ "preco_simulacao TEXT, icms_base_simulada TEXT, icms_valor_simulado TEXT, "
			+ "pis_base_simulada TEXT, pis_valor_simulado TEXT, cofins_base_simulada TEXT, "
			+ "cofins_valor_simulado TEXT, c_benef TEXT, mot_deson TEXT";

	/**
	 * Must equal the number of names in COLUNAS_IMPOSTOS, since it sizes the ? placeholders of the
	 * inserts here and in MotorCalculoItemRepository.
	 */
	static final int QUANTIDADE_COLUNAS_IMPOSTOS = 27;

	/** As tabelas do motor de calculo, garantidas a cada conexao (o banco pode ter sido reaberto). */
	private static final String[] CRIAR_TABELAS = {
			"CREATE TABLE IF NOT EXISTS motor_calculo_configuracao (id TEXT PRIMARY KEY, data_criacao INTEGER NOT NULL)",
			"CREATE TABLE IF NOT EXISTS motor_calculo_emissor (id TEXT PRIMARY KEY, configuracao_id TEXT NOT NULL, cnpj TEXT, regime_tributario TEXT)",
			"CREATE TABLE IF NOT EXISTS motor_calculo_operacao (id TEXT PRIMARY KEY, configuracao_id TEXT NOT NULL, operacao TEXT)",
			"CREATE TABLE IF NOT EXISTS motor_calculo_ncm (id TEXT PRIMARY KEY, operacao_id TEXT NOT NULL, " + DEFINICAO_COLUNAS_IMPOSTOS + ")",
			"CREATE TABLE IF NOT EXISTS motor_calculo_item (id TEXT PRIMARY KEY, operacao_id TEXT NOT NULL, codigo_item TEXT, descricao TEXT, "
					+ "tipo_material TEXT, fonte_produto TEXT, " + DEFINICAO_COLUNAS_IMPOSTOS + ")" };

	/** Conexao com o banco local, com as tabelas do motor de calculo criadas. */
	static Connection conectar() throws SQLException {
		Connection conn = SQLiteServer.getConnection();
		try (Statement st = conn.createStatement()) {
			for (String criar : CRIAR_TABELAS) {
				st.execute(criar);
			}
		} catch (SQLException e) {
			// When table creation fails, the caller never receives the connection, so it is closed
			// here before the exception is rethrown.
			conn.close();
			throw e;
		}
		return conn;
	}

	/**
	 * @return a regra do NCM na carga dada com o maior inicio de validade ate a data (sem inicio de
	 *         validade, vale sempre), ou null
	 */
	public MotorCalculoNcm findCurrent(String configuracaoId, String ncm, LocalDate data) {
		// inicio_validade is text compared with LocalDate.toString(), which is in ISO yyyy-MM-dd
		// form, so the comparison follows date order only for values stored in that form. SQLite
		// sorts NULL last under DESC, so a rule without a start date is chosen only when no dated
		// rule applies.
		String sql = "SELECT n.id, n.operacao_id, " + colunas("n.") + " FROM motor_calculo_ncm n"
				+ " JOIN motor_calculo_operacao o ON o.id = n.operacao_id"
				+ " WHERE o.configuracao_id = ? AND n.ncm = ? AND (n.inicio_validade IS NULL OR n.inicio_validade <= ?)"
				+ " ORDER BY n.inicio_validade DESC LIMIT 1";
		try (Connection conn = conectar(); PreparedStatement ps = conn.prepareStatement(sql)) {
			ps.setString(1, configuracaoId);
			ps.setString(2, ncm);
			ps.setString(3, data.toString());
			try (ResultSet rs = ps.executeQuery()) {
				if (!rs.next()) {
					return null;
				}
				MotorCalculoNcm model = new MotorCalculoNcm();
				model.setId(rs.getString(1));
				model.setOperacaoId(rs.getString(2));
				// The tax columns start at index 3, right after id and operacao_id.
				ler(rs, 3, model);
				return model;
			}
		} catch (SQLException e) {
			throw new IllegalStateException("Falha ao consultar NCM do motor de calculo: " + e.getMessage(), e);
		}
	}

	/** Grava as regras numa transacao, dando id a cada uma. */
	public void insert(List<MotorCalculoNcm> ncms) {
		// Two fixed placeholders plus 27 for the tax columns, 29 in all.
		String sql = "INSERT INTO motor_calculo_ncm (id, operacao_id, " + COLUNAS_IMPOSTOS + ") VALUES (?, ?"
				+ ", ?".repeat(QUANTIDADE_COLUNAS_IMPOSTOS) + ")";
		try (Connection conn = conectar()) {
			conn.setAutoCommit(false);
			try (PreparedStatement ps = conn.prepareStatement(sql)) {
				for (MotorCalculoNcm ncm : ncms) {
					// Each rule gets its id as it is written. After a rollback, the rules already
					// processed still carry ids that were never stored.
					ncm.setId(UUID.randomUUID().toString());
					ps.setString(1, ncm.getId());
					ps.setString(2, ncm.getOperacaoId());
					preencher(ps, 3, ncm);
					ps.executeUpdate();
				}
				conn.commit();
			} catch (SQLException e) {
				// The rollback undoes every row of the list, so a failure leaves none of it
				// stored.
				conn.rollback();
				throw e;
			}
		} catch (SQLException e) {
			throw new IllegalStateException("Falha ao gravar NCMs do motor de calculo: " + e.getMessage(), e);
		}
	}

	public void deleteAllByOpercaoId(List<String> operacaoIds) {
		deleteAll("DELETE FROM motor_calculo_ncm WHERE operacao_id = ?", operacaoIds);
	}

	/** Executa o DELETE de um parametro para cada id, numa transacao. */
	static void deleteAll(String sql, List<String> ids) {
		// An empty list runs no DELETE and commits an empty transaction; an id with no matching
		// rows simply deletes nothing.
		try (Connection conn = conectar()) {
			conn.setAutoCommit(false);
			try (PreparedStatement ps = conn.prepareStatement(sql)) {
				for (String id : ids) {
					ps.setString(1, id);
					ps.executeUpdate();
				}
				conn.commit();
			} catch (SQLException e) {
				// Any failure discards the deletes already run for earlier ids in the list.
				conn.rollback();
				throw e;
			}
		} catch (SQLException e) {
			throw new IllegalStateException("Falha ao apagar dados do motor de calculo: " + e.getMessage(), e);
		}
	}

	static String colunas(String prefixo) {
		// Relies on every name being separated by exactly ", ". With prefix "n." the result starts
		// "n.inicio_validade, n.ncm, n.cfop". The first name has no separator before it, so the
		// prefix is also added in front.
		return prefixo + COLUNAS_IMPOSTOS.replace(", ", ", " + prefixo);
	}

	static void preencher(PreparedStatement ps, int inicio, MotorCalculoItemNcm m) throws SQLException {
		// inicio is the first parameter after the table's own columns: 3 for NCM and 7 for items.
		// 27 parameters are set, so the next free index is inicio + 27.
		int i = inicio;
		ps.setString(i++, m.getInicioValidade());
		ps.setString(i++, m.getNcm());
		ps.setString(i++, m.getCfop());
		ps.setString(i++, m.getCsticms());
		ps.setString(i++, m.getCstPis());
		ps.setString(i++, m.getCstCofins());
		ps.setString(i++, m.getModalidadeBaseIcms());
		ps.setString(i++, texto(m.getAliquotaIcms()));
		ps.setString(i++, texto(m.getPercentualBaseIcms()));
		ps.setString(i++, texto(m.getPercentualBaseReduzidaIcms()));
		ps.setString(i++, texto(m.getAliquotaIcmsFcp()));
		ps.setString(i++, texto(m.getPercentualBaseIcmsfcp()));
		ps.setString(i++, texto(m.getAliquotaPis()));
		ps.setString(i++, texto(m.getPercentualBasePis()));
		ps.setString(i++, texto(m.getPercentualBaseReduzidaPis()));
		ps.setString(i++, texto(m.getAliquotaCofins()));
		ps.setString(i++, texto(m.getPercentualBaseCofins()));
		ps.setString(i++, texto(m.getPercentualBaseReduzidaCofins()));
		ps.setString(i++, texto(m.getPrecoSimulacao()));
		ps.setString(i++, texto(m.getIcmsBaseSimulada()));
		ps.setString(i++, texto(m.getIcmsValorSimulado()));
		ps.setString(i++, texto(m.getPisBaseSimulada()));
		ps.setString(i++, texto(m.getPisValorSimulado()));
		ps.setString(i++, texto(m.getCofinsBaseSimulada()));
		ps.setString(i++, texto(m.getCofinsValorSimulado()));
		ps.setString(i++, m.getcBenef());
		ps.setString(i++, m.getMotDeson());
	}

	static void ler(ResultSet rs, int inicio, MotorCalculoItemNcm m) throws SQLException {
		// Reads the same 27 columns in the same order that preencher writes them, starting at the
		// given result column.
		int i = inicio;
		m.setInicioValidade(rs.getString(i++));
		m.setNcm(rs.getString(i++));
		m.setCfop(rs.getString(i++));
		m.setCstIcmsRaw(rs.getString(i++));
		m.setCstPis(rs.getString(i++));
		m.setCstCofins(rs.getString(i++));
		m.setModalidadeBaseIcms(rs.getString(i++));
		m.setAliquotaIcms(decimal(rs.getString(i++)));
		m.setPercentualBaseIcms(decimal(rs.getString(i++)));
		m.setPercentualBaseReduzidaIcms(decimal(rs.getString(i++)));
		m.setAliquotaIcmsFcp(decimal(rs.getString(i++)));
		m.setPercentualBaseIcmsfcp(decimal(rs.getString(i++)));
		m.setAliquotaPis(decimal(rs.getString(i++)));
		m.setPercentualBasePis(decimal(rs.getString(i++)));
		m.setPercentualBaseReduzidaPis(decimal(rs.getString(i++)));
		m.setAliquotaCofins(decimal(rs.getString(i++)));
		m.setPercentualBaseCofins(decimal(rs.getString(i++)));
		m.setPercentualBaseReduzidaCofins(decimal(rs.getString(i++)));
		m.setPrecoSimulacao(decimal(rs.getString(i++)));
		m.setIcmsBaseSimulada(decimal(rs.getString(i++)));
		m.setIcmsValorSimulado(decimal(rs.getString(i++)));
		m.setPisBaseSimulada(decimal(rs.getString(i++)));
		m.setPisValorSimulado(decimal(rs.getString(i++)));
		m.setCofinsBaseSimulada(decimal(rs.getString(i++)));
		m.setCofinsValorSimulado(decimal(rs.getString(i++)));
		m.setcBenef(rs.getString(i++));
		m.setMotDeson(rs.getString(i++));
	}

	private static String texto(BigDecimal valor) {
		// toPlainString avoids exponent notation, so a value equal to 1E+2 is stored as "100", and
		// the scale is kept, as in "18.00".
		return valor == null ? null : valor.toPlainString();
	}

	private static BigDecimal decimal(String valor) {
		// Null text stays null. Text that is not a number makes the BigDecimal constructor throw
		// NumberFormatException, which the SQLException handlers do not catch.
		return valor == null ? null : new BigDecimal(valor);
	}
}
