/*
 * Substituto do framework externo org.utils.core (nao servido por registro algum): DaoService sobre o
 * EntityManager corrente de JpaDaoImplJse (Hibernate 3.6). As escritas entram na transacao ativa da thread
 * ou, sem ela, abrem e confirmam a sua.
 */
package org.utils.core.dao;

import java.io.Serializable;
import java.sql.Blob;
import java.sql.Clob;
import java.util.Arrays;
import java.util.Collections;
import java.util.HashMap;
import java.util.HashSet;
import java.util.List;
import java.util.Map;
import java.util.Set;

import javax.persistence.EntityManager;
import javax.persistence.EntityTransaction;
import javax.persistence.NoResultException;
import javax.persistence.PersistenceException;
import javax.persistence.Query;

import org.apache.log4j.Logger;
import org.hibernate.EntityMode;
import org.hibernate.HibernateException;
import org.hibernate.SessionFactory;
import org.hibernate.ejb.HibernateEntityManagerFactory;
import org.hibernate.metadata.ClassMetadata;
import org.hibernate.proxy.HibernateProxyHelper;
import org.hibernate.type.CompositeType;
import org.hibernate.type.EntityType;
import org.hibernate.type.Type;
import org.utils.core.dao.jpa.jse.JpaDaoImplJse;
import org.utils.core.exceptions.PersistenciaException;
import org.utils.core.listagem.Sort;
import org.utils.core.listagem.ValueList;
import org.utils.core.listagem.ValueListInfo;

public class DaoServiceImpl implements DaoService {

	private static final Logger LOG = Logger.getLogger(DaoServiceImpl.class);

	private static final String ALIAS = "bean";

	private static final String DICA_CACHE = "org.hibernate.cacheable";

	private final JpaDaoImplJse dao;

	public DaoServiceImpl(JpaDaoImplJse dao) {
		this.dao = dao;
	}

	private interface Operacao<R> {
		R executar(EntityManager em);
	}

	/** Executa na transacao ativa da thread ou numa propria, confirmada ao fim. */
	private <R> R escrever(Operacao<R> operacao) {
		EntityManager em = this.dao.getCurrentEntityManager();
		EntityTransaction tx = em.getTransaction();
		boolean propria = !tx.isActive();
		try {
			if (propria) {
				tx.begin();
			}
			R resultado = operacao.executar(em);
			if (propria) {
				tx.commit();
			}
			return resultado;
		} catch (RuntimeException e) {
			if (propria && tx.isActive()) {
				tx.rollback();
			}
			throw traduzir(e);
		}
	}

	private <R> R ler(Operacao<R> operacao) {
		try {
			return operacao.executar(this.dao.getCurrentEntityManager());
		} catch (RuntimeException e) {
			throw traduzir(e);
		}
	}

	private static RuntimeException traduzir(RuntimeException e) {
		if (e instanceof PersistenceException || e instanceof HibernateException) {
			LOG.error("Falha de persistencia: " + e.getMessage(), e);
			return new PersistenciaException(e.getMessage(), e);
		}
		return e;
	}

	@Override
	public void incluir(final Object entidade) {
		escrever(new Operacao<Void>() {
			public Void executar(EntityManager em) {
				em.persist(entidade);
				return null;
			}
		});
	}

	@Override
	public <E> E alterar(final E entidade) {
		return escrever(new Operacao<E>() {
			public E executar(EntityManager em) {
				return em.merge(entidade);
			}
		});
	}

	@Override
	public <E> E consultar(final E filtro) {
		return ler(new Operacao<E>() {
			@SuppressWarnings("unchecked")
			public E executar(EntityManager em) {
				ClassMetadata md = metadados(filtro);
				Serializable id = md.getIdentifier(filtro, EntityMode.POJO);
				return id == null ? null : (E) em.find(md.getMappedClass(EntityMode.POJO), id);
			}
		});
	}

	@Override
	public <E> E consultarObjeto(E filtro) {
		return consultarObjeto(filtro, false);
	}

	@Override
	public <E> E consultarObjeto(E filtro, boolean cache) {
		return primeiro(filtro, null, null, cache);
	}

	@Override
	public <E> E consultarObjeto(E filtro, String jpql, Map<String, ?> parametros) {
		return primeiro(filtro, jpql, parametros, false);
	}

	@SuppressWarnings("unchecked")
	private <E> E primeiro(E filtro, String jpql, Map<String, ?> parametros, boolean cache) {
		ValueListInfo info = new ValueListInfo();
		info.setAllPages(false);
		info.setPagingPage(1);
		info.setPagingNumberPer(1);
		List<E> lista = listar(filtro, info, 1L, false, jpql, parametros, cache, null).getList();
		return lista.isEmpty() ? null : lista.get(0);
	}

	@Override
	public ValueList listar(Object filtro, ValueListInfo info) {
		return listar(filtro, info, null, null);
	}

	@Override
	public ValueList listar(Object filtro, ValueListInfo info, String jpql, Map<String, ?> parametros) {
		return listar(filtro, info, jpql, parametros, false);
	}

	@Override
	public ValueList listar(Object filtro, ValueListInfo info, String jpql, Map<String, ?> parametros, boolean cache) {
		return listar(filtro, info, 1L, false, jpql, parametros, cache, null);
	}

	@Override
	public ValueList listar(Object filtro, ValueListInfo info, Long profundidade, boolean ignorarZeros, String jpql,
			Map<String, ?> parametros, boolean cache, String[] propriedadesIgnoradas) {
		Map<String, Object> todos = new HashMap<String, Object>();
		StringBuilder consulta = new StringBuilder("select ").append(ALIAS).append(' ');
		montarConsultaExemplo(consulta, todos, filtro, profundidade, ignorarZeros, jpql, parametros, propriedadesIgnoradas);
		if (info != null) {
			String separador = " order by ";
			for (Sort sort : info.getSorts()) {
				String campo = sort.getField().startsWith(ALIAS + ".") ? sort.getField() : ALIAS + "." + sort.getField();
				consulta.append(separador).append(campo).append(' ').append(sort.getDirection().getDirection());
				separador = ", ";
			}
		}
		return executarLista(consulta.toString(), todos, info, cache, false);
	}

	@Override
	public int count(Object filtro, ValueListInfo info, Long profundidade, boolean ignorarZeros, String jpql,
			Map<String, ?> parametros, String[] propriedadesIgnoradas) {
		final Map<String, Object> todos = new HashMap<String, Object>();
		final StringBuilder consulta = new StringBuilder("select count(").append(ALIAS).append(") ");
		montarConsultaExemplo(consulta, todos, filtro, profundidade, ignorarZeros, jpql, parametros, propriedadesIgnoradas);
		Number total = (Number) executarJpaqlUniqueResult(consulta.toString(), todos);
		return total == null ? 0 : total.intValue();
	}

	/** "from Entidade bean where 1 = 1" + igualdades do exemplo + trecho JPQL. */
	private void montarConsultaExemplo(StringBuilder consulta, Map<String, Object> todos, Object filtro,
			Long profundidade, boolean ignorarZeros, String jpql, Map<String, ?> parametros,
			String[] propriedadesIgnoradas) {
		if (filtro == null) {
			throw new IllegalArgumentException("Filtro (exemplo) nao informado");
		}
		ClassMetadata md = metadados(filtro);
		consulta.append("from ").append(md.getEntityName()).append(' ').append(ALIAS).append(" where 1 = 1");
		Set<String> ignoradas = propriedadesIgnoradas == null ? Collections.<String> emptySet()
				: new HashSet<String>(Arrays.asList(propriedadesIgnoradas));
		int nivel = profundidade == null || profundidade.intValue() < 1 ? 1 : profundidade.intValue();
		Serializable id = md.getIdentifier(filtro, EntityMode.POJO);
		if (id != null) {
			igualdade(consulta, todos, ALIAS + "." + md.getIdentifierPropertyName(), id);
		}
		exemplo(consulta, todos, ALIAS, filtro, md, nivel, ignorarZeros, ignoradas);
		if (jpql != null && !jpql.trim().isEmpty()) {
			consulta.append(' ').append(jpql);
		}
		if (parametros != null) {
			todos.putAll(parametros);
		}
	}

	private void exemplo(StringBuilder consulta, Map<String, Object> todos, String caminho, Object objeto,
			ClassMetadata md, int nivel, boolean ignorarZeros, Set<String> ignoradas) {
		String[] nomes = md.getPropertyNames();
		Type[] tipos = md.getPropertyTypes();
		Object[] valores = md.getPropertyValues(objeto, EntityMode.POJO);
		for (int i = 0; i < nomes.length; i++) {
			if (md.isVersioned() && i == md.getVersionProperty()) {
				continue;
			}
			criterio(consulta, todos, caminho + "." + nomes[i], tipos[i], valores[i], nivel, ignorarZeros, ignoradas);
		}
	}

	private void criterio(StringBuilder consulta, Map<String, Object> todos, String caminho, Type tipo, Object valor,
			int nivel, boolean ignorarZeros, Set<String> ignoradas) {
		if (valor == null || tipo.isCollectionType() || ignoradas.contains(caminho.substring(ALIAS.length() + 1))) {
			return;
		}
		if (tipo.isEntityType()) {
			// associacao: pelo id do associado; sem id, pelas suas colunas se a profundidade permitir
			ClassMetadata amd = fabrica().getClassMetadata(((EntityType) tipo).getAssociatedEntityName());
			Serializable id = amd.getIdentifier(valor, EntityMode.POJO);
			if (id != null) {
				igualdade(consulta, todos, caminho + "." + amd.getIdentifierPropertyName(), id);
			} else if (nivel > 1) {
				exemplo(consulta, todos, caminho, valor, amd, nivel - 1, ignorarZeros, ignoradas);
			}
			return;
		}
		if (tipo.isComponentType()) {
			CompositeType componente = (CompositeType) tipo;
			String[] nomes = componente.getPropertyNames();
			Type[] subtipos = componente.getSubtypes();
			Object[] valores = componente.getPropertyValues(valor, EntityMode.POJO);
			for (int i = 0; i < nomes.length; i++) {
				criterio(consulta, todos, caminho + "." + nomes[i], subtipos[i], valores[i], nivel, ignorarZeros, ignoradas);
			}
			return;
		}
		if (valor instanceof byte[] || valor instanceof Byte[] || valor instanceof char[] || valor instanceof Blob
				|| valor instanceof Clob) {
			return;
		}
		if (ignorarZeros && valor instanceof Number && ((Number) valor).doubleValue() == 0d) {
			return;
		}
		igualdade(consulta, todos, caminho, valor);
	}

	private static void igualdade(StringBuilder consulta, Map<String, Object> todos, String caminho, Object valor) {
		String parametro = "exemplo" + todos.size();
		consulta.append(" and ").append(caminho).append(" = :").append(parametro);
		todos.put(parametro, valor);
	}

	private SessionFactory fabrica() {
		return ((HibernateEntityManagerFactory) JpaDaoImplJse.getEntityManagerFactory()).getSessionFactory();
	}

	private ClassMetadata metadados(Object entidade) {
		Class<?> classe = HibernateProxyHelper.getClassWithoutInitializingProxy(entidade);
		ClassMetadata md = fabrica().getClassMetadata(classe);
		if (md == null) {
			throw new IllegalArgumentException("Classe nao mapeada como entidade: " + classe.getName());
		}
		return md;
	}

	@Override
	public ValueList executarJpaql(String jpql, Map<String, ?> parametros) {
		return executarJpaql(jpql, parametros, false);
	}

	@Override
	public ValueList executarJpaql(String jpql, Map<String, ?> parametros, boolean cache) {
		return executarJpaql(jpql, parametros, null, cache);
	}

	@Override
	public ValueList executarJpaql(String jpql, Map<String, ?> parametros, ValueListInfo info, boolean cache) {
		StringBuilder consulta = new StringBuilder(jpql);
		if (info != null) {
			String separador = " order by ";
			for (Sort sort : info.getSorts()) {
				consulta.append(separador).append(sort.getField()).append(' ').append(sort.getDirection().getDirection());
				separador = ", ";
			}
		}
		return executarLista(consulta.toString(), parametros, info, cache, false);
	}

	private ValueList executarLista(final String jpql, final Map<String, ?> parametros, final ValueListInfo info,
			final boolean cache, final boolean nativa) {
		return ler(new Operacao<ValueList>() {
			@SuppressWarnings("unchecked")
			public ValueList executar(EntityManager em) {
				Query query = nativa ? em.createNativeQuery(jpql) : em.createQuery(jpql);
				atribuir(query, parametros);
				if (cache) {
					query.setHint(DICA_CACHE, Boolean.TRUE);
				}
				if (info != null && !info.isAllPages()) {
					int pagina = Math.max(info.getPagingPage(), 1);
					query.setFirstResult((pagina - 1) * info.getPagingNumberPer());
					query.setMaxResults(info.getPagingNumberPer());
				}
				return new ValueList<Object>(query.getResultList());
			}
		});
	}

	private static void atribuir(Query query, Map<String, ?> parametros) {
		if (parametros != null) {
			for (Map.Entry<String, ?> p : parametros.entrySet()) {
				query.setParameter(p.getKey(), p.getValue());
			}
		}
	}

	@Override
	public Object executarJpaqlUniqueResult(String jpql) {
		return executarJpaqlUniqueResult(jpql, null);
	}

	@Override
	public Object executarJpaqlUniqueResult(final String jpql, final Map<String, ?> parametros) {
		return ler(new Operacao<Object>() {
			public Object executar(EntityManager em) {
				Query query = em.createQuery(jpql);
				atribuir(query, parametros);
				try {
					return query.getSingleResult();
				} catch (NoResultException e) {
					return null;
				}
			}
		});
	}

	@Override
	public int executarJpaqlDeleteOrUpdate(final String jpql, final Map<String, ?> parametros) {
		return escrever(new Operacao<Integer>() {
			public Integer executar(EntityManager em) {
				Query query = em.createQuery(jpql);
				atribuir(query, parametros);
				return query.executeUpdate();
			}
		});
	}

	@Override
	public List executeNativeQuery(String sql, Map<String, ?> parametros) {
		return executarLista(sql, parametros, null, false, true).getList();
	}
}
