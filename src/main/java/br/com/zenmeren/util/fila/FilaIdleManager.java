/*
 * Keeps the time of the last reported activity. A daemon timer checks it every second and switches
 * to idle once the set time has passed, and each registerActivity switches back. Listeners hear
 * only real transitions.
 */
package br.com.zenmeren.util.fila;

import java.util.List;
import java.util.Timer;
import java.util.TimerTask;
import java.util.concurrent.CopyOnWriteArrayList;

import org.apache.log4j.Logger;

/**
 * Declara o sistema ocioso quando passam os segundos dados sem {@link #registerActivity()}, e avisa
 * os listeners na entrada e na saida do modo ocioso. Com zero ou menos segundos nunca fica ocioso.
 */
public class FilaIdleManager
{
	private static final Logger LOG = Logger.getLogger(FilaIdleManager.class);

	private static final long INTERVALO_VERIFICACAO_MS = 1000L;

	private final long tempoParaIdleMs;

	private final List<FilaIdleListener> listeners = new CopyOnWriteArrayList<FilaIdleListener>();

	private volatile long ultimaAtividade = System.currentTimeMillis();

	private boolean idle;

	public FilaIdleManager(int segundosParaIdle)
	{
		// Multiplying by 1000L computes in long, so 30 seconds gives 30000 ms without int
		// overflow.
		this.tempoParaIdleMs = segundosParaIdle * 1000L;
		if (tempoParaIdleMs > 0)
		{
			Timer timer = new Timer("FilaIdleManager", true);
			timer.schedule(new TimerTask()
			{
				@Override
				public void run()
				{
					verificar();
				}
			}, INTERVALO_VERIFICACAO_MS, INTERVALO_VERIFICACAO_MS);
		}
	}

	public void addIdleListener(FilaIdleListener listener)
	{
		listeners.add(listener);
	}

	public void registerActivity()
	{
		ultimaAtividade = System.currentTimeMillis();
		mudarEstado(false);
	}

	public synchronized boolean isIdle()
	{
		return idle;
	}

	private void verificar()
	{
		// Example: with 30000 ms, idle starts at the first one-second check that falls at least
		// 30000 ms after the last activity, so up to a second late.
		if (System.currentTimeMillis() - ultimaAtividade >= tempoParaIdleMs)
		{
			mudarEstado(true);
		}
	}

	private void mudarEstado(boolean novoIdle)
	{
		// The compare and update run under the lock, so each transition is announced once;
		// listeners are called only after the lock is released.
		synchronized (this)
		{
			if (idle == novoIdle)
			{
				return;
			}
			idle = novoIdle;
		}
		LOG.debug(novoIdle ? "Entrando em modo ocioso" : "Saindo do modo ocioso");
		for (FilaIdleListener listener : listeners)
		{
			listener.setIdle(novoIdle);
		}
	}
}
