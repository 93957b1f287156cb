/*
 * Consumes text messages from the queue "oobj_evento_recorrentes" on a daemon thread and hands
 * each one, unbound into an EMensagemCrua, to ControleMotorPeriferico for internalization. The
 * boolean that internalizarMensagemCrua returns is passed back to the ConsumidorNotificante as
 * this listener's result. iniciar is the entry point, and a second call throws.
 */
package br.com.zenmeren.me.controle;

import br.com.zenmeren.me.entidade.envelope.EMensagemCrua;
import br.com.zenmeren.me.entidade.envelope.xmlbind.MensagemCruaXmlBind;
import br.com.zenmeren.util.exception.BindingException;
import br.com.zenmeren.util.fila.ConsumidorListener;
import br.com.zenmeren.util.fila.ConsumidorNotificante;
import br.com.zenmeren.util.fila.ConsumidorNotificanteBuilder;

import javax.jms.JMSException;
import javax.jms.Message;
import javax.jms.TextMessage;

import org.apache.log4j.Logger;

public class EnfileiraMensagemEventoRecorrente implements ConsumidorListener {

	private static Logger log = Logger.getLogger(EnfileiraMensagemEventoRecorrente.class);

	private ConsumidorNotificante consumidor;

	/**
	 * Set by iniciar only after the consumer thread has started, so any later call to iniciar
	 * throws IllegalStateException.
	 */
	private static boolean iniciado;

	protected EnfileiraMensagemEventoRecorrente() {
		super();
		this.consumidor = new ConsumidorNotificanteBuilder(
				"oobj_evento_recorrentes", null, this).build();
	}

	public static void iniciar() {
		if (iniciado) {
			throw new IllegalStateException("Já iniciado!");
		}
		synchronized (EnfileiraMensagemEventoRecorrente.class) {
			final Thread t = new Thread(new EnfileiraMensagemEventoRecorrente().consumidor);
			// Daemon, so this consumer thread alone does not keep the JVM running.
			t.setDaemon(true);
			t.start();
			iniciado = true;
		}
	}

	@Override
	public boolean novaMensagem(String fila, Message obj) {
		try {
			// Expects a TextMessage; any other Message type raises ClassCastException, which the
			// catch below does not cover.
			EMensagemCrua eMensagemCrua = MensagemCruaXmlBind.unbind(((TextMessage) obj).getText());
			return ControleMotorPeriferico.getInstance().internalizarMensagemCrua(eMensagemCrua);
		} catch (BindingException | JMSException e) {
			log.error("Não foi possivel internalizar a mensagem de evento na fila "
					+ "recorrente. Erro: " + e.getMessage(), e);
			// Binding and JMS errors are logged and reported to the consumer as false.
			return false;
		}
	}

}
