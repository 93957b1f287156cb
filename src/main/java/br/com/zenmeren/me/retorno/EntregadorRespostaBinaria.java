/*
 * Byte-array counterpart of EntregadorResposta, deciding on and delivering raw data with its
 * properties.
 */
package br.com.zenmeren.me.retorno;

import br.com.zenmeren.me.retorno.exception.EntregaException;

import java.util.Map;

public interface EntregadorRespostaBinaria {
	boolean reconhece(byte[] dados, Map<String, ? extends Object> props);
	void entregar(byte[] dados, Map<String, ? extends Object> props) throws EntregaException;
}
