package br.com.zenmeren.util;

import org.apache.log4j.Logger;

/**
 * Esperas entre tentativas.
 */
public class Tempo {

	private static final Logger LOGGER = Logger.getLogger(Tempo.class);

	private Tempo() {
	}

	/** Espera os milissegundos dados; uma interrupcao encerra a espera e fica marcada na thread. */
	public static void esperar(long milissegundos) {
		try {
			Thread.sleep(milissegundos);
		} catch (InterruptedException e) {
			LOGGER.debug("Espera interrompida");
			// sleep clears the interrupt flag when it throws, so it is set again for callers to
			// see.
			Thread.currentThread().interrupt();
		}
	}
}
