/*
 * Takes a GetOrders response and, for each station key under "orders", groups that station's
 * elements by orderId into one JsonArray per order. Each group is converted by the shared
 * converter, stamped with the enterprise id, and passed with the station id to the
 * IOrderProcessor. A RuntimeException in one group is logged and the remaining groups still run.
 * main feeds a sample response through a processor that prints each bean.
 */
package br.com.zenmeren.me.totem.airmenu;

import br.com.zenmeren.me.orderprocessor.model.IOrderProcessor;
import br.com.zenmeren.me.orderprocessor.model.OrderBean;

import com.google.gson.JsonArray;
import com.google.gson.JsonElement;
import com.google.gson.JsonObject;
import com.google.gson.JsonParser;

import java.util.HashMap;
import java.util.Map;
import java.util.Set;

import org.apache.log4j.Logger;

/**
 * Processa os pedidos da air menu, repassando-os ao IOrderProcessor.
 *
 *
 */
public class AirMenuOrdersProcessor {
	private static Logger log = Logger.getLogger(AirMenuOrdersProcessor.class);
	/**
	 * Receives every converted order together with the station id it came from.
	 */
	private IOrderProcessor<JsonArray, String> processor;
	private AirMenuOrderConverter converter = new AirMenuOrderConverter();;

	public AirMenuOrdersProcessor(IOrderProcessor<JsonArray, String> processor) {
		this.processor = processor;
	}

	public void processOrders(String enterpriseId, JsonObject orders) {
		log.debug("new orders: " + orders.toString());
		// If "orders" is absent, this throws before any order is handled. The exception is not
		// caught here and leaves processOrders.
		Set<java.util.Map.Entry<String, JsonElement>> outer = orders.getAsJsonObject("orders")
				.entrySet();
		for (java.util.Map.Entry<String, JsonElement> jsonEntry : outer) {
			String stationId = jsonEntry.getKey();
			JsonArray array = jsonEntry.getValue().getAsJsonArray();

			// agrupa os elementos da estacao pelo orderId, formando um pedido por orderId
			HashMap<String, JsonArray> orderMap = new HashMap<String, JsonArray>();
			for (JsonElement orderElement : array) {
				JsonObject order = orderElement.getAsJsonObject();
				// A missing "orderId" throws outside the per-order try, which aborts the rest of
				// the call.
				String orderId = order.get("orderId").getAsString();
				// Elements with orderIds 7, 7, 8 become two arrays of sizes 2 and 1. Within each
				// array the elements keep their input order, but HashMap gives no order between
				// groups.
				JsonArray orderArray = orderMap.get(orderId);
				if (orderArray == null) {
					orderArray = new JsonArray();
					orderMap.put(orderId, orderArray);
				}
				orderArray.add(orderElement);
			}
			
			for (java.util.Map.Entry<String, JsonArray> orderMapEntry : orderMap.entrySet()) {
				// orderByOrderId
				JsonArray jsonOrder = orderMapEntry.getValue();
				// Conversion and processing are guarded per group, so a malformed node fails only
				// its own order.
				try {
					OrderBean<JsonArray, String> orderBean = converter.convertOrder(jsonOrder);
					// The converter has no enterprise id, so it is set here after conversion.
					orderBean.setEnterpriseId(enterpriseId);
					processor.processOrder(orderBean, stationId);
				} catch (RuntimeException e) {
					log.error(e.getMessage(), e);
				}
			}
		}
	}

	public static void main(String args[]) {
		// This holds one station "1" with one element, orderId 33452. The walk yields items 5006,
		// 2002, 1003 and toma, each with quantity 1. Node 0001 has no price and the Sprite node
		// has price 0, so neither becomes an item.
		String order = "{\"orders\":{\"1\":[{\"childs\":[{\"childs\":[{\"childs\":[{\"childs\":[{\"childs\":[{\"childs\":[{\"childs\":[],\"plu\":\"5006\",\"menuRelation\":\"item\",\"title\":\"Cheeseburger Duplo com bacon\",\"price\":5.0}],\"menuRelation\":\"complexItem\",\"title\":\"Burger\"},{\"childs\":[{\"childs\":[{\"childs\":[],\"plu\":\"2002\",\"menuRelation\":\"item\",\"title\":\"Batata frita\",\"price\":5.0}],\"menuRelation\":\"complexItem\",\"title\":\"Escolha o acompanhamento.\"},{\"childs\":[{\"childs\":[{\"childs\":[{\"childs\":[{\"childs\":[],\"plu\":\"\",\"menuRelation\":\"complementItem\",\"title\":\"Sprite\",\"price\":0.0}],\"menuRelation\":\"complement\",\"title\":\"Refrigerante\"}],\"plu\":\"1003\",\"menuRelation\":\"item\",\"title\":\"Pepsi - FreeRefill\",\"price\":7.9}],\"menuRelation\":\"family\",\"title\":\"Bebidas\"}],\"menuRelation\":\"complexItem\",\"title\":\"Escolha a sua bebida\"}],\"menuRelation\":\"complexItem\",\"title\":\"Acompanhamentos\"},{\"childs\":[{\"childs\":[],\"plu\":\"toma\",\"menuRelation\":\"item\",\"title\":\"Tomate\",\"price\":2.0}],\"menuRelation\":\"complexItem\",\"title\":\"Escolha os seus extras!\"}],\"plu\":\"0001\",\"count\":1,\"menuRelation\":\"complexItem\",\"title\":\"Cheeseburger Duplo com bacon\"}],\"menuRelation\":\"family\",\"title\":\"Carne\"}],\"menuRelation\":\"family\",\"title\":\"Preços irresistiveis (Combos) \"}],\"menuRelation\":\"family\",\"title\":\"Menu\"}],\"username\":\"usuario@empresa.example\",\"orderCounter\":1,\"orderId\":33452,\"menuRelation\":\"family\",\"title\":\"Totem1\"}]},\"action\":\"GetOrders\",\"version\":\"1.0.0\",\"status\":\"SUCCESS\",\"statusCode\":1}";
		JsonObject orders = new JsonParser().parse(order).getAsJsonObject();
		AirMenuOrdersProcessor processor = new AirMenuOrdersProcessor(new IOrderProcessor<JsonArray, String>() {

			@Override
			public void processOrder(OrderBean<JsonArray, String> order, String stationId) {
				System.out.println(order.toString());
			}
		});
		// Prints the single resulting OrderBean through the anonymous processor.
		processor.processOrders("1410299126870", orders);
	}
}
