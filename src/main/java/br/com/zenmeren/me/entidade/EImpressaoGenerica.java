package br.com.zenmeren.me.entidade;

import br.com.zenmeren.util.UCpfCnpj;

/**
 * Pedido de impressao generica: o conteudo recebido, impresso como veio.
 */
public class EImpressaoGenerica implements Processavel {

	private static final long serialVersionUID = -6010618624411418853L;

	private final String conteudo;

	public EImpressaoGenerica(String conteudo) {
		this.conteudo = conteudo;
	}

	public String getConteudo() {
		return conteudo;
	}

	@Override
	public String getIdentificacao() {
		// A fixed label, so every generic print reports the same identification.
		return "Impressao generica";
	}

	/** Sem emitente identificado. */
	@Override
	public UCpfCnpj getUnidade() {
		return null;
	}
}
