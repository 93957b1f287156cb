/*
 * Consumes response messages: it extracts the XML text, unbinds it into an envelope, and passes it
 * with the message properties to RespostaService. Processing is optionally serialised per message
 * name and gated by incremental contingency control. A true result means the message was handled
 * or moved to rejects; false covers read failures, unbind errors and responder failures. On
 * central deployments an entity manager is opened per message and closed in the finally block.
 */
package br.com.zenmeren.me.retorno;

import br.com.zenmeren.me.contingencia.nfce.ControleContingenciaIncremental;
import br.com.zenmeren.me.entidade.envelope.EMensagemCrua;
import br.com.zenmeren.me.entidade.envelope.xmlbind.EnvelopeXmlBindDelegate;
import br.com.zenmeren.me.retorno.exception.RetornoException;
import br.com.zenmeren.me.util.LockByKeyImpl;
import br.com.zenmeren.me.util.MOTOR_KEYS;
import br.com.zenmeren.me.util.MotorUtil;
import br.com.zenmeren.nfe.KeyedConfigAmbiente;
import br.com.zenmeren.nfe.MEConfig;
import br.com.zenmeren.util.Arquivo;
import br.com.zenmeren.util.exception.BindingException;
import br.com.zenmeren.util.fila.EnfileiramentoException;
import br.com.zenmeren.util.fila.jms.JMSUtils;

import java.io.Serializable;

import javax.jms.JMSException;
import javax.jms.Message;
import javax.jms.ObjectMessage;
import javax.jms.TextMessage;

import org.apache.log4j.Logger;
import org.utils.core.dao.jpa.jse.JpaDaoImplJse;

public class ConsumidorRespostasLote extends AbstractConsumidorRetorno<RespostaService> {

	private static Logger log = Logger.getLogger(ConsumidorRespostasLote.class);
	private final ControleContingenciaIncremental controleContingenciaIncremental;
	private final LockByKeyImpl lockByKey = LockByKeyImpl.getInstance();
	private final KeyedConfigAmbiente configAmbiente = MEConfig.getInstance();

	public ConsumidorRespostasLote(MotorUtil.FilaInfo[] arrFilaSelector, String mecanismoGeral, RespostaService service) throws EnfileiramentoException {
		super(arrFilaSelector, mecanismoGeral, service);
		this.controleContingenciaIncremental = new ControleContingenciaIncremental();
	}

	@Override
	public boolean novaMensagem(String fila, Message msg) {
		if (MotorUtil.isCentral()) {
			JpaDaoImplJse.openCurrentEntityManager();
		}

		try {
			String text;
			try {
				// Anything that is not a TextMessage is cast to ObjectMessage, so other message
				// types throw ClassCastException out of this method.
				if (msg instanceof TextMessage)
					text = ((TextMessage) msg).getText();
				else {
					Serializable obj = ((ObjectMessage) msg).getObject();
					if (obj instanceof byte[]) {
						// Byte-array payloads hold a zipped string.
						text = Arquivo.unzipString((byte[]) obj);
					} else if (obj instanceof String) {
						text = (String) obj;
					} else {
						// The JMSException handler does not catch this, so it leaves novaMensagem
						// after the entity manager closes.
						throw new RuntimeException(new StringBuilder("Mensagem com tipo inesperado na fila de respostas: ").append(obj.getClass().getName()).toString());
					}
				}
			} catch (JMSException e) {
				log.error(e.getMessage(), e);
				return false;
			}
			EMensagemCrua env;
			try {
				log.debug("Fazendo unbind de mensagem de resposta...");
				env = EnvelopeXmlBindDelegate.unbind(text);
				log.debug(new StringBuilder("Nova mensagem de resposta: ").append(env.getIdentificacao()).toString());
			} catch (BindingException e) {
				log.error(String.format("Mensagem invalida na fila '%s': %s", fila, e.getMessage()), e);
				// Malformed envelopes go to the reject queue, and the result depends on that
				// enqueue.
				return rejeitarInesperada(text);
			} catch (RuntimeException e) {
				log.error(String.format("Erro no unbind da mensagem. Permanece na fila: %s. XMLMsg: %s", e.getMessage(), text), e);
				try {
					// Pausing two seconds before returning false slows this consumer while
					// unbinding keeps failing.
					Thread.sleep(2000L);
					return false;
				} catch (InterruptedException e1) {
					return false;
				}
			}
			return gerarRetorno(msg, env);
		} finally {
			if (MotorUtil.isCentral()) {
				JpaDaoImplJse.closeCurrentEntityManager();
			}
		}
	}

	private boolean gerarRetorno(Message msg, EMensagemCrua env) {
		try {
			lock(env);
			// When the contingency check declines, nothing is sent and the method still returns
			// true.
			if (controleContingenciaIncremental.deveGerarRetorno(env)) {

				service.responder(env, JMSUtils.getProperties(msg));

				// Recorded only after responder returns, so a failed response is never marked as
				// delivered.
				controleContingenciaIncremental.registrarEntregaDoRetorno(env);
			}

		} catch (RetornoException e) {
			log.error(String.format("Erro no retorno ao ERP. Permanece na fila: %s. Mensagem: %s", e.getMessage(), env.getIdentificacao()), e);
			return false;
		} finally {
			// Unlock runs on every path, including after a RetornoException.
			unlock(env);
		}
		return true;
	}

	@Override
	public String getFilaRejeitos() {
		// A literal, because the superclass constructor reads it before this class's fields exist.
		return "oobj_nfe_rejeitos_retorno";
	}

	private void lock(EMensagemCrua env) {
		// Keyed by message name, so messages sharing a name are handled one at a time across
		// threads; with the flag off, no lock is taken.
		if (configAmbiente.getBoolean(MOTOR_KEYS.ATIVAR_CONTINGENCIA_INCREMENTAL)) {
			this.lockByKey.lock(env.getMetaMensagem().getNome());
		}
	}

	private void unlock(EMensagemCrua env) {
		if (configAmbiente.getBoolean(MOTOR_KEYS.ATIVAR_CONTINGENCIA_INCREMENTAL)) {
			lockByKey.unlock(env.getMetaMensagem().getNome());
		}
	}
}
