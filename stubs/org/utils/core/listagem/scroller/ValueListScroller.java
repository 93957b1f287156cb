/*
 * Substituto do framework externo org.utils.core (nao servido por registro algum): le uma listagem pagina a
 * pagina (tamanho e ordem do ValueListInfo), por consulta JPQL completa ou por exemplo mais trecho JPQL.
 */
package org.utils.core.listagem.scroller;

import java.io.Serializable;
import java.util.List;
import java.util.Map;

import org.utils.core.dao.DaoService;
import org.utils.core.dao.DaoServiceImpl;
import org.utils.core.dao.jpa.jse.JpaDaoImplJse;
import org.utils.core.listagem.ValueListInfo;

public class ValueListScroller {

	private final DaoService daoService = new DaoServiceImpl(new JpaDaoImplJse());

	private final Serializable filtro;

	private final String jpql;

	private final Map<String, ?> parametros;

	private final ValueListInfo info;

	private int proximaPagina;

	private boolean fim;

	/** Consulta JPQL completa. */
	public ValueListScroller(String jpql, Map<String, ?> parametros, ValueListInfo info) {
		this(null, jpql, parametros, info);
	}

	/** Consulta por exemplo (filtro) com o trecho JPQL. */
	public ValueListScroller(Serializable filtro, String jpql, Map<String, ?> parametros, ValueListInfo info) {
		this.filtro = filtro;
		this.jpql = jpql;
		this.parametros = parametros;
		this.info = info;
		this.proximaPagina = Math.max(info.getPagingPage(), 1);
	}

	/** A proxima pagina; vazia quando acabou. */
	@SuppressWarnings("rawtypes")
	public List proximaPagina() {
		if (this.fim) {
			return java.util.Collections.EMPTY_LIST;
		}
		this.info.setPagingPage(this.proximaPagina++);
		List pagina = this.filtro != null ? this.daoService.listar(this.filtro, this.info, this.jpql, this.parametros)
				.getList() : this.daoService.executarJpaql(this.jpql, this.parametros, this.info, false).getList();
		// sem paginacao veio tudo; pagina incompleta e a ultima
		this.fim = this.info.isAllPages() || pagina.size() < this.info.getPagingNumberPer();
		return pagina;
	}
}
