package br.com.zenmeren.localdatabase.repository.motorcalculo;

import br.com.zenmeren.localdatabase.models.motorcalculo.MotorCalculoEmissor;

import java.sql.Connection;
import java.sql.PreparedStatement;
import java.sql.SQLException;
import java.util.Collections;
import java.util.List;
import java.util.UUID;

/**
 * Emissores de cada carga do motor de calculo no banco local. Obtido pela factory (FactoryUtil);
 * uma falha do banco sai como IllegalStateException.
 */
public class MotorCalculoEmissorRepository {

	public void insert(MotorCalculoEmissor emissor) {
		// A single emissor also gets a new id and its own transaction.
		insert(Collections.singletonList(emissor));
	}

	/** Grava os emissores numa transacao, dando id a cada um. */
	public void insert(List<MotorCalculoEmissor> emissores) {
		String sql = "INSERT INTO motor_calculo_emissor (id, configuracao_id, cnpj, regime_tributario) VALUES (?, ?, ?, ?)";
		try (Connection conn = MotorCalculoNcmRepository.conectar()) {
			conn.setAutoCommit(false);
			try (PreparedStatement ps = conn.prepareStatement(sql)) {
				for (MotorCalculoEmissor emissor : emissores) {
					// The id is set before the insert. After a rollback, the emissores already
					// processed keep ids that were never stored.
					emissor.setId(UUID.randomUUID().toString());
					ps.setString(1, emissor.getId());
					ps.setString(2, emissor.getConfiguracaoId());
					ps.setString(3, emissor.getCnpj());
					ps.setString(4, emissor.getRegimeTributario());
					ps.executeUpdate();
				}
				conn.commit();
			} catch (SQLException e) {
				// The rollback undoes every emissor of this call. The rethrown exception is
				// wrapped as IllegalStateException below. An empty list commits nothing.
				conn.rollback();
				throw e;
			}
		} catch (SQLException e) {
			throw new IllegalStateException("Falha ao gravar emissores do motor de calculo: " + e.getMessage(), e);
		}
	}

	public void deleteAllByConfiguracaoId(List<String> configuracaoIds) {
		MotorCalculoNcmRepository.deleteAll("DELETE FROM motor_calculo_emissor WHERE configuracao_id = ?", configuracaoIds);
	}
}
