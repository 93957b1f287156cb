/*
 * Substituto do framework externo org.utils.core (nao servido por registro algum): acesso JPA fora de
 * servidor de aplicacao, sobre o Hibernate EntityManager. Uma EntityManagerFactory por processo (a unidade
 * de persistencia do META-INF/persistence.xml), criada pelo programa que usa o banco, e um EntityManager
 * corrente por thread. Sem ela (o periferico nao tem banco), o acesso falha com a NullPointerException
 * que os chamadores tomam por falta de acesso ao banco.
 */
package org.utils.core.dao.jpa.jse;

import java.util.HashMap;
import java.util.Map;
import java.util.Objects;

import javax.persistence.EntityManager;
import javax.persistence.EntityManagerFactory;
import javax.persistence.PersistenceException;

import org.apache.log4j.Logger;
import org.hibernate.ejb.Ejb3Configuration;
import org.hibernate.type.TextType;

public class JpaDaoImplJse {

	private static final Logger LOG = Logger.getLogger(JpaDaoImplJse.class);

	private static final ThreadLocal<EntityManager> ENTITY_MANAGER_CORRENTE = new ThreadLocal<EntityManager>();

	private static EntityManagerFactory entityManagerFactory;

	private static String unidadeCorrente;

	/**
	 * Cria (uma vez por unidade) a fabrica da unidade de persistencia. As propriedades de sistema
	 * "hibernate.*" e "javax.persistence.*" (ex.: hibernate.connection.url, hibernate.connection.username)
	 * sobrepoem as do persistence.xml. Textos @Lob sao gravados como texto comum da coluna (e nao como
	 * objeto grande a parte), legiveis por SQL e fora de transacao.
	 */
	public static synchronized EntityManagerFactory createEntityManagerFactory(String unidade) {
		if (entityManagerFactory != null && entityManagerFactory.isOpen()) {
			if (unidade.equals(unidadeCorrente)) {
				return entityManagerFactory;
			}
			entityManagerFactory.close();
		}
		Map<String, String> propriedades = new HashMap<String, String>();
		for (String nome : System.getProperties().stringPropertyNames()) {
			if (nome.startsWith("hibernate.") || nome.startsWith("javax.persistence.")) {
				propriedades.put(nome, System.getProperty(nome));
			}
		}
		LOG.info("Criando a fabrica de EntityManager da unidade " + unidade);
		Ejb3Configuration configuracao = new Ejb3Configuration().configure(unidade, propriedades);
		if (configuracao == null) {
			throw new PersistenceException("Unidade de persistencia nao encontrada: " + unidade);
		}
		configuracao.getHibernateConfiguration().registerTypeOverride(new TextoLob());
		entityManagerFactory = configuracao.buildEntityManagerFactory();
		unidadeCorrente = unidade;
		return entityManagerFactory;
	}

	/** A fabrica que o programa criou em createEntityManagerFactory. */
	public static synchronized EntityManagerFactory getEntityManagerFactory() {
		return Objects.requireNonNull(entityManagerFactory != null && entityManagerFactory.isOpen() ? entityManagerFactory : null,
				"Nenhuma unidade de persistencia foi criada neste programa");
	}

	/** Abre o EntityManager corrente da thread, se ainda nao houver um aberto. */
	public static EntityManager openCurrentEntityManager() {
		EntityManager em = ENTITY_MANAGER_CORRENTE.get();
		if (em == null || !em.isOpen()) {
			em = getEntityManagerFactory().createEntityManager();
			ENTITY_MANAGER_CORRENTE.set(em);
		}
		return em;
	}

	/** Fecha o EntityManager corrente da thread; uma transacao deixada aberta e desfeita. */
	public static void closeCurrentEntityManager() {
		EntityManager em = ENTITY_MANAGER_CORRENTE.get();
		ENTITY_MANAGER_CORRENTE.remove();
		if (em != null && em.isOpen()) {
			try {
				if (em.getTransaction().isActive()) {
					LOG.warn("Transacao aberta ao fechar o EntityManager: desfeita");
					em.getTransaction().rollback();
				}
			} finally {
				em.close();
			}
		}
	}

	/** O EntityManager corrente da thread, aberto aqui quando a thread ainda nao tem um. */
	public EntityManager getCurrentEntityManager() {
		return openCurrentEntityManager();
	}

	/** Tipo dos textos @Lob ("materialized_clob"): a coluna de texto longo, lida e escrita como String. */
	private static class TextoLob extends TextType {

		private static final long serialVersionUID = 1L;

		@Override
		public String[] getRegistrationKeys() {
			return new String[] { "materialized_clob" };
		}
	}
}
