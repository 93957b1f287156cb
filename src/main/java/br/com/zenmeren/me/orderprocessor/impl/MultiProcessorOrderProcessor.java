/*
 * Fans one order out to every processor in the set, in the set's own iteration order, passing the
 * same order and enterprise identifier to each.
 */
package br.com.zenmeren.me.orderprocessor.impl;

import br.com.zenmeren.me.orderprocessor.model.IOrderProcessor;
import br.com.zenmeren.me.orderprocessor.model.OrderBean;

import java.util.Set;

import org.apache.log4j.Logger;

/**
 * Permite processar multiplos Order Processors em sequencia.
 * Se excecoes forem geradas, apenas printa-as
 */
public class MultiProcessorOrderProcessor<RO, EID> implements IOrderProcessor<RO, EID>{
	private static Logger log = Logger.getLogger(MultiProcessorOrderProcessor.class);
	private Set<IOrderProcessor<RO, EID>> processors;

	public MultiProcessorOrderProcessor(Set<IOrderProcessor<RO, EID>> processors) {
		super();
		this.processors = processors;
	}

	@Override
	public void processOrder(OrderBean<RO, EID>order, String enterpriseIdentifier) {
		for(IOrderProcessor<RO, EID> proc:processors) {
			try{
				proc.processOrder(order, enterpriseIdentifier);
			}catch (RuntimeException e) {
				log.error(e.getMessage(), e);
			}
		}
	}
}
