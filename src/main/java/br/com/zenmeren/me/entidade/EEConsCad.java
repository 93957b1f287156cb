/*
 * Implements Processavel without state, returning an empty identification and a null unit.
 */
package br.com.zenmeren.me.entidade;

import br.com.zenmeren.util.UCpfCnpj;

public class EEConsCad implements Processavel {

	private static final long serialVersionUID = 1L;

	@Override
	public String getIdentificacao() {
		return "";
	}

	@Override
	public UCpfCnpj getUnidade() {
		return null;
	}

}
