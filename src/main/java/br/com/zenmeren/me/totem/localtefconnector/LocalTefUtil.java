/*
 * Shared printer settings for TEF receipts and order pages: chooses the print service and builds
 * the request attributes that both LocalTefMessageListener and LocalTefServlet use.
 */
package br.com.zenmeren.me.totem.localtefconnector;

import br.com.zenmeren.util.config.Config;
import br.com.zenmeren.util.config.ConfigPool;

import javax.print.PrintService;
import javax.print.PrintServiceLookup;
import javax.print.attribute.HashPrintRequestAttributeSet;
import javax.print.attribute.PrintRequestAttributeSet;
import javax.print.attribute.standard.MediaSizeName;
import javax.print.attribute.standard.OrientationRequested;

import org.apache.commons.lang3.StringUtils;

public class LocalTefUtil {

	private static final Config config = ConfigPool.getConfig("airmenu");

	/**
	 * Picks the service whose name exactly equals printer-name from the airmenu config. A blank
	 * name or no match falls back to the system default, which can be null when no printer exists.
	 */
	public static PrintService getPrintService() {
		PrintService[] services = PrintServiceLookup.lookupPrintServices(null, null);

		PrintService printService = null;

		String printerName = config.getProperty("printer-name");

		if (StringUtils.isNotBlank(printerName)) {
			for (int i = 0; i < services.length; i++) {
				if (printerName.equals(services[i].getName())) {
					printService = services[i];
					break;
				}
			}
		}

		if (printService == null) {
			printService = PrintServiceLookup.lookupDefaultPrintService();
		}
		return printService;
	}

	/**
	 * Builds a new set on each call, holding invoice media size and portrait orientation.
	 */
	public static PrintRequestAttributeSet getPrintRequestAttributeSet() {
		// Cria um conjunto de atributos para montagem da impressora
		PrintRequestAttributeSet pras = new HashPrintRequestAttributeSet();

		// Monta o tamanho de papel
		pras.add(MediaSizeName.INVOICE);

		// Monta a orientação da página
		pras.add(OrientationRequested.PORTRAIT);

		return pras;
	}


}
