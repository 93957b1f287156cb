/*
 * Registers every class annotated with @Entity found under five package prefixes into the
 * Hibernate AnnotationConfiguration passed in. main sets the script path before it exports the
 * schema.
 */
package br.com.zenmeren.me.util;

import java.util.Set;

import javax.persistence.Entity;

import org.hibernate.cfg.AnnotationConfiguration;
import org.reflections.Reflections;
import org.utils.core.AbstractHibernateSchemaExporter;

public class OobjNFeCentralHibernateSchemaExporter extends AbstractHibernateSchemaExporter {

	public void addEntities(AnnotationConfiguration cfg) {
		Reflections reflections = new Reflections(new Object[] { "br.com.zenmeren", "br.com.zenmeren.nfe.entidade", "br.com.zenmeren.validation.entidade",
				"br.com.zenmeren.me.compartilhamento.strategy", "br.com.zenmeren.me.entidade.periferico" });
		// Reflections returns a Set, so a class found under more than one prefix is registered
		// only once.
		Set<Class<?>> entities = reflections.getTypesAnnotatedWith(Entity.class);

		for (Class<?> clazz : entities) {
			cfg.addAnnotatedClass(clazz);
		}
	}

	public static void main(String[] args) {
		OobjNFeCentralHibernateSchemaExporter exporter = new OobjNFeCentralHibernateSchemaExporter();
		exporter.appendPathScripts("oobj-nfe-central");
		exporter.exportSchema();
	}
}
