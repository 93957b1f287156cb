package br.com.zenmeren.util.fila;

import br.com.zenmeren.util.fila.exception.ReenfileirarException;

import java.util.Objects;

import javax.jms.Message;

import org.apache.log4j.Logger;

/**
 * Consome uma fila sem parar (Runnable) e entrega cada mensagem ao listener: true confirma a
 * mensagem, false (ou uma falha do listener) a devolve para a fila e espera um pouco antes de
 * seguir, e {@link ReenfileirarException} a coloca de novo no final da fila. Com o modo ocioso
 * habilitado, enquanto o {@link FilaIdleManager} diz que o sistema esta ocioso usa os tempos de
 * ocioso.
 */
public class ConsumidorNotificante implements Runnable, FilaIdleListener
{
	private static final Logger LOG = Logger.getLogger(ConsumidorNotificante.class);

	private static final long TIMEOUT_PADRAO_MS = 1000L;

	private static final long ESPERA_APOS_DEVOLUCAO_MS = 1000L;

	private static final long ESPERA_APOS_FALHA_MS = 5000L;

	private final String idFila;

	private final String mecanismo;

	private final ConsumidorListener listener;

	private final String selector;

	private long timeout = TIMEOUT_PADRAO_MS;

	private long delayIfEmpty = 0L;

	private long timeoutIdle = TIMEOUT_PADRAO_MS;

	private long delayIfEmptyIdle = 0L;

	private volatile boolean idleModeEnabled;

	private volatile boolean idle;

	private volatile boolean parado;

	private Consumidor consumidor;

	private String selectorDoConsumidor;

	private Enfileirador reenfileirador;

	public ConsumidorNotificante(String idFila, String mecanismo, ConsumidorListener listener, String selector)
	{
		this.idFila = idFila;
		this.mecanismo = mecanismo;
		this.listener = listener;
		this.selector = selector;
	}

	@Override
	public void run()
	{
		while (!parado)
		{
			try
			{
				// Idle timings apply only when idle mode is enabled and the idle manager last
				// reported idle. Both flags are read once per pass.
				boolean modoIdle = idleModeEnabled && idle;
				Message mensagem = getConsumidor().consumir(modoIdle ? timeoutIdle : timeout);
				if (mensagem == null)
				{
					// A delay of 0, the default, polls again at once after an empty wait.
					dormir(modoIdle ? delayIfEmptyIdle : delayIfEmpty);
				}
				else if (!processar(mensagem))
				{
					// A returned message comes back, and this 1 s pause stops a message that keeps
					// failing from being retried in a tight loop.
					dormir(ESPERA_APOS_DEVOLUCAO_MS);
				}
			}
			catch (EnfileiramentoException e)
			{
				LOG.warn(String.format("Falha ao consumir a fila %s: %s", idFila, e.getMessage()), e);
				// After any queue failure the consumer is closed, and the next pass reopens it
				// after a 5 s pause.
				descartarConsumidor();
				dormir(ESPERA_APOS_FALHA_MS);
			}
		}
		// Reached after parar() or after an interrupt during a pause.
		descartarConsumidor();
	}

	/**
	 * Entrega a mensagem ao listener e confirma ou devolve; retorna se ela saiu da fila.
	 */
	private boolean processar(Message mensagem) throws EnfileiramentoException
	{
		boolean confirmar;
		try
		{
			confirmar = listener.novaMensagem(idFila, mensagem);
		}
		catch (ReenfileirarException e)
		{
			LOG.debug(String.format("Reenfileirando mensagem na fila %s: %s", idFila, e.getMessage()));
			// A copy goes to the end of the queue, then the original is committed so it is not
			// delivered twice. If enqueueing fails, the exception skips the commit and run
			// discards the consumer.
			getReenfileirador().enfileirar(mensagem);
			confirmar = true;
		}
		catch (RuntimeException e)
		{
			// Only RuntimeException is caught here; an Error leaves run and ends the loop.
			LOG.error(String.format("Falha ao processar mensagem da fila %s: %s", idFila, e.getMessage()), e);
			confirmar = false;
		}
		if (confirmar)
		{
			consumidor.commit();
		}
		else
		{
			consumidor.rollback();
		}
		return confirmar;
	}

	/**
	 * Seletor usado para abrir o consumidor; quando muda, o consumidor e reaberto.
	 */
	protected String getSelectorAtual()
	{
		return selector;
	}

	private Consumidor getConsumidor() throws EnfileiramentoException
	{
		String atual = getSelectorAtual();
		// Objects.equals treats two null selectors as equal, so a null selector does not reopen
		// the consumer on every pass.
		if (consumidor != null && !Objects.equals(atual, selectorDoConsumidor))
		{
			descartarConsumidor();
		}
		if (consumidor == null)
		{
			// Opened without auto commit, so every message received must be settled by processar.
			consumidor = FilaFactory.getInstance(mecanismo).getConsumidor(idFila, false, atual);
			selectorDoConsumidor = atual;
		}
		return consumidor;
	}

	private Enfileirador getReenfileirador()
	{
		if (reenfileirador == null)
		{
			reenfileirador = new EnfileiradorInsistente(mecanismo, idFila);
		}
		return reenfileirador;
	}

	private void descartarConsumidor()
	{
		if (consumidor != null)
		{
			consumidor.fechar();
			consumidor = null;
		}
	}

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
			// The interrupt flag is restored and the loop ends at its next check.
			Thread.currentThread().interrupt();
			parado = true;
		}
	}

	/**
	 * Se ha na fila outra mensagem alem da que esta sendo processada.
	 */
	public boolean hasNext() throws EnfileiramentoException
	{
		// Uses the open consumer, or opens one with the current selector.
		return (consumidor != null ? consumidor : getConsumidor()).hasNext();
	}

	public void parar()
	{
		// Takes effect at the next loop check, after the current receive wait (up to the timeout)
		// or pause ends.
		parado = true;
	}

	@Override
	public void setIdle(boolean idle)
	{
		this.idle = idle;
	}

	public String getIdFila()
	{
		return idFila;
	}

	public String getSelector()
	{
		return selector;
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

	public void setIdleModeEnabled(boolean idleModeEnabled)
	{
		this.idleModeEnabled = idleModeEnabled;
	}
}
