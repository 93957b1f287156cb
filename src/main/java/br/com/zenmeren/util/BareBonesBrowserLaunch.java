/*
 * Opens a URL in the default browser through java.awt.Desktop when browsing is supported,
 * otherwise by starting rundll32 on Windows or xdg-open elsewhere; any failure, including a
 * malformed URI, is only logged.
 */
package br.com.zenmeren.util;

import java.awt.Desktop;
import java.net.URI;

import org.apache.log4j.Logger;

/**
 * Abre um endereco no navegador padrao.
 */
public class BareBonesBrowserLaunch {

	private static final Logger LOGGER = Logger.getLogger(BareBonesBrowserLaunch.class);

	private BareBonesBrowserLaunch() {
	}

	/** Uma falha so e registrada no log. */
	public static void openURL(String url) {
		try {
			if (Desktop.isDesktopSupported() && Desktop.getDesktop().isSupported(Desktop.Action.BROWSE)) {
				Desktop.getDesktop().browse(new URI(url));
			} else if (Utilitaria.isWindows()) {
				// The started process is not waited on.
				new ProcessBuilder("rundll32", "url.dll,FileProtocolHandler", url).start();
			} else {
				new ProcessBuilder("xdg-open", url).start();
			}
		} catch (Exception e) {
			LOGGER.error("Nao foi possivel abrir o navegador em " + url, e);
		}
	}
}
