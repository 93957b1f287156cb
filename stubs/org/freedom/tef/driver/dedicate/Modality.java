/*
 * Stand-in da biblioteca TEF Freedom (org.freedom.tef), que nenhum repositorio Maven serve: modalidade do cartao
 * de uma venda. So os valores que o conector TEF do totem usa.
 */
package org.freedom.tef.driver.dedicate;

public enum Modality {
	CREDITO, DEBITO
}
