/*
 * Pulls JMS messages from one queue on a single polling thread and hands each to a cached thread
 * pool, where the listener handles it. If the listener throws ReenfileirarException, the message
 * is sent back to the same queue through an EnfileiradorInsistente. Build it, then call start.
 */
package br.com.zenmeren.me.entrega;

import br.com.zenmeren.util.fila.Consumidor;
import br.com.zenmeren.util.fila.ConsumidorListener;
import br.com.zenmeren.util.fila.Enfileirador;
import br.com.zenmeren.util.fila.EnfileiradorInsistente;
import br.com.zenmeren.util.fila.EnfileiramentoException;
import br.com.zenmeren.util.fila.FilaFactory;
import br.com.zenmeren.util.fila.exception.ReenfileirarException;

import java.util.concurrent.ExecutorService;
import java.util.concurrent.Executors;

import javax.jms.Message;

public class ConsumidorExecutor implements Runnable {
	
	private ConsumidorListener listener;
	private ExecutorService executor;
	private Consumidor consumidor;
	private String fila;
	private Enfileirador reenfileirador;

	/**
	 * An EnfileiramentoException from the factory is rethrown as IllegalStateException, so no
	 * half-built instance is returned.
	 */
	public ConsumidorExecutor(String fila, String selector,
			ConsumidorListener listener) {
		try {
			consumidor = 
				FilaFactory.getInstance().getConsumidor(fila, true, selector);
			this.fila = fila;
			this.listener = listener;
			this.reenfileirador = new EnfileiradorInsistente(fila);
			// A cached pool has no thread cap, so concurrent handlers grow with the message rate.
			executor = Executors.newCachedThreadPool(); 
			
		} catch (EnfileiramentoException e) {
			throw new IllegalStateException(
					"consumidor não configurado", e);
		}
	}

	@Override
	public void run() {
		while (true) {
			try {
				// A null return just restarts the poll.
				final Message mensagem = consumidor.consumir(1000);
				if (mensagem == null) {
					continue;
				}
				
				// Only the handling runs on the pool, so the loop goes straight back to polling.
				executor.execute(new Runnable() {
					
					@Override
					public void run() {
						try {
							listener.novaMensagem(fila, mensagem);
							
						} catch (ReenfileirarException e) {
							// a mensagem ja saiu da fila: volta ao final dela
							try {
								// A failure to requeue is only printed and is not retried here.
								reenfileirador.enfileirar(mensagem);
							} catch (EnfileiramentoException e1) {
								e1.printStackTrace();
							}
						}
					}
				});
			
			} catch (EnfileiramentoException e) {
				// TODO tratar esse erro
				e.printStackTrace();
			}
		}
	}
	
	/**
	 * run never leaves its loop unless an unchecked exception escapes.
	 */
	public void start() {
		new Thread(this, "ConsumidorExecutor").start();
	}
}
