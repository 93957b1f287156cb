/*
 * Prints plain-text messages from a queue through the print facade. The package-private
 * constructor builds its own notifying consumer with this object as its listener, can attach an
 * idle manager, and starts the consumer on a numbered thread. Each message's text is then passed
 * to the facade. There is no rejects queue or re-enqueue handling here: any failure is logged and
 * reported as false.
 */
package br.com.zenmeren.me.impressao;

import br.com.zenmeren.me.impressao.exception.ImpressaoException;
import br.com.zenmeren.me.impressao.servicos.ServicoImpressaoFacade;
import br.com.zenmeren.util.fila.ConsumidorListener;
import br.com.zenmeren.util.fila.ConsumidorNotificante;
import br.com.zenmeren.util.fila.ConsumidorNotificanteBuilder;
import br.com.zenmeren.util.fila.FilaIdleManager;
import br.com.zenmeren.util.fila.exception.ReenfileirarException;
import br.com.zenmeren.util.thread.InfinityThreadPoolExecutor;

import javax.jms.JMSException;
import javax.jms.Message;
import javax.jms.TextMessage;

import org.apache.log4j.Logger;

public class ConsumidorImpressaoGenerica implements ConsumidorListener {

	private static final Logger LOG = Logger.getLogger(ConsumidorImpressaoGenerica.class);

	private static final int IDLE_TIMEOUT = 4000;

	/**
	 * Shared by all instances to number thread names; the constructor reads it, then raises it.
	 */
	private static Integer instanceNumber = 1;

	private ServicoImpressaoFacade servicoImpressao;

	private FilaIdleManager idleManager;

	ConsumidorImpressaoGenerica(String idFila, ServicoImpressaoFacade servico, ConfigImpressao config) {

		this.servicoImpressao = servico;

		ConsumidorNotificante consumidor = new ConsumidorNotificanteBuilder(idFila, null, this).build();
		if (config.getFilaIdleManagerEnabled()) {
			this.idleManager = new FilaIdleManager(config.getTimeToSleep());
			consumidor.setDelayIfEmptyIdle(config.getSleepingTime());
			// The idle timeout is fixed at 4000 rather than taken from config, while the
			// empty-queue delay in idle mode comes from the config's sleeping time.
			consumidor.setTimeoutIdle(IDLE_TIMEOUT);
			consumidor.setIdleModeEnabled(true);
			idleManager.addIdleListener(consumidor);
		} else {
			consumidor.setIdleModeEnabled(false);
		}
		consumidor.setDelayIfEmpty(0L);

		// Uses the current number before it is raised, so the first instance for printer P is
		// named ConsumidorImpressaoGenerica-1-P.
		String nomeThread = "ConsumidorImpressaoGenerica-" + instanceNumber + "-"
				+ config.getImpressoraNormal().getNomeImpressora();

		@SuppressWarnings("unused")
		InfinityThreadPoolExecutor thread = new InfinityThreadPoolExecutor(consumidor, nomeThread);

		increaseInstanceNumber();
	}

	private static synchronized void increaseInstanceNumber() {
		instanceNumber++;
	}

	@Override
	public boolean novaMensagem(String fila, Message msg) throws ReenfileirarException {
		if (idleManager != null)
			idleManager.registerActivity();

		try {

			// The message is cast to TextMessage, and its text goes to the facade unchanged.
			String texto = ((TextMessage) msg).getText();
			servicoImpressao.imprimir(texto);

			return true;
		} catch (JMSException | ImpressaoException e) {
			LOG.error(e.getMessage(), e);
		}

		return false;
	}
}
