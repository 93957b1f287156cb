/*
 * Runs one daemon thread per registered queue pair, each pulling messages from a source-mechanism
 * queue through a transacted batch consumer and enqueuing them on a destination queue through
 * EnfileiradorInsistente. A batch is committed on the source only after every message in it was
 * enqueued or discarded; a destination failure rolls the whole batch back so it is delivered
 * again. The volatile flags idle and parado are shared by all threads: setIdle switches pairs
 * built with idleMode to the idle timings, and parar or an interrupted sleep ends every loop.
 */
package br.com.zenmeren.util.fila;

import java.util.ArrayList;
import java.util.List;

import javax.jms.Message;

import org.apache.log4j.Logger;

/**
 * Move mensagens das filas de um mecanismo de origem para filas de um mecanismo de destino (null:
 * filas locais), cada par numa thread. Cada mensagem so e confirmada na origem depois de enfileirada
 * no destino. Mensagens de tipo nao aceito pelo par sao descartadas com erro no log. Nos pares com
 * modo ocioso, enquanto o sistema esta ocioso valem os tempos de ocioso.
 */
public class TransferidorFila implements FilaIdleListener
{
	private static final Logger LOG = Logger.getLogger(TransferidorFila.class);

	/**
	 * Pause after any failure before the consumer is reopened, so a broker that is down is not
	 * polled in a tight loop.
	 */
	private static final long ESPERA_APOS_FALHA_MS = 5000L;

	/**
	 * Messages asked per consume call when a pair is built with emBatch; otherwise one at a time.
	 */
	private static final int TAMANHO_LOTE = 50;

	private final String mecanismoOrigem;

	private final String mecanismoDestino;

	/**
	 * Every pair added, kept so parar can close each destination; touched only inside the
	 * synchronized addFila and parar.
	 */
	private final List<Transferencia> transferencias = new ArrayList<Transferencia>();

	/**
	 * Wait in ms passed to consumir while the pair is not in idle mode.
	 */
	private long timeout = 1000L;

	/**
	 * Sleep in ms after an empty poll; 0 or less skips the sleep in dormir.
	 */
	private long delayIfEmpty = 0L;

	private long timeoutIdle = 1000L;

	private long delayIfEmptyIdle = 0L;

	/**
	 * Handed to each new EnfileiradorInsistente when addFila runs, so setRetries only affects
	 * pairs added afterwards.
	 */
	private int retries = 3;

	/**
	 * Written by setIdle and read by every transfer thread at the start of each loop turn, hence
	 * volatile.
	 */
	private volatile boolean idle;

	/**
	 * Once true, each thread ends after its current turn; nothing sets it back to false.
	 */
	private volatile boolean parado;

	public TransferidorFila(String mecanismoOrigem, String mecanismoDestino)
	{
		this.mecanismoOrigem = mecanismoOrigem;
		this.mecanismoDestino = mecanismoDestino;
	}

	public void addFila(String filaOrigem, String filaDestino, String selector, Class<?>[] tiposAceitos, boolean idleMode)
			throws EnfileiramentoException
	{
		addFila(filaOrigem, filaDestino, selector, tiposAceitos, idleMode, false);
	}

	/**
	 * Builds the destination, starts the pair's thread at once and logs it. Each call adds a new
	 * thread even for a pair already registered, so a repeated pair is transferred by two threads
	 * at the same time.
	 */
	public synchronized void addFila(String filaOrigem, String filaDestino, String selector, Class<?>[] tiposAceitos,
			boolean idleMode, boolean emBatch) throws EnfileiramentoException
	{
		Transferencia transferencia = new Transferencia(filaOrigem, selector, tiposAceitos, idleMode, emBatch,
				new EnfileiradorInsistente(mecanismoDestino, filaDestino, retries));
		transferencias.add(transferencia);
		Thread thread = new Thread(transferencia, "TransferidorFila-" + filaOrigem + "-" + filaDestino);
		// Daemon, so these threads alone do not keep the JVM running.
		thread.setDaemon(true);
		thread.start();
		LOG.info(String.format("Transferindo fila %s para %s (seletor: %s)", filaOrigem, filaDestino, selector));
	}

	/**
	 * Threads are not joined here; each sees parado at its next loop turn and then closes its own
	 * consumer.
	 */
	public synchronized void parar()
	{
		parado = true;
		for (Transferencia transferencia : transferencias)
		{
			try
			{
				transferencia.destino.fechar();
			}
			catch (EnfileiramentoException e)
			{
				LOG.debug(e.getMessage(), e);
			}
		}
	}

	@Override
	public void setIdle(boolean idle)
	{
		this.idle = idle;
	}

	public void setTimeout(long timeout)
	{
		this.timeout = timeout;
	}

	public void setDelayIfEmpty(long delayIfEmpty)
	{
		this.delayIfEmpty = delayIfEmpty;
	}

	public void setTimeoutIdle(long timeoutIdle)
	{
		this.timeoutIdle = timeoutIdle;
	}

	public void setDelayIfEmptyIdle(long delayIfEmptyIdle)
	{
		this.delayIfEmptyIdle = delayIfEmptyIdle;
	}

	public void setRetries(int retries)
	{
		this.retries = retries;
	}

	private class Transferencia implements Runnable
	{
		private final String filaOrigem;

		private final String selector;

		private final Class<?>[] tiposAceitos;

		private final boolean idleMode;

		private final boolean emBatch;

		private final Enfileirador destino;

		Transferencia(String filaOrigem, String selector, Class<?>[] tiposAceitos, boolean idleMode, boolean emBatch,
				Enfileirador destino)
		{
			this.filaOrigem = filaOrigem;
			this.selector = selector;
			this.tiposAceitos = tiposAceitos;
			this.idleMode = idleMode;
			this.emBatch = emBatch;
			this.destino = destino;
		}

		@Override
		public void run()
		{
			ConsumidorEmBatch consumidor = null;
			while (!parado)
			{
				// Decided once per turn: idle timings apply only when the pair was built with
				// idleMode and setIdle(true) was the last call.
				boolean modoIdle = idleMode && idle;
				try
				{
					// Opened lazily, and reopened here on the turn after a failure set it to null.
					if (consumidor == null)
					{
						consumidor = abrir();
					}
					// With emBatch false this asks for a single message, so each commit covers one
					// message.
					List<Message> mensagens = consumidor.consumir(emBatch ? TAMANHO_LOTE : 1, modoIdle ? timeoutIdle : timeout);
					if (mensagens.isEmpty())
					{
						// Empty poll: sleep the configured delay and poll again, with no commit.
						dormir(modoIdle ? delayIfEmptyIdle : delayIfEmpty);
						continue;
					}
					try
					{
						for (Message mensagem : mensagens)
						{
							// A message of an unaccepted type returns without being enqueued and
							// is still committed with the rest, so it leaves the source for good.
							transferir(mensagem);
						}
					}
					catch (EnfileiramentoException e)
					{
						// Undoes the whole batch on the source, including messages already
						// enqueued before the failure; those are delivered again on a later turn
						// and reach the destination again.
						consumidor.rollback();
						throw e;
					}
					// Reached only when every message of the batch was enqueued or discarded.
					consumidor.commit();
				}
				catch (EnfileiramentoException | RuntimeException e)
				{
					// RuntimeException is caught too, so no error ends the thread; the consumer is
					// closed, then reopened after the pause.
					LOG.warn(String.format("Falha ao transferir a fila %s: %s", filaOrigem, e.getMessage()), e);
					if (consumidor != null)
					{
						consumidor.fechar();
						consumidor = null;
					}
					dormir(ESPERA_APOS_FALHA_MS);
				}
			}
			// Closes the consumer when the loop ends; a batch not committed by then is not
			// confirmed on the source.
			if (consumidor != null)
			{
				consumidor.fechar();
			}
		}

		private ConsumidorEmBatch abrir() throws EnfileiramentoException
		{
			// Always SESSION_TRANSACTED, which the per-batch commit and rollback in run depend on.
			return FilaFactory.getInstance(mecanismoOrigem).getConsumidorEmBatch(filaOrigem, javax.jms.Session.SESSION_TRANSACTED, selector);
		}

		private void transferir(Message mensagem) throws EnfileiramentoException
		{
			if (!isAceito(mensagem))
			{
				LOG.error(String.format("Mensagem de tipo nao esperado na fila %s sera descartada: %s", filaOrigem, mensagem));
				return;
			}
			destino.enfileirar(mensagem);
		}

		/**
		 * Null or empty tiposAceitos accepts every message; otherwise the message must be an
		 * instance of a listed class, e.g. with only TextMessage listed an ObjectMessage is
		 * rejected.
		 */
		private boolean isAceito(Message mensagem)
		{
			if (tiposAceitos == null || tiposAceitos.length == 0)
			{
				return true;
			}
			for (Class<?> tipo : tiposAceitos)
			{
				if (tipo.isInstance(mensagem))
				{
					return true;
				}
			}
			return false;
		}
	}

	/**
	 * An interrupt restores the interrupt flag and sets the shared parado, which stops every
	 * transfer thread of this instance, not only the interrupted one.
	 */
	private void dormir(long ms)
	{
		if (ms <= 0)
		{
			return;
		}
		try
		{
			Thread.sleep(ms);
		}
		catch (InterruptedException e)
		{
			Thread.currentThread().interrupt();
			parado = true;
		}
	}
}
