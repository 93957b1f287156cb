package br.com.zenmeren.me.entidade;

import br.com.zenmeren.util.UCpfCnpj;

import java.io.Serializable;

/**
 * Representa um documento processável
 */
public interface Processavel extends Serializable {

	/**
	 * Chave de acesso do processavel
	 */
	String getIdentificacao();

	/**
	 * CNPJ do processavel
	 */
	UCpfCnpj getUnidade();

}
