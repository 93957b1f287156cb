package br.com.zenmeren.me.orderprocessor.complementadores;

import br.com.zenmeren.me.orderprocessor.model.OrderItemBean;

/**
 * Provê o complemento de produto de um item do pedido. A implementação
 * padrão é {@link OrderBeanComplementoProdutoProvider}.
 */
public interface IComplementoProdutoProvider
{
	/**
	 * May return null when the item carries no complement; callers must handle that case.
	 */
	IComplementoProduto getComplementoProduto(OrderItemBean itembean);
}
