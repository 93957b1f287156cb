/*
 * Names the return file after the access key of the lot's first electronic message, keeping any
 * directory part of the incoming message name.
 */
package br.com.zenmeren.me.retorno.oobj;

import br.com.zenmeren.me.entidade.envelope.EEnvelopeLote;

public class GeradorRespostaLoteOobjChaveAcesso extends GeradorRespostaLoteOobj {
	@Override
	protected String getNomeArqRetorno(EEnvelopeLote env) {
		String nome = env.getMetaMensagem().getNome();
		String prefix = "";

		// Backslashes become slashes so either separator style is cut at the last one, e.g.
		// "in\a/x.txt" gives the prefix "in/a/".
		if (nome.matches(".*[\\\\\\/].*")) {
			nome = nome.replace('\\', '/');
			int last = nome.lastIndexOf('/');
			prefix = nome.substring(0, last + 1);
		}
		
		return String.format("%s%s.xml", prefix, env.getLote().getPrimeiraME().getChaveAcessoString());
	}
	
}
