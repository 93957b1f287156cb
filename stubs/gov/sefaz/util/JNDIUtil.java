/*
 * Substituto da biblioteca externa gov.sefaz.util (sem artefato em registro publico): no programa
 * original, publica no JNDI o datasource do banco para um programa avulso. Aqui nao ha servidor JNDI: a
 * unidade de persistencia conecta direto pelas propriedades de conexao (META-INF/persistence.xml e
 * propriedades de sistema), de modo que so fica registrado quem pediu.
 */
package gov.sefaz.util;

import org.apache.log4j.Logger;

public final class JNDIUtil {

	private static final Logger LOG = Logger.getLogger(JNDIUtil.class);

	private JNDIUtil() {
	}

	public static void bindDatasourceJndi(String systemId) {
		LOG.info("Datasource de " + systemId + ": conexao direta da unidade de persistencia (sem JNDI)");
	}
}
