/*
 * Substituto do framework externo org.utils.core (nao servido por registro algum): servico de acesso a
 * dados usado pelas classes de negocio. Consultas "por exemplo": as propriedades nao nulas do objeto filtro
 * viram igualdades, somadas ao trecho JPQL dado ("and bean.x = :x ..."), onde "bean" e a entidade do filtro.
 * Falhas do banco saem como PersistenciaException.
 */
package org.utils.core.dao;

import java.util.List;
import java.util.Map;

import org.utils.core.listagem.ValueList;
import org.utils.core.listagem.ValueListInfo;

public interface DaoService {

	/** Grava uma entidade nova. */
	void incluir(Object entidade);

	/** Grava as alteracoes de uma entidade e devolve a instancia gerenciada. */
	<E> E alterar(E entidade);

	/** Busca pela chave (id) do filtro; null se nao houver. */
	<E> E consultar(E filtro);

	/** O primeiro registro igual ao exemplo, ou null. */
	<E> E consultarObjeto(E filtro);

	/** Como consultarObjeto(filtro), guardando a consulta no cache de consultas quando cache. */
	<E> E consultarObjeto(E filtro, boolean cache);

	/** O primeiro registro igual ao exemplo e que atende ao trecho JPQL, ou null. */
	<E> E consultarObjeto(E filtro, String jpql, Map<String, ?> parametros);

	ValueList listar(Object filtro, ValueListInfo info);

	ValueList listar(Object filtro, ValueListInfo info, String jpql, Map<String, ?> parametros);

	ValueList listar(Object filtro, ValueListInfo info, String jpql, Map<String, ?> parametros, boolean cache);

	/**
	 * @param profundidade niveis de associacoes do exemplo seguidos (1: so as proprias colunas e as
	 *        associacoes com id)
	 * @param ignorarZeros numeros iguais a zero no exemplo nao filtram
	 * @param propriedadesIgnoradas propriedades do exemplo que nao filtram (ex.: "serie"); pode ser null
	 */
	ValueList listar(Object filtro, ValueListInfo info, Long profundidade, boolean ignorarZeros, String jpql,
			Map<String, ?> parametros, boolean cache, String[] propriedadesIgnoradas);

	/** Quantos registros listar(...) traria sem paginacao. */
	int count(Object filtro, ValueListInfo info, Long profundidade, boolean ignorarZeros, String jpql,
			Map<String, ?> parametros, String[] propriedadesIgnoradas);

	/** Executa uma consulta JPQL completa. */
	ValueList executarJpaql(String jpql, Map<String, ?> parametros);

	ValueList executarJpaql(String jpql, Map<String, ?> parametros, boolean cache);

	/** Com paginacao e ordenacao de info (as colunas de ordenacao vao como escritas); info pode ser null. */
	ValueList executarJpaql(String jpql, Map<String, ?> parametros, ValueListInfo info, boolean cache);

	/** O unico resultado, ou null se nao houver; mais de um e falha. */
	Object executarJpaqlUniqueResult(String jpql);

	Object executarJpaqlUniqueResult(String jpql, Map<String, ?> parametros);

	/** Executa um update/delete JPQL e devolve quantos registros mudou. */
	int executarJpaqlDeleteOrUpdate(String jpql, Map<String, ?> parametros);

	/** Executa uma consulta SQL nativa (parametros nomeados ":nome"). */
	List executeNativeQuery(String sql, Map<String, ?> parametros);
}
