/*
 * Dumps the raw order's toString into a text file whose name joins the enterprise identifier, the
 * order id and the current time in milliseconds.
 */
package br.com.zenmeren.me.orderprocessor.impl;

import br.com.zenmeren.me.orderprocessor.model.OrderBean;

import java.io.File;
import java.text.MessageFormat;

/**
 * Permite escrever em arquivo o order raw.
 */
public class GravaOrderRawOrderProcessor<RO, EID> extends AbstractGravaArquivoOrderProcessor<RO, EID> {
	public GravaOrderRawOrderProcessor(File dir) {
		super(dir);
	}

	@Override
	protected String getName(OrderBean<RO, EID> order, String enterpriseIdentifier, String conteudo) {
		// The millis are turned into text first so MessageFormat does not group digits: eid A,
		// order 7 and 123456 give order-A-7.123456.txt, not order-A-7.123,456.txt.
		return MessageFormat.format("order-{0}-{1}.{2}.txt", enterpriseIdentifier, order.getOrderId(), Long.toString(System.currentTimeMillis()));
	}

	@Override
	protected String getFileContent(OrderBean<RO, EID> order, String enterpriseIdentifier) {
		// A null raw order makes this throw NullPointerException, which leaves processOrder.
		return order.getRawOrder().toString();
	}
}
