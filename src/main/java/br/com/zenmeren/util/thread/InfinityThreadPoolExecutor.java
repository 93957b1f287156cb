/*
 * Starts, from the constructor, one named thread that runs the task over and over; a
 * RuntimeException is logged and the loop goes on, while an Error ends it.
 */
package br.com.zenmeren.util.thread;

import java.util.concurrent.ExecutorService;
import java.util.concurrent.Executors;
import java.util.concurrent.ThreadFactory;

import org.apache.log4j.Logger;

/**
 * Mantem uma tarefa rodando sempre numa thread propria: quando ela termina, normalmente ou por erro, e iniciada de
 * novo.
 */
public class InfinityThreadPoolExecutor {

	private static final Logger LOGGER = Logger.getLogger(InfinityThreadPoolExecutor.class);

	/**
	 * A task that returns at once is thus restarted at most about once a second.
	 */
	private static final long ESPERA_REINICIO_MS = 1000;

	public InfinityThreadPoolExecutor(final Runnable tarefa, final String nomeThread) {
		ExecutorService executor = Executors.newSingleThreadExecutor(new ThreadFactory() {

			public Thread newThread(Runnable r) {
				return new Thread(r, nomeThread);
			}
		});
		executor.execute(new Runnable() {

			public void run() {
				while (!Thread.currentThread().isInterrupted()) {
					try {
						tarefa.run();
					} catch (RuntimeException e) {
						LOGGER.error("A tarefa " + nomeThread + " terminou com erro e sera reiniciada", e);
					}
					try {
						Thread.sleep(ESPERA_REINICIO_MS);
					} catch (InterruptedException e) {
						// Restoring the flag makes the while test false, so an interrupt ends the
						// loop.
						Thread.currentThread().interrupt();
					}
				}
			}
		});
	}
}
