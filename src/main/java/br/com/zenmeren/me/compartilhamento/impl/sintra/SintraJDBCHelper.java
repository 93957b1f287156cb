/*
 * Looks up a key's row in the CNHCAD table of the SINTRA database, then checks, inserts or updates
 * the matching XML record in CNHXML. One JDBC connection is obtained in the constructor and reused
 * by every query until closeQuietly is called. A successful consultarTabelaCnhCad copies the row's
 * key columns into instance fields. The existence check, the insert and the update all bind those
 * fields, so that lookup must succeed before any write. The flag isAutorizado picks both the
 * sequence number and the situation code written to or matched in CNHXML.
 */
package br.com.zenmeren.me.compartilhamento.impl.sintra;

import br.com.zenmeren.dfeholder.util.ChaveAcesso;

import gov.sefaz.persistencia.Transacao;

import java.sql.Connection;
import java.sql.Date;
import java.sql.PreparedStatement;
import java.sql.ResultSet;
import java.sql.SQLException;

import org.apache.commons.dbutils.DbUtils;
import org.apache.log4j.Logger;

public class SintraJDBCHelper {

	private static final Logger LOG = Logger.getLogger(SintraJDBCHelper.class);

	/**
	 * Written to CNH_XMLUSU on insert and required in the update's WHERE clause, so the update
	 * only touches rows that carry this value.
	 */
	private static final String CNH_XMLUSU_VALOR = "OOBJ";

	/**
	 * Shared by every statement of this instance and left open until closeQuietly is called.
	 */
	private Connection conn;

	/*
	 * Variaveis do SINTRA
	 */
	private Long empcod;

	private String tip;

	private String usunom;

	private Long numcon;

	private Integer ctesta;

	private Integer sercnh;

	/**
	 * The connection comes from a Transacao bound to "SINTRA". The constructor is package-private,
	 * so instances are created only from within this package.
	 */
	SintraJDBCHelper() {
		LOG.debug("Iniciando a conexao JDBC com o banco Sintra");
		final Transacao t = new Transacao("SINTRA");
		this.conn = t.getConnection();
	}

	/**
	 * 
	 * Colhe informacoes necessarias no banco do Sintra referente a uma chave de
	 * acesso, para que essas informacoes possam ser usadas no insert/update dos
	 * XMLs.
	 * 
	 * @param chaveString
	 * @return boolean falso caso nao seja localizado nenhum registro;
	 */
	boolean consultarTabelaCnhCad(final String chaveString) {
		LOG.debug("Consultando a tabela CNHCAD para obtencao de alguns valores que serao usados posteriormente no insert/update do XML.");

		ResultSet rs = null;

		final StringBuilder sqlSelect = new StringBuilder();
		sqlSelect.append("SELECT CNH_EMPCOD, CNH_TIP, CNH_USUNOM, CNH_NUMCON, CNH_CTECHA, CNH_CTESTA, ")
				.append("CNH_CTEPRO, CNH_CTELOT, CNH_SERCNH ").append("FROM CNHCAD ").append("WHERE CNH_CTECHA = ? ");

		try (final PreparedStatement ps = this.conn.prepareStatement(sqlSelect.toString())) {
			ps.setString(1, chaveString);

			LOG.debug(new StringBuilder("SQL Select: ").append(sqlSelect.toString()).toString());
			LOG.debug(new StringBuilder("Parametro : ").append(chaveString).toString());

			rs = ps.executeQuery();

			// Only the first matching row is read. When the key is absent, false is returned and
			// the fields keep whatever an earlier lookup on this instance left in them.
			if (!rs.next()) {
				final String error = String.format(
						"Nao foi localizado nenhum registro para chave %s na tabela CNH_CTECHA. Sem essas informacoes nao eh possivel prosseguir com a gravacao do XML proc",
						chaveString);
				LOG.warn(error);
				return false;
			}

			/* Inicializando as variaveis do SINTRA */
			inicializarVariaveisSintra(rs);
		} catch (final SQLException e) {
			// SQL failures are logged and rethrown as an unchecked exception, whereas
			// checaExistenciaXmlPersistidoNaTabelaCnhXml turns them into a false result.
			LOG.error(e);
			throw new IllegalStateException(
					"Nao eh possivel prosseguir com a gravacao do XML proc pois houve uma falha ao consultar a base de dados do Sintra",
					e);
		} finally {
			DbUtils.closeQuietly(rs);
		}

		return true;
	}

	/**
	 * getLong and getInt return 0 for SQL NULL, so a null numeric column ends up as 0 in these
	 * fields rather than null; getString returns null.
	 */
	private void inicializarVariaveisSintra(final ResultSet rs) throws SQLException {
		this.empcod = rs.getLong("CNH_EMPCOD");
		this.tip = rs.getString("CNH_TIP");
		this.usunom = rs.getString("CNH_USUNOM");
		this.numcon = rs.getLong("CNH_NUMCON");
		this.ctesta = rs.getInt("CNH_CTESTA");
		this.sercnh = rs.getInt("CNH_SERCNH");
		logarVariaveisDoSintra();
	}

	private void logarVariaveisDoSintra() {
		final StringBuilder sb = new StringBuilder();
		sb.append("Variaveis do Sintra: [").append("CNH_EMPCOD = ").append(this.empcod).append(" / CNH_TIP = ")
				.append(this.tip).append(" / CNH_USUNOM = ").append(this.usunom).append(" / CNH_NUMCON = ")
				.append(this.numcon).append(" / CNH_CTESTA = ").append(this.ctesta).append(" / CNH_SERCNH = ")
				.append(this.sercnh).append("]");
		LOG.debug(sb.toString());
	}

	/**
	 * Returns true only when CNHCAD has a row for the key and CNHXML has a record with the same
	 * four key columns and the sequence for the given state. On an SQLException it logs and
	 * returns false, so callers cannot tell a failure from a missing record. As a side effect it
	 * also refreshes the instance fields.
	 */
	boolean checaExistenciaXmlPersistidoNaTabelaCnhXml(final ChaveAcesso chAcesso, final boolean isAutorizado) {
		if (!consultarTabelaCnhCad(chAcesso.getNoMask())) {
			return false;
		}

		logarVariaveisDoSintra();

		final StringBuilder select = new StringBuilder();
		select.append("SELECT CNH_EMPCOD FROM CNHXML ").append("WHERE CNH_EMPCOD = ? AND CNH_TIP = ? ")
				.append("AND CNH_USUNOM = ? AND CNH_NUMCON = ?").append("AND CNH_XMLSEQ = ? ");

		try (final PreparedStatement psSelect = this.conn.prepareStatement(select.toString())) {
			psSelect.setLong(1, this.empcod);
			psSelect.setString(2, this.tip);
			psSelect.setString(3, this.usunom);
			psSelect.setLong(4, this.numcon);
			// Authorized documents use sequence 2 and all others use 3, the same mapping the
			// insert and the update use.
			psSelect.setInt(5, isAutorizado ? 2 : 3);

			LOG.debug(new StringBuilder("SQL Select: ").append(select.toString()).toString());

			try (final ResultSet rs = psSelect.executeQuery();) {
				boolean temRegistro;

				/*
				 * se o rs possui registro para esse cliente, significa que o XML ja existe. Nao
				 * se faz mais nada e encerra.
				 */
				temRegistro = rs.next();
				LOG.debug(new StringBuilder("Tem registro? ").append(temRegistro).toString());

				return temRegistro;
			}
		} catch (final SQLException e) {
			LOG.error("Falha ao consultar a tabela CNHXML: ", e);
			return false;
		}
	}

	/**
	 * Relies on fields loaded by an earlier successful consultarTabelaCnhCad on this instance, and
	 * SQLException propagates to the caller. For example, isAutorizado true writes sequence 2,
	 * situation "A", user "OOBJ", the current date and the XML text.
	 */
	void insertXmlNaTabelaCnhXml(final ChaveAcesso chaveAcesso, final boolean isAutorizado, final String xml) throws SQLException {
		LOG.debug(new StringBuilder("Inserindo XML referente a chave de acesso ").append(chaveAcesso.getNoMask()).toString());
		final StringBuilder insert = new StringBuilder();
		insert.append("INSERT INTO CNHXML (CNH_EMPCOD, CNH_TIP, ");
		insert.append("CNH_USUNOM, CNH_NUMCON, CNH_XMLSEQ, CNH_XMLSIT, CNH_XMLUSU, ");
		insert.append("CNH_XMLDAT, CNH_XMLTXT) VALUES (?, ?, ?, ?, ?, ?, ?, ?, ?)");

		PreparedStatement psInsertXml = null;
		try {
			psInsertXml = this.conn.prepareStatement(insert.toString());

			int i = 1;
			psInsertXml.setLong(i++, this.empcod);
			psInsertXml.setString(i++, this.tip);
			psInsertXml.setString(i++, this.usunom);
			psInsertXml.setLong(i++, this.numcon);
			psInsertXml.setInt(i++, isAutorizado ? 2 : 3);
			psInsertXml.setString(i++, isAutorizado ? "A" : "C");
			psInsertXml.setString(i++, CNH_XMLUSU_VALOR);
			psInsertXml.setDate(i++, newSqlDate());
			psInsertXml.setString(i++, xml);

			LOG.debug(new StringBuilder("SQL Insert: ").append(insert.toString()).toString());
			/* executa o insert */
			psInsertXml.executeUpdate();
		} finally {
			// Closing in finally releases the statement even when executeUpdate throws; the shared
			// connection stays open.
			DbUtils.closeQuietly(psInsertXml);
		}

		LOG.info(new StringBuilder("XML inserido com sucesso! ").append(chaveAcesso.getNoMask()).toString());
	}

	/**
	 * Replaces the date and text of the record that matches the loaded key columns plus sequence,
	 * situation and user. If no record matches, nothing changes and no error is raised, because
	 * the update count is ignored.
	 */
	void updateXmlNaTabelaCnhXml(final ChaveAcesso chaveAcesso, final boolean isAutorizado, final String xml)
			throws SQLException {
		LOG.debug(new StringBuilder("Fazendo update dos registros referente ao XML da chave de acesso ")
				.append(chaveAcesso.getNoMask()).toString());

		final StringBuilder update = new StringBuilder();
		update.append("UPDATE CNHXML SET CNH_XMLDAT = ?, CNH_XMLTXT = ? ").append("WHERE CNH_EMPCOD = ? AND CNH_TIP = ?")
				.append("AND CNH_USUNOM = ? AND CNH_NUMCON = ? ").append("AND CNH_XMLSEQ = ? AND CNH_XMLSIT = ? AND CNH_XMLUSU = ? ");

		PreparedStatement psUpdateXml = null;
		try {
			psUpdateXml = this.conn.prepareStatement(update.toString());

			int i = 1;
			psUpdateXml.setDate(i++, newSqlDate());
			psUpdateXml.setString(i++, xml);

			psUpdateXml.setLong(i++, this.empcod);
			psUpdateXml.setString(i++, this.tip);
			psUpdateXml.setString(i++, this.usunom);
			psUpdateXml.setLong(i++, this.numcon);

			psUpdateXml.setInt(i++, isAutorizado ? 2 : 3);
			psUpdateXml.setString(i++, isAutorizado ? "A" : "C");

			psUpdateXml.setString(i++, CNH_XMLUSU_VALOR);
			LOG.debug(new StringBuilder("SQL Update: ").append(update.toString()).toString());

			psUpdateXml.executeUpdate();
		} finally {
			DbUtils.closeQuietly(psUpdateXml);
		}

		LOG.info(new StringBuilder("XML alterado com sucesso! ").append(chaveAcesso.getNoMask()).toString());
	}

	/**
	 * Built from the current system time in milliseconds.
	 */
	java.sql.Date newSqlDate() {
		return new java.sql.Date(new java.util.Date().getTime());
	}

	/**
	 * Any error raised while closing the connection is suppressed by DbUtils.
	 */
	public void closeQuietly() {
		LOG.debug("Encerrando a conexao JDBC com o banco Sintra...");
		DbUtils.closeQuietly(this.conn);
	}

}
