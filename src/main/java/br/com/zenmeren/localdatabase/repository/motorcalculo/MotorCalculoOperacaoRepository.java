/*
 * Stores and lists the operations of each motor de calculo load. Connections come from
 * MotorCalculoNcmRepository.conectar, so the tables exist before any statement runs.
 */
package br.com.zenmeren.localdatabase.repository.motorcalculo;

import br.com.zenmeren.localdatabase.models.motorcalculo.MotorCalculoOperacao;

import java.sql.Connection;
import java.sql.PreparedStatement;
import java.sql.ResultSet;
import java.sql.SQLException;
import java.util.ArrayList;
import java.util.List;
import java.util.UUID;

/**
 * Operacoes de cada carga do motor de calculo no banco local. Obtido pela factory (FactoryUtil);
 * uma falha do banco sai como IllegalStateException.
 */
public class MotorCalculoOperacaoRepository {

	/** Grava a operacao, dando-lhe id. */
	public void insert(MotorCalculoOperacao operacao) {
		// The id is set on the caller's object before the INSERT, so it stays there even if the
		// write fails.
		operacao.setId(UUID.randomUUID().toString());
		try (Connection conn = MotorCalculoNcmRepository.conectar();
				PreparedStatement ps = conn.prepareStatement("INSERT INTO motor_calculo_operacao (id, configuracao_id, operacao) VALUES (?, ?, ?)")) {
			ps.setString(1, operacao.getId());
			ps.setString(2, operacao.getConfiguracaoId());
			ps.setString(3, operacao.getOperacao());
			ps.executeUpdate();
		} catch (SQLException e) {
			throw new IllegalStateException("Falha ao gravar operacao do motor de calculo: " + e.getMessage(), e);
		}
	}

	public List<MotorCalculoOperacao> findAllByConfiguracaoId(String configuracaoId) {
		List<MotorCalculoOperacao> lista = new ArrayList<>();
		try (Connection conn = MotorCalculoNcmRepository.conectar();
				PreparedStatement ps = conn.prepareStatement("SELECT id, operacao FROM motor_calculo_operacao WHERE configuracao_id = ?")) {
			ps.setString(1, configuracaoId);
			try (ResultSet rs = ps.executeQuery()) {
				while (rs.next()) {
					MotorCalculoOperacao operacao = new MotorCalculoOperacao();
					operacao.setId(rs.getString(1));
					// Filled from the parameter instead of being selected, since the WHERE clause
					// makes every returned row carry that value.
					operacao.setConfiguracaoId(configuracaoId);
					operacao.setOperacao(rs.getString(2));
					lista.add(operacao);
				}
			}
		} catch (SQLException e) {
			throw new IllegalStateException("Falha ao consultar operacoes do motor de calculo: " + e.getMessage(), e);
		}
		return lista;
	}

	public void deleteAllByConfiguracaoId(List<String> configuracaoIds) {
		// One transaction for all ids, through deleteAll; only operation rows are removed here.
		MotorCalculoNcmRepository.deleteAll("DELETE FROM motor_calculo_operacao WHERE configuracao_id = ?", configuracaoIds);
	}
}
