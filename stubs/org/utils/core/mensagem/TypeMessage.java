/*
 * Substituto do framework externo org.utils.core (nao servido por registro algum): tipo de uma mensagem.
 */
package org.utils.core.mensagem;

public enum TypeMessage {
	ERRO
}
