/*
 * Base for queue listeners that start one named non-daemon thread per queue entry while being
 * constructed. Each thread consumes with its own selector and calls back novaMensagem on this
 * object. Subclasses supply the reject queue name and handle the messages. rejeitarInesperada
 * moves an unusable message to the reject queue and reports whether that worked.
 */
package br.com.zenmeren.me.retorno;

import br.com.zenmeren.me.entrega.ConsumidorEntregasBinarias;
import br.com.zenmeren.me.util.MotorUtil;
import br.com.zenmeren.util.fila.ConsumidorListener;
import br.com.zenmeren.util.fila.ConsumidorNotificante;
import br.com.zenmeren.util.fila.ConsumidorNotificanteBuilder;
import br.com.zenmeren.util.fila.Enfileirador;
import br.com.zenmeren.util.fila.EnfileiradorInsistente;
import br.com.zenmeren.util.fila.EnfileiramentoException;

import javax.jms.Message;

import org.apache.log4j.Logger;

public abstract class AbstractConsumidorRetorno<T> implements ConsumidorListener{
	private static Logger log = Logger.getLogger(ConsumidorEntregasBinarias.class);
	private final Enfileirador filaRejeitos;
	protected final T service;
	/**
	 * Static, so thread numbers continue across all instances of every subclass; a second
	 * consumer's threads are numbered after the first's.
	 */
	private static int counter = 1;

	public AbstractConsumidorRetorno(MotorUtil.FilaInfo[] arrFilaSelector, String mecanismoGeral, T service) throws EnfileiramentoException {
		this.service = service;
		// getFilaRejeitos runs here, before subclass fields are initialised, so it must not depend
		// on them.
		filaRejeitos=new EnfileiradorInsistente(getFilaRejeitos());
		for (int i = 0; i < arrFilaSelector.length; i++) {
			// A per-queue mecanismo is honoured only when there are at least three entries; with
			// two entries, both use mecanismoGeral.
			final String mecanismoDeste = arrFilaSelector.length >= 3 && arrFilaSelector[i].mecanismo != null ? arrFilaSelector[i].mecanismo : mecanismoGeral;
			ConsumidorNotificante consumidor = new ConsumidorNotificanteBuilder(arrFilaSelector[i].nome, mecanismoDeste,this).withSelector(arrFilaSelector[i].selector).build();
			Thread t = new Thread(consumidor, new StringBuilder(getClass().getSimpleName()).append("-").append(counter++).toString());
			// Non-daemon threads keep the JVM alive while the consumers run.
			t.setDaemon(false);
			t.start();
		}
	}

	@Override
	public abstract boolean novaMensagem(String fila, Message msg);

	public abstract String getFilaRejeitos();

	/**
	 * Returns true once the message is queued for rejection, and false when enqueuing fails.
	 */
	public boolean rejeitarInesperada(Message msg) {
		log.error(new StringBuilder("Encontrei na fila de entrega mensagem inesperada. Vai pra fila de rejeitos:\n").append(msg).toString());
		try {
			filaRejeitos.enfileirar(msg);
			return true;
		} catch (EnfileiramentoException e) {
			log.error(new StringBuilder("Erro ao enfileirar na fila de rejeitos. A mensagem ficara na fila de entrega: ").append(e.getMessage()).toString(), e);
			return false;
		}
	}
	
	public boolean rejeitarInesperada(String msg) {
		log.error(new StringBuilder("Encontrei na fila de entrega mensagem inesperada. Vai pra fila de rejeitos:\n").append(msg).toString());
		try {
			filaRejeitos.enfileirar(msg);
			return true;
		} catch (EnfileiramentoException e) {
			log.error(new StringBuilder("Erro ao enfileirar na fila de rejeitos. A mensagem ficara na fila de entrega: ").append(e.getMessage()).toString(), e);
			return false;
		}
	}

}
