package br.com.zenmeren.me.orderprocessor.complementadores;

/**
 * Factory para customização do provedor de Complemento de Produto.
 */
public interface IComplementoProdutoProviderFactory
{

	/**
	 * Retorna o provider de complemento de produto de acordo com o objeto de
	 * entrada.
	 * @param objCustom Referência com o objeto original para determinar o
	 * fornecedor do complemento de produto.
	 */
	IComplementoProdutoProvider getProvider(Object objCustom);

}
