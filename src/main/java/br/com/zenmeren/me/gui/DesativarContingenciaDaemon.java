/*
 * Schedules a single delayed call to desativarContingencia(false) on an
 * AcionamentoAutomaticoContingencia. A static instance and a single-thread daemon executor are
 * created on the first agendar call and reused afterwards, so later calls keep the first
 * instance's target. While a scheduled run is pending, further requests only log the remaining
 * delay instead of scheduling again.
 */
package br.com.zenmeren.me.gui;

import java.util.TimerTask;
import java.util.concurrent.Executors;
import java.util.concurrent.ScheduledExecutorService;
import java.util.concurrent.ScheduledFuture;
import java.util.concurrent.ThreadFactory;
import java.util.concurrent.TimeUnit;

import org.apache.log4j.Logger;

/**
 * Extends TimerTask only to be a Runnable; it is run by the ScheduledExecutorService, not a Timer.
 */
public final class DesativarContingenciaDaemon extends TimerTask {

	private static final Logger LOG = Logger.getLogger(DesativarContingenciaDaemon.class);
	private static DesativarContingenciaDaemon instance;
	private static ScheduledExecutorService executor;
	/**
	 * Last scheduled run; checked before scheduling to allow at most one pending run.
	 */
	private static ScheduledFuture<?> scheduledFuture;

	private final AcionamentoAutomaticoContingencia acionamentoAutomaticoContingencia;

	private DesativarContingenciaDaemon(AcionamentoAutomaticoContingencia acionamentoAutomaticoContingencia) {
		this.acionamentoAutomaticoContingencia = acionamentoAutomaticoContingencia;
	}

	@Override
	public void run() {
		LOG.info("Tentando desativar contigencia automatica.");
		acionamentoAutomaticoContingencia.desativarContingencia(false);
	}

	public static void agendar(AcionamentoAutomaticoContingencia acionamentoAutomaticoContingencia, Long delayMs) {
		if (instance == null) {
			instance = new DesativarContingenciaDaemon(acionamentoAutomaticoContingencia);
			// Threads are daemon threads, so a pending run does not keep the JVM alive; the name
			// gets a millisecond suffix.
			ThreadFactory tFactory = r -> {
				Thread t = Executors.defaultThreadFactory().newThread(r);
				t.setDaemon(true);
				t.setName(DesativarContingenciaDaemon.class.getSimpleName() + "-" + System.currentTimeMillis());
				return t;
			};
			executor = Executors.newSingleThreadScheduledExecutor(tFactory);
		}
		String msg = null;
		// A new run is scheduled only when there is none or the last one finished or was
		// cancelled. Example: two calls 1000 ms apart with a 60000 ms delay schedule once, and the
		// second logs about 59000 ms remaining.
		if (scheduledFuture == null || scheduledFuture.isDone() || scheduledFuture.isCancelled()) {
			scheduledFuture = executor.schedule(instance, delayMs, TimeUnit.MILLISECONDS);
			msg = String.format("Agendado para desativar a contingencia automatica daqui %s ms", delayMs);
		} else {
			msg = String.format("Já existe um agendamento para desativar a contingencia automatica daqui %s ms",
					scheduledFuture.getDelay(TimeUnit.MILLISECONDS));
		}
		// Both outcomes are logged at warn level.
		LOG.warn(msg);
	}
}
