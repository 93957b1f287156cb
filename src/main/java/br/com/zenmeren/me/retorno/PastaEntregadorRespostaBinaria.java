/*
 * Binary-reply deliverer that writes content through the inherited binary folder deliverer and
 * accepts any content offered to it.
 */
package br.com.zenmeren.me.retorno;

import br.com.zenmeren.me.util.PastaEntregadorArquivoBinario;

import java.io.File;
import java.io.IOException;
import java.util.Map;

import org.dom4j.Element;

public class PastaEntregadorRespostaBinaria
extends PastaEntregadorArquivoBinario
implements EntregadorRespostaBinaria {
	
	public PastaEntregadorRespostaBinaria(File dirSaida,
		Map<String, String> mapArqPath2NomeDestino)
	throws IOException {
		super(dirSaida, mapArqPath2NomeDestino);
	}
	
	public PastaEntregadorRespostaBinaria(Element xent) throws IOException {
		super(xent);
	}

	/**
	 * Aceita qualquer conteúdo. Sempre TRUE.
	 * 
	 * @see
	 * br.com.zenmeren.me.retorno.EntregadorRespostaBinaria#reconhece(byte[], java.util.Map)
	 */
	@Override
	public boolean reconhece(
			byte[] conteudo,
			Map<String, ? extends Object> props) {
		// Content and properties are ignored, so whenever this deliverer is consulted it takes the
		// binary reply.
		return true;
	}
	
}
