package br.com.zenmeren.me.orderprocessor.complementadores;

import br.com.zenmeren.me.orderprocessor.model.OrderItemBean;

/**
 * Retorna o {@link IComplementoProduto} armazenado no {@link OrderItemBean}.
 */
public class OrderBeanComplementoProdutoProvider implements IComplementoProdutoProvider
{

	/**
	 * Returns the complement held by the item as is, with no copy, so changes made through the
	 * setters of the interface are seen by the item.
	 */
	@Override
	public IComplementoProduto getComplementoProduto(OrderItemBean itembean)
	{
		return itembean.getComplemento();
	}
}
