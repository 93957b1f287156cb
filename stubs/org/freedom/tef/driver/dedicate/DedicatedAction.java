/*
 * Stand-in da biblioteca TEF Freedom (org.freedom.tef): acoes que o driver dedicado pede ao listener durante
 * uma transacao. So os valores que o conector TEF do totem trata.
 */
package org.freedom.tef.driver.dedicate;

public enum DedicatedAction {
	MENSAGEM_CLIENTE, MENSAGEM_TODOS, REMOVER_MESAGEM_CLIENTE, REMOVER_MESAGEM_TODOS, MOSTRAR_MENU, ERRO, ARMAZENAR,
	CHECK_TICKET, PRINT_TICKET, AGUADAR_TECLA_OPERADOR, WARNING
}
