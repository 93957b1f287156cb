/*
 * Holds one process-wide response-queue factory shared by every caller, starting as a
 * SimpleFilaRespostaFactory and replaceable at any time through the setter.
 */
package br.com.zenmeren.me.processamento;

public class ContextoProcessamento {

	private static FilaRespostaFactory filaRespostaFactory = new SimpleFilaRespostaFactory();

	public static FilaRespostaFactory getEnfileiradorRespostaDefault() {
		return filaRespostaFactory;
	}

	public static void setEnfileiradorRespostaDefault(FilaRespostaFactory enf) {
		ContextoProcessamento.filaRespostaFactory = enf;
	}

}
