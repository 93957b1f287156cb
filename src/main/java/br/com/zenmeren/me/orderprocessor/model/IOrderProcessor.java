package br.com.zenmeren.me.orderprocessor.model;

/**
 * An implementation handles one order per call. The enterprise identifier is passed in addition to
 * the order's own enterpriseId.
 */
public interface IOrderProcessor<RO, EID> {

	/**
	 * Essa versão recebe um parâmetro pra identificar a pessoa/pdv de quem originou o pedido.
	 * É útil no caso de ter um servidor que recebe pedidos de vários pdvs/enterprises. 
	 */
	void processOrder(OrderBean<RO, EID> order, String enterpriseIdentifier);
}
