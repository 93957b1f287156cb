/*
 * Implements Processavel with no state: the identification is an empty string and the unit is
 * always null.
 */
package br.com.zenmeren.me.entidade;

import br.com.zenmeren.util.UCpfCnpj;

public class EConsSitNFe implements Processavel {

	private static final long serialVersionUID = 965901414104477406L;

	@Override
	public String getIdentificacao() {
		return "";
	}

	@Override
	public UCpfCnpj getUnidade() {
		return null;
	}

}
