/*
 * Business class for EFilial that adds nothing to the inherited lookup, insert and update.
 */
package br.com.zenmeren.nfe.negocio;

import br.com.zenmeren.nfe.entidade.EFilial;

/**
 * Negocio das filiais (nfe_filial).
 */
public class NFilial extends ObjetoNegocio<EFilial> {

	private static final long serialVersionUID = 4093870124316431196L;

}
