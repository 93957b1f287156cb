package br.com.zenmeren.me.entrega;

import br.com.zenmeren.util.fila.Consumidor;
import br.com.zenmeren.util.fila.ConsumidorListener;
import br.com.zenmeren.util.fila.EnfileiramentoException;
import br.com.zenmeren.util.fila.FilaFactory;
import br.com.zenmeren.util.fila.exception.ReenfileirarException;

import java.util.concurrent.ExecutorService;
import java.util.concurrent.Executors;

import javax.jms.Message;

/**
 * Polls one queue on its own thread and hands each message to a cached pool, so concurrent
 * listener calls are not bounded.
 */
public class ConsumidorExecutor implements Runnable {
	
	private ConsumidorListener listener;
	private ExecutorService executor;
	private Consumidor consumidor;
	private String fila;

	public ConsumidorExecutor(String fila, String selector,
			ConsumidorListener listener) {
		try {
			// A setup failure is rethrown unchecked, so no half-built executor exists.
			consumidor = 
				FilaFactory.getInstance().getConsumidor(fila, true, selector);
			this.fila = fila;
			this.listener = listener;
			executor = Executors.newCachedThreadPool(); 
			
		} catch (EnfileiramentoException e) {
			throw new IllegalStateException(
					"consumidor não configurado", e);
		}
	}

	@Override
	public void run() {
		// Never exits; the thread is not a daemon, so it keeps the JVM alive.
		while (true) {
			try {
				final Message mensagem = consumidor.consumir(1000);
				// An empty poll just starts the next poll.
				if (mensagem == null) {
					continue;
				}
				
				executor.execute(new Runnable() {
					
					@Override
					public void run() {
						try {
							// The return value is ignored here.
							listener.novaMensagem(fila, mensagem);
							
						} catch (ReenfileirarException e) {
							// TODO tratar esse erro
							e.printStackTrace();
						}
					}
				});
			
			} catch (EnfileiramentoException e) {
				// TODO tratar esse erro
				e.printStackTrace();
			}
		}
	}
	
	public void start() {
		new Thread(this, "ConsumidorExecutor").start();
	}
}
