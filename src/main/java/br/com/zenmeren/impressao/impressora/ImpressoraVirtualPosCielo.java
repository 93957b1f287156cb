package br.com.zenmeren.impressao.impressora;

import br.com.zenmeren.impressao.model.ImpressaoDFeEmTextoComRetorno;

/**
 * Impressora virtual da maquina POS Cielo: o documento nao e impresso aqui, o texto com as marcas volta na
 * resposta para a POS imprimir.
 */
public class ImpressoraVirtualPosCielo {

	/**
	 * Nothing is printed here. The marked text is stored in the same object for the caller to send
	 * back.
	 */
	public void imprimir(ImpressaoDFeEmTextoComRetorno impressao) {
		impressao.setRetornoImpressao(ImpressoraPersonalizada.montarTexto(impressao.getImpressao()));
	}
}
