package br.com.zenmeren.me.util;

/**
 * Constantes das mensagens eletronicas.
 */
public final class ConstantesME
{
	/**
	 * Holds constants only and is never instantiated.
	 */
	private ConstantesME()
	{
	}

	/**
	 * Como a resposta de uma mensagem e entregue ao sistema de origem.
	 */
	public enum ENTREGA
	{
		PASTA_SAIDA
	}
}
