/*
 * Substituto do pacote externo gov.sefaz.persistencia (nao servido por registro algum): conexao JDBC
 * avulsa, em auto-commit. Sem apelido, ou com um apelido sem configuracao propria, e uma conexao do banco
 * da unidade de persistencia (JpaDaoImplJse); o apelido X com a propriedade de sistema transacao.X.url
 * (mais transacao.X.usuario e transacao.X.senha) conecta a esse outro banco.
 */
package gov.sefaz.persistencia;

import java.sql.Connection;
import java.sql.DriverManager;
import java.sql.SQLException;

import org.apache.log4j.Logger;
import org.hibernate.connection.ConnectionProvider;
import org.hibernate.ejb.HibernateEntityManagerFactory;
import org.hibernate.engine.SessionFactoryImplementor;
import org.utils.core.dao.jpa.jse.JpaDaoImplJse;
import org.utils.core.exceptions.PersistenciaException;

public class Transacao {

	private static final Logger LOG = Logger.getLogger(Transacao.class);

	private final String alias;

	private Connection conexao;

	private ConnectionProvider provedor;

	public Transacao() {
		this(null);
	}

	public Transacao(String alias) {
		this.alias = alias;
	}

	/** A conexao desta transacao, aberta na primeira chamada. */
	public Connection getConnection() {
		if (this.conexao == null) {
			String prefixo = "transacao." + this.alias + ".";
			String url = this.alias == null ? null : System.getProperty(prefixo + "url");
			try {
				if (url != null) {
					this.conexao = DriverManager.getConnection(url, System.getProperty(prefixo + "usuario"),
							System.getProperty(prefixo + "senha"));
				} else {
					this.provedor = ((SessionFactoryImplementor) ((HibernateEntityManagerFactory) JpaDaoImplJse
							.getEntityManagerFactory()).getSessionFactory()).getConnectionProvider();
					this.conexao = this.provedor.getConnection();
				}
				this.conexao.setAutoCommit(true);
			} catch (SQLException e) {
				throw new PersistenciaException("Falha ao conectar ao banco " + (this.alias != null ? this.alias : ""), e);
			}
		}
		return this.conexao;
	}

	/** Devolve a conexao sem lancar excecao. */
	public void closeQuietly() {
		if (this.conexao == null) {
			return;
		}
		try {
			if (this.provedor != null) {
				this.conexao.setAutoCommit(false);
				this.provedor.closeConnection(this.conexao);
			} else {
				this.conexao.close();
			}
		} catch (SQLException e) {
			LOG.warn("Falha ao fechar a conexao: " + e.getMessage(), e);
		} finally {
			this.conexao = null;
			this.provedor = null;
		}
	}
}
