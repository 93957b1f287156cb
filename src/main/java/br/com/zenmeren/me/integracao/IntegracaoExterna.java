/*
 * Declares three boolean-returning operations for implementations to provide, each keyed by a
 * document id string, one also taking an EEventoDFe.
 */
package br.com.zenmeren.me.integracao;

import br.com.zenmeren.me.entidade.evento.EEventoDFe;

public interface IntegracaoExterna {

	public boolean enviarDocumento(String idDocumento);
	
	public boolean enviarEventoFilaEspecifica(String idDocumento, EEventoDFe evento);

	public boolean deveEnviar(String idDocumento);
}
