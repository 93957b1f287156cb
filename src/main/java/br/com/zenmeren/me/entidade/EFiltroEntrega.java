package br.com.zenmeren.me.entidade;

/**
 * Filtro das listagens de documentos recebidos pela sua entrega (EFiltroMeRecebida).
 */
public enum EFiltroEntrega {

	TODOS;

}
