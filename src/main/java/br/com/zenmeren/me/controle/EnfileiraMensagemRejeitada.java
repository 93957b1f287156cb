/*
 * Reads rejected messages from the queue "oobj_nfe_mensagensrejeitadas" on a daemon thread and
 * forwards each text body to the central server through
 * FachadaServicosCentral.incluirMensagemRejeitada. A communication failure makes the consumer
 * thread wait three minutes and then report false. A JMS error is rethrown unchecked. iniciar must
 * be called only once.
 */
package br.com.zenmeren.me.controle;

import br.com.zenmeren.util.fila.ConsumidorListener;
import br.com.zenmeren.util.fila.ConsumidorNotificante;
import br.com.zenmeren.util.fila.ConsumidorNotificanteBuilder;
import br.com.zenmeren.util.fila.FalhaComunicacaoException;

import javax.jms.JMSException;
import javax.jms.Message;
import javax.jms.TextMessage;

import org.apache.log4j.Logger;

public class EnfileiraMensagemRejeitada implements ConsumidorListener {

	private static Logger log = Logger.getLogger(EnfileiraMensagemRejeitada.class);

	private ConsumidorNotificante consumidor;

	private static boolean iniciado;

	private EnfileiraMensagemRejeitada() {
		super();
		this.consumidor = new ConsumidorNotificanteBuilder(
				"oobj_nfe_mensagensrejeitadas", null, this).build();
	}

	public static void iniciar() {
		if (iniciado) {
			throw new IllegalStateException("Já iniciado!");
		}
		synchronized (EnfileiraMensagemRejeitada.class) {
			final Thread t = new Thread(new EnfileiraMensagemRejeitada().consumidor);
			t.setDaemon(true);
			t.start();
			iniciado = true;
		}
	}

	@Override
	public boolean novaMensagem(String fila, Message obj) {
		try {
			FachadaServicosCentral.getInstance().incluirMensagemRejeitada(((TextMessage) obj).getText());
			return true;
		} catch (FalhaComunicacaoException e) {
			log.trace(e);
			log.warn(e.getMessage());
			try {
				// 1000 * 60 * 3 = 180000 ms, or three minutes, with this consumer thread blocked.
				// An interrupt ends the wait early, and false is still returned.
				Thread.sleep(1000 * 60 * 3);
			} catch (InterruptedException e1) {
			}
			return false;
		} catch (JMSException e) {
			// A failure reading the message body is not reported as false; it escapes as a
			// RuntimeException.
			throw new RuntimeException("Erro inesperado: " + e.getMessage(), e);
		}
	}

}
