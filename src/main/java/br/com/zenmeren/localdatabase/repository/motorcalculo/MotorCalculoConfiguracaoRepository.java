/*
 * Stores and lists motor de calculo loads, each just an id and a creation time kept as epoch
 * milliseconds. Connections come from MotorCalculoNcmRepository.conectar, so the tables exist
 * first.
 */
package br.com.zenmeren.localdatabase.repository.motorcalculo;

import br.com.zenmeren.localdatabase.models.motorcalculo.MotorCalculoConfiguracao;

import java.sql.Connection;
import java.sql.PreparedStatement;
import java.sql.ResultSet;
import java.sql.SQLException;
import java.sql.Statement;
import java.util.ArrayList;
import java.util.Date;
import java.util.List;
import java.util.UUID;

/**
 * Cargas do motor de calculo no banco local. Obtido pela factory (FactoryUtil); uma falha do banco
 * sai como IllegalStateException.
 */
public class MotorCalculoConfiguracaoRepository {

	/** Grava a carga, dando-lhe id e data de criacao. */
	public void insert(MotorCalculoConfiguracao configuracao) {
		// The id and date are set on the caller's object before the write, so they stay on it even
		// if the INSERT fails.
		configuracao.setId(UUID.randomUUID().toString());
		configuracao.setDataCriacao(new Date());
		try (Connection conn = MotorCalculoNcmRepository.conectar();
				PreparedStatement ps = conn.prepareStatement("INSERT INTO motor_calculo_configuracao (id, data_criacao) VALUES (?, ?)")) {
			ps.setString(1, configuracao.getId());
			ps.setLong(2, configuracao.getDataCriacao().getTime());
			ps.executeUpdate();
		} catch (SQLException e) {
			throw new IllegalStateException("Falha ao gravar configuracao do motor de calculo: " + e.getMessage(), e);
		}
	}

	public List<MotorCalculoConfiguracao> findAll() {
		// Oldest first; rowid breaks ties between loads created in the same millisecond.
		return find("SELECT id, data_criacao FROM motor_calculo_configuracao ORDER BY data_criacao, rowid");
	}

	/** @return a carga mais recente, ou null se nao houver */
	public MotorCalculoConfiguracao findLast() {
		// The same ordering reversed, so the newest load comes first, and among equal times the
		// last one inserted.
		List<MotorCalculoConfiguracao> lista = find("SELECT id, data_criacao FROM motor_calculo_configuracao ORDER BY data_criacao DESC, rowid DESC LIMIT 1");
		return lista.isEmpty() ? null : lista.get(0);
	}

	public void delete(List<String> ids) {
		// Removes only rows of this table, all in one transaction through deleteAll.
		MotorCalculoNcmRepository.deleteAll("DELETE FROM motor_calculo_configuracao WHERE id = ?", ids);
	}

	private List<MotorCalculoConfiguracao> find(String sql) {
		List<MotorCalculoConfiguracao> lista = new ArrayList<>();
		// A plain Statement is enough because both queries passed here are fixed text with no
		// parameters.
		try (Connection conn = MotorCalculoNcmRepository.conectar(); Statement st = conn.createStatement(); ResultSet rs = st.executeQuery(sql)) {
			while (rs.next()) {
				MotorCalculoConfiguracao configuracao = new MotorCalculoConfiguracao();
				configuracao.setId(rs.getString(1));
				configuracao.setDataCriacao(new Date(rs.getLong(2)));
				lista.add(configuracao);
			}
		} catch (SQLException e) {
			throw new IllegalStateException("Falha ao consultar configuracoes do motor de calculo: " + e.getMessage(), e);
		}
		return lista;
	}
}
