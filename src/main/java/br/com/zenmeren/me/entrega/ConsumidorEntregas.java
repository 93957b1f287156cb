/*
 * Consumes delivery messages from the configured queues, turns each into XML text, unbinds it into
 * an EMensagemCrua envelope and hands it to EntregaService with the message properties. The
 * boolean from novaMensagem reports the outcome to the base class. It is true after a delivery, or
 * the result of rejeitarInesperada for invalid XML. It is false for JMS read failures, unbind
 * runtime errors and EntregaException, which the log text describes as leaving the message in the
 * queue.
 */
package br.com.zenmeren.me.entrega;

import br.com.zenmeren.me.entidade.envelope.EMensagemCrua;
import br.com.zenmeren.me.entidade.envelope.xmlbind.EnvelopeXmlBindDelegate;
import br.com.zenmeren.me.retorno.AbstractConsumidorRetorno;
import br.com.zenmeren.me.retorno.exception.EntregaException;
import br.com.zenmeren.me.util.MotorUtil;
import br.com.zenmeren.util.ArquivoCompress;
import br.com.zenmeren.util.exception.BindingException;
import br.com.zenmeren.util.fila.EnfileiramentoException;
import br.com.zenmeren.util.fila.jms.JMSUtils;

import java.io.Serializable;

import javax.jms.JMSException;
import javax.jms.Message;
import javax.jms.ObjectMessage;
import javax.jms.TextMessage;

import org.apache.log4j.Logger;

public class ConsumidorEntregas extends AbstractConsumidorRetorno<EntregaService> {
	
	private static Logger log = Logger.getLogger(ConsumidorEntregas.class);
	
	public ConsumidorEntregas(MotorUtil.FilaInfo[] arrFilaSelector,
							  String mecanismoGeral, EntregaService service) 
		throws EnfileiramentoException {
		super(arrFilaSelector, mecanismoGeral, service);
	}

	/**
	 * Text arrives as a TextMessage, or, for any other message type, as an ObjectMessage carrying
	 * a String or a byte array that is unzipped into a String. Any other payload type throws a
	 * RuntimeException out of this method, since only JMSException is caught here.
	 */
	@Override
	public boolean novaMensagem(String fila, Message msg) {
		String text;
		try {
			if (msg instanceof TextMessage) {
				TextMessage tmsg = (TextMessage) msg;
				text = tmsg.getText();
				
			} else {
				ObjectMessage omsg = (ObjectMessage) msg;
				Serializable obj = omsg.getObject();
				if (obj instanceof byte[]) {
					text = ArquivoCompress.unzipString((byte[]) obj);

				} else if (obj instanceof String) {
					text = (String) obj;
					
				} else {
					throw new RuntimeException(
							"Mensagem com tipo inesperado na fila de entrega: " + 
							obj.getClass().getName());
				}
			}
			
		} catch (JMSException e) {
			log.error(e.getMessage(), e);
			return false;
		}
		
		EMensagemCrua env;
		try {
			env = EnvelopeXmlBindDelegate.unbind(text);
			log.debug("Nova mensagem de resposta: " + env.getIdentificacao());
			
		} catch (BindingException e) {
			// xml ruim, não adianta deixar na fila pois sempre dara erro
			log.error(String.format(
					"Mensagem invalida na fila '%s': %s", fila, e.getMessage()), e);
			// Returns whatever rejeitarInesperada returns for the raw text, unlike the
			// runtime-error branch below, which pauses 500 ms and always returns false.
			return rejeitarInesperada(text);
			
		} catch (RuntimeException e) {
			log.error(String.format(
					"Erro no unbind da mensagem. Permanece na fila: %s. XMLMsg: \n%s", e.getMessage(), text), e);
			try { Thread.sleep(500); } catch (InterruptedException ie) {}
			return false;
			
		}
		
		try {
			service.entregar(env, JMSUtils.getProperties(msg));
			return true;
			
		} catch (EntregaException e) {
			log.error(String.format(
					"Erro no entrega ao ERP. Permanece na fila: %s. Mensagem: %s", 
						e.getMessage(), env.getIdentificacao()), e);
			return false;
		}
	}

	@Override
	public String getFilaRejeitos() {
		return "oobj_nfe_rejeitos_entrega";
	}
}
