package br.com.zenmeren.impressao.model;

/**
 * Impressao em texto que a impressora virtual devolve como texto (retornoImpressao) em vez de imprimir.
 */
public class ImpressaoDFeEmTextoComRetorno {

	private final ImpressaoDFeEmTexto impressao;
	/**
	 * Null until a virtual printer fills it with the marked text of impressao.
	 */
	private String retornoImpressao;

	public ImpressaoDFeEmTextoComRetorno(ImpressaoDFeEmTexto impressao) {
		this.impressao = impressao;
	}

	public ImpressaoDFeEmTexto getImpressao() {
		return impressao;
	}

	public String getRetornoImpressao() {
		return retornoImpressao;
	}

	public void setRetornoImpressao(String retornoImpressao) {
		this.retornoImpressao = retornoImpressao;
	}
}
