package br.com.zenmeren.me.entidade;

/**
 * Filtro das listagens de documentos pelos seus eventos homologados.
 */
public enum EFiltroEvento {

	TODOS,
	POSSUI_EVENTOS,
	NAO_POSSUI_EVENTOS;

}
