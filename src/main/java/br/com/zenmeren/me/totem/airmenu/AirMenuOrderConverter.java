/*
 * Converts one order, given as a JSON array of nodes that share an orderId, into an OrderBean
 * whose items come from a depth-first walk of each node's "childs" tree. The order id is read from
 * the first element, the raw array is kept on the bean, and the document model is fixed to NFCE.
 * Items are appended to a single list in pre-order.
 */
package br.com.zenmeren.me.totem.airmenu;

import br.com.zenmeren.dfeholder.enums.MODELO_ME;
import br.com.zenmeren.me.orderprocessor.model.OrderBean;
import br.com.zenmeren.me.orderprocessor.model.OrderItemBean;

import com.google.gson.JsonArray;
import com.google.gson.JsonElement;
import com.google.gson.JsonObject;

import java.util.ArrayList;

public class AirMenuOrderConverter {

	public OrderBean<JsonArray, String> convertOrder(JsonArray jsonArrayOrder) {
		OrderBean<JsonArray, String> orderBean = new OrderBean<JsonArray, String>();
		// An empty array makes get(0) throw. A numeric orderId such as 33452 is read as the string
		// "33452".
		orderBean.setOrderId(jsonArrayOrder.get(0).getAsJsonObject().get("orderId").getAsString());
		orderBean.setRawOrder(jsonArrayOrder);
		orderBean.setModeloDocumento(MODELO_ME.NFCE);

		ArrayList<OrderItemBean> list = new ArrayList<OrderItemBean>();
		orderBean.setItems(list);
		for (JsonElement orderItem : jsonArrayOrder) {
			JsonObject jsonItem = orderItem.getAsJsonObject();
			extractItemRecursivo(list, jsonItem);
		}
		return orderBean;
	}

	/**
	 * Recursion depth grows with the nesting depth of "childs".
	 */
	private void extractItemRecursivo(ArrayList<OrderItemBean> list, JsonObject jsonItem) {
		JsonElement jsonplu = jsonItem.get("plu");
		JsonElement jsonprice = jsonItem.get("price");
		// A node becomes an item only if it has both "plu" and "price". Grouping nodes such as
		// "family" entries carry neither, and are only descended into.
		if (jsonplu != null && jsonprice != null) {
			String cProd = jsonplu.getAsString();
			JsonElement jsoncount = jsonItem.get("count");
			// A missing "count" means a quantity of 1.
			double count = jsoncount == null ? 1 : jsoncount.getAsDouble();
			double price = jsonprice.getAsDouble();

			// :TODO incluir item no pedido (não é necessário quando está com
			// preço 0?)
			if (price != 0) {
				// Zero-priced nodes are dropped. For example, a complement with price 0.0 adds no
				// item, though its children are still visited.
				OrderItemBean itemBean = new OrderItemBean();
				itemBean.setcProd(cProd);
				itemBean.setqCom(count);
				itemBean.setvUnCom(price);
				list.add(itemBean);
			}
		}

		JsonElement childs = jsonItem.get("childs");
		if (childs != null) {
			JsonArray childsarray = childs.getAsJsonArray();
			for (int i = 0; i < childsarray.size(); i++) {
				jsonItem = childsarray.get(i).getAsJsonObject();
				extractItemRecursivo(list, jsonItem);
			}
		} else {
			System.out.println("terminei");
		}
	}
}
