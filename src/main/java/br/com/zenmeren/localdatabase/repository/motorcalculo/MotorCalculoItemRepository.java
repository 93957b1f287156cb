package br.com.zenmeren.localdatabase.repository.motorcalculo;

import br.com.zenmeren.localdatabase.models.motorcalculo.MotorCalculoItem;

import java.sql.Connection;
import java.sql.PreparedStatement;
import java.sql.ResultSet;
import java.sql.SQLException;
import java.time.LocalDate;
import java.util.List;
import java.util.UUID;

/**
 * Regras de impostos por item (codigo do produto) das cargas do motor de calculo no banco local,
 * com as colunas de impostos de {@link MotorCalculoNcmRepository}. Obtido pela factory
 * (FactoryUtil); uma falha do banco sai como IllegalStateException.
 */
public class MotorCalculoItemRepository {

	/**
	 * @return a regra do item na carga dada com o maior inicio de validade ate a data (sem inicio
	 *         de validade, vale sempre), ou null
	 */
	public MotorCalculoItem findCurrent(String configuracaoId, String codigoItem, LocalDate data) {
		// The item holds only operacao_id, so the join through operacao is what limits the search
		// to the given load.
		String sql = "SELECT i.id, i.operacao_id, i.codigo_item, i.descricao, i.tipo_material, i.fonte_produto, "
				+ MotorCalculoNcmRepository.colunas("i.") + " FROM motor_calculo_item i"
				+ " JOIN motor_calculo_operacao o ON o.id = i.operacao_id"
				+ " WHERE o.configuracao_id = ? AND i.codigo_item = ? AND (i.inicio_validade IS NULL OR i.inicio_validade <= ?)"
				+ " ORDER BY i.inicio_validade DESC LIMIT 1";
		try (Connection conn = MotorCalculoNcmRepository.conectar(); PreparedStatement ps = conn.prepareStatement(sql)) {
			ps.setString(1, configuracaoId);
			ps.setString(2, codigoItem);
			// data must not be null, otherwise toString throws NullPointerException.
			ps.setString(3, data.toString());
			try (ResultSet rs = ps.executeQuery()) {
				if (!rs.next()) {
					return null;
				}
				MotorCalculoItem model = new MotorCalculoItem();
				model.setId(rs.getString(1));
				model.setOperacaoId(rs.getString(2));
				model.setCodigoItem(rs.getString(3));
				model.setDescricao(rs.getString(4));
				model.setTipoMaterial(rs.getString(5));
				model.setFonteProduto(rs.getString(6));
				// The tax columns start at index 7, after the six fixed columns, in the order that
				// colunas lists them.
				MotorCalculoNcmRepository.ler(rs, 7, model);
				return model;
			}
		} catch (SQLException e) {
			throw new IllegalStateException("Falha ao consultar item do motor de calculo: " + e.getMessage(), e);
		}
	}

	/** Grava as regras numa transacao, dando id a cada uma. */
	public void insert(List<MotorCalculoItem> itens) {
		// Placeholders are six fixed plus one per tax column. Example: 10 tax columns give 16
		// placeholders. COLUNAS_IMPOSTOS and QUANTIDADE_COLUNAS_IMPOSTOS must stay in step.
		String sql = "INSERT INTO motor_calculo_item (id, operacao_id, codigo_item, descricao, tipo_material, fonte_produto, "
				+ MotorCalculoNcmRepository.COLUNAS_IMPOSTOS + ") VALUES (?, ?, ?, ?, ?, ?"
				+ ", ?".repeat(MotorCalculoNcmRepository.QUANTIDADE_COLUNAS_IMPOSTOS) + ")";
		try (Connection conn = MotorCalculoNcmRepository.conectar()) {
			conn.setAutoCommit(false);
			try (PreparedStatement ps = conn.prepareStatement(sql)) {
				for (MotorCalculoItem item : itens) {
					// The id is set before the insert. After a rollback, the items already
					// processed keep ids that were never stored.
					item.setId(UUID.randomUUID().toString());
					ps.setString(1, item.getId());
					ps.setString(2, item.getOperacaoId());
					ps.setString(3, item.getCodigoItem());
					ps.setString(4, item.getDescricao());
					ps.setString(5, item.getTipoMaterial());
					ps.setString(6, item.getFonteProduto());
					MotorCalculoNcmRepository.preencher(ps, 7, item);
					ps.executeUpdate();
				}
				conn.commit();
			} catch (SQLException e) {
				// The rollback undoes every item of this call. The exception then leaves as
				// IllegalStateException.
				conn.rollback();
				throw e;
			}
		} catch (SQLException e) {
			throw new IllegalStateException("Falha ao gravar itens do motor de calculo: " + e.getMessage(), e);
		}
	}

	public void deleteAllByOpercaoId(List<String> operacaoIds) {
		MotorCalculoNcmRepository.deleteAll("DELETE FROM motor_calculo_item WHERE operacao_id = ?", operacaoIds);
	}
}
