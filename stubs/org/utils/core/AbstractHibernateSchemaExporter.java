/*
 * Substituto do framework externo org.utils.core (nao servido por registro algum): gera o script DDL das
 * entidades registradas pela subclasse, sem conectar ao banco.
 */
package org.utils.core;

import java.io.File;

import org.apache.log4j.Logger;
import org.hibernate.cfg.AnnotationConfiguration;
import org.hibernate.cfg.Environment;
import org.hibernate.dialect.PostgreSQLDialect;
import org.hibernate.tool.hbm2ddl.SchemaExport;

public abstract class AbstractHibernateSchemaExporter {

	private static final Logger LOG = Logger.getLogger(AbstractHibernateSchemaExporter.class);

	/** Pasta base dos scripts: propriedade de sistema "schema.scripts", ou target/schema. */
	private File pathScripts = new File(System.getProperty("schema.scripts", "target/schema"));

	/** Registra na configuracao as classes de entidade do esquema. */
	public abstract void addEntities(AnnotationConfiguration cfg);

	/** Acrescenta uma subpasta a pasta dos scripts. */
	public void appendPathScripts(String pasta) {
		this.pathScripts = new File(this.pathScripts, pasta);
	}

	/**
	 * Escreve create.sql na pasta dos scripts, no dialeto da propriedade de sistema hibernate.dialect
	 * (PostgreSQL por omissao).
	 */
	public void exportSchema() {
		AnnotationConfiguration cfg = new AnnotationConfiguration();
		cfg.setProperty(Environment.DIALECT, System.getProperty(Environment.DIALECT, PostgreSQLDialect.class.getName()));
		addEntities(cfg);
		if (!this.pathScripts.isDirectory() && !this.pathScripts.mkdirs()) {
			throw new IllegalStateException("Nao consegui criar a pasta " + this.pathScripts);
		}
		File script = new File(this.pathScripts, "create.sql");
		SchemaExport export = new SchemaExport(cfg);
		export.setOutputFile(script.getPath());
		export.setDelimiter(";");
		export.setFormat(true);
		export.execute(false, false, false, true);
		LOG.info("Esquema exportado em " + script.getAbsolutePath());
	}
}
