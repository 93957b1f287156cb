/*
 * Starts the order agent for the kiosk. It reads the airmenu configuration and builds two order
 * processors: one converts each order to an NFC-e document from a seed XML and writes it under
 * nfce-output-dir, and the other writes the raw order under order-output-dir. Both go behind one
 * multi-processor handed to AirMenuAgent, which then authenticates and keeps listening for orders.
 */
package br.com.zenmeren.me.totem.airmenu.burguerking;

import br.com.zenmeren.me.orderprocessor.impl.GravaArquivoNFCeOrderProcessor;
import br.com.zenmeren.me.orderprocessor.impl.GravaOrderRawOrderProcessor;
import br.com.zenmeren.me.orderprocessor.impl.MultiProcessorOrderProcessor;
import br.com.zenmeren.me.orderprocessor.model.IOrderProcessor;
import br.com.zenmeren.me.orderprocessor.nfeconvert.OrderToNFCeFromSeedConverter;
import br.com.zenmeren.me.totem.airmenu.AirMenuAgent;
import br.com.zenmeren.nfe.EnviNFeDocument;
import br.com.zenmeren.util.config.Config;
import br.com.zenmeren.util.config.ConfigPool;

import com.google.gson.JsonArray;

import java.io.File;
import java.io.IOException;
import java.net.URISyntaxException;
import java.util.HashSet;

import org.apache.commons.configuration.ConfigurationException;

public class BKTotemMain {

	public static void main(String[] args) throws URISyntaxException, IOException, ConfigurationException {
		Config config = ConfigPool.getConfig("airmenu");
		// The processors sit in a HashSet, so this code fixes no order in which they run.
		HashSet<IOrderProcessor<JsonArray, String>> processors = new HashSet<IOrderProcessor<JsonArray, String>>();
		OrderToNFCeFromSeedConverter converter = new OrderToNFCeFromSeedConverter("nfce-burger-king-semente.xml");
		IOrderProcessor<JsonArray, String> processor = new GravaArquivoNFCeOrderProcessor<JsonArray, String, EnviNFeDocument>(new File(config.getProperty("nfce-output-dir")), converter);
		processors.add(processor);
		processors.add(new GravaOrderRawOrderProcessor<JsonArray, String>(new File(config.getProperty("order-output-dir"))));
		IOrderProcessor<JsonArray, String> multiProcessor = new MultiProcessorOrderProcessor<JsonArray, String>(processors);
		AirMenuAgent agent = new AirMenuAgent(multiProcessor);
		agent.authenticateAndListenContinuously(agent);
	}
}
