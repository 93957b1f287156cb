/*
 * Substituto do framework externo org.utils.core (nao servido por registro algum): paginacao e ordenacao
 * pedidas a uma listagem. Sem ajuste, traz todas as paginas.
 */
package org.utils.core.listagem;

import java.io.Serializable;
import java.util.ArrayList;
import java.util.List;

public class ValueListInfo implements Serializable {

	private static final long serialVersionUID = 1L;

	private boolean allPages = true;

	private int pagingPage = 1;

	private int pagingNumberPer;

	private String primarySortColumn;

	private SortDirection primarySortDirection;

	private Boolean realizarCount = Boolean.TRUE;

	private int focusedRowNumberInTable;

	private final List<Sort> sorts = new ArrayList<Sort>();

	public void setAllPages(boolean allPages) {
		this.allPages = allPages;
	}

	public boolean isAllPages() {
		return this.allPages || this.pagingNumberPer <= 0;
	}

	/** Pagina pedida, a partir de 1. */
	public void setPagingPage(int pagingPage) {
		this.pagingPage = pagingPage;
	}

	public int getPagingPage() {
		return this.pagingPage;
	}

	public void setPagingNumberPer(int pagingNumberPer) {
		this.pagingNumberPer = pagingNumberPer;
	}

	public int getPagingNumberPer() {
		return this.pagingNumberPer;
	}

	public void setPrimarySortColumn(String primarySortColumn) {
		this.primarySortColumn = primarySortColumn;
	}

	/** Sentido da coluna principal pelo sinal (negativo: decrescente); null mantem o crescente. */
	public void setPrimarySortDirection(Integer primarySortDirection) {
		this.primarySortDirection = SortDirection.fromValor(primarySortDirection);
	}

	/** Sentido da coluna principal pelo nome, "asc" ou "desc". */
	public void setSortingDirectionName(String sortingDirectionName) {
		this.primarySortDirection = SortDirection.fromDirection(sortingDirectionName);
	}

	public void setRealizarCount(Boolean realizarCount) {
		this.realizarCount = realizarCount;
	}

	public void setFocusedRowNumberInTable(int focusedRowNumberInTable) {
		this.focusedRowNumberInTable = focusedRowNumberInTable;
	}

	public void addSort(Sort sort) {
		this.sorts.add(sort);
	}

	/** A coluna principal (quando dada) e depois as ordenacoes acrescentadas, nessa ordem. */
	public List<Sort> getSorts() {
		List<Sort> todas = new ArrayList<Sort>();
		if (this.primarySortColumn != null && !this.primarySortColumn.trim().isEmpty()) {
			todas.add(new Sort(this.primarySortColumn, this.primarySortDirection != null ? this.primarySortDirection
					: SortDirection.ASCENDING));
		}
		todas.addAll(this.sorts);
		return todas;
	}
}
