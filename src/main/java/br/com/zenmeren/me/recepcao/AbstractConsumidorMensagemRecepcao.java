package br.com.zenmeren.me.recepcao;

import br.com.zenmeren.dfeholder.enums.TIPO_ORIGEM;
import br.com.zenmeren.me.entidade.envelope.EEnvelopeInutilizacao;
import br.com.zenmeren.me.entidade.envelope.EMensagemCrua;
import br.com.zenmeren.me.recepcao.exception.ConversaoException;
import br.com.zenmeren.me.recepcao.exception.DescartarException;
import br.com.zenmeren.me.recepcao.exception.RecepcaoException;
import br.com.zenmeren.me.recepcao.exception.UnexpectedConversaoException;
import br.com.zenmeren.me.recepcao.exception.ValidacaoException;
import br.com.zenmeren.me.recepcao.exception.ValidacaoHandlingException;
import br.com.zenmeren.mensagem.MensagemBuilder;
import br.com.zenmeren.metric.Metric;
import br.com.zenmeren.nfe.exception.RequiredPropertyFromDatabaseConfigurationException;
import br.com.zenmeren.util.UCpfCnpj;
import br.com.zenmeren.util.Utilitaria;
import br.com.zenmeren.util.exception.BindingException;
import br.com.zenmeren.util.fila.ConsumidorListener;
import br.com.zenmeren.util.fila.ConsumidorNotificante;
import br.com.zenmeren.util.fila.Enfileirador;
import br.com.zenmeren.util.fila.EnfileiradorInsistente;
import br.com.zenmeren.util.fila.EnfileiramentoException;
import br.com.zenmeren.util.fila.FalhaComunicacaoException;
import br.com.zenmeren.util.fila.SchedulingConsumidorNotificante;

import java.io.Serializable;
import java.text.MessageFormat;
import java.util.List;

import javax.jms.JMSException;
import javax.jms.Message;
import javax.jms.TextMessage;

import org.apache.log4j.Logger;
import org.utils.core.dao.jpa.jse.JpaDaoImplJse;

/**
 * Queue listener for incoming messages. A true return acknowledges the message, false leaves it on
 * the queue for redelivery.
 */
public abstract class AbstractConsumidorMensagemRecepcao<M extends EMensagemCrua, C extends AbstractRecepcaoCallback<M>> implements ConsumidorListener {
    private static final Logger LOG = Logger.getLogger(AbstractConsumidorMensagemRecepcao.class);
	/**
	 * Only used to give each consumer thread a distinct name; the increment is not synchronized.
	 */
	private static int counter = 1;
	
	private final ConsumidorNotificante consumidor;

	private final List<C> callbacks;
	private final ValidacaoExceptionHandler handler;
	private final Enfileirador filaRejeitos;
	
	public AbstractConsumidorMensagemRecepcao(List<C> callbacks, ValidacaoExceptionHandler handler, String selector, String fila) {
		this.callbacks = callbacks;
		this.handler = handler;
		filaRejeitos = new EnfileiradorInsistente("oobj_nfe_rejeitos_entrada");
		
		// The constructor starts a non-daemon consumer thread at once, so the JVM stays alive
		// while it runs and messages may arrive before the subclass constructor has finished.
		consumidor = new SchedulingConsumidorNotificante(fila, this, "notBefore", true, selector);
		Thread t = new Thread(consumidor, this.getClass().getSimpleName() + "-" + counter++);
		t.setDaemon(false);
		t.start();
	}
	
	@Metric
	@Override
	public boolean novaMensagem(String fila, Message msg) {
		final String texto;
		try {
			// Assumes a TextMessage; any other message type throws ClassCastException, which is
			// not caught here.
			texto = ((TextMessage)msg).getText();
		} catch (JMSException e1) {
		    LOG.error(e1.getMessage(), e1);
			return false;
		}
		
		// setup and finish bracket every message that was read; finish runs in the finally block
		// even when processing fails.
		setup();
		
		boolean r = true;
		try{
			openCurrentEntityManager();
			M emsg = unbind(texto);
			return processar(msg, emsg, texto);
        } catch(BindingException e){
            LOG.error(e.getMessage(), e);
			// Text that cannot be unbound goes to the rejects queue; it is acknowledged only if
			// that enqueue succeeds.
			r = rejeitarInesperada(texto, e.toString());
		} finally {
			closeCurrentEntityManager();
			finish();
		}
		
		return r;
	}

	void openCurrentEntityManager() {
		JpaDaoImplJse.openCurrentEntityManager();
	}

	void closeCurrentEntityManager() {
		JpaDaoImplJse.closeCurrentEntityManager();
	}
	
	private boolean processar(Message msg, M emsg, String texto) {
		try {
            UCpfCnpj[] filiais = getFiliais(msg);
            
            // A null direction is accepted; only an explicit non-ENTRADA direction is rejected.
            if(emsg.getDirecao() != null && emsg.getDirecao() != EMensagemCrua.DIRECAO.ENTRADA){
                return rejeitarInesperada(texto, "direcao invalida: "+emsg.getDirecao());
            }
            
            if(emsg instanceof EEnvelopeInutilizacao){
                EEnvelopeInutilizacao env = (EEnvelopeInutilizacao)emsg;
                // An inutilização with no type gets the OOBJ_DFE_CLIENT type when the tipo_origem
                // property says so.
                if(env.getEInut().getTipo() == null && TIPO_ORIGEM.OOBJ_DFE_CLIENT.name().equals(msg.getStringProperty("tipo_origem"))){
                    env.getEInut().setTipo(TIPO_ORIGEM.OOBJ_DFE_CLIENT.getCodigo());
                }
            }

            // The first callback that recognises the message handles it, so the order of the list
            // matters.
            for (C callback : callbacks) {
                if (callback.reconhece(emsg)) {
					return processar(emsg, filiais, callback);
                }
            }

			// The unrecognised message is sent to the rejects queue and also reported through the
			// validation handler. The result comes only from the handler.
			rejeitarInesperada(texto, "Nenhum callback reconheceu a mensagem");
            LOG.warn("Descartando arquivo nao reconhecido por nenhum conversor: " + emsg.getIdentificacao());
			return handlerMsg(emsg, new ValidacaoException(MensagemBuilder.mensagemRejeicaoErroNaoCatalogadoOobj(), "Arquivo com nomenclatura fora do padrão"));
        } catch (DescartarException e) {
			// DescartarException acknowledges the message with no further handling.
			LOG.info("Descartando sob demanda a mensagem: "+ (emsg!=null?emsg.getIdentificacao():"null"));
			return true;
		} catch (JMSException e) {
            LOG.error(e.getMessage(), e);
			return false;
		}
	}

	private boolean processar(M emsg, UCpfCnpj[] filiais, C callback) throws DescartarException {
		try {
			callback.processar(emsg, filiais);
			return true;
		} catch(RecepcaoException e){
			logErrorRecepcao(callback, e);
			return false;
		} catch(UnexpectedConversaoException e){
			LOG.warn("Erro inesperado na conversao: " + e.getMensagem(), e);
			return handlerMsg(emsg, e);
		} catch (ConversaoException e) {
            LOG.warn("Erro ao validar schema: " + e.getMensagem(), e);
			return handlerMsg(emsg, e);
		} catch( ValidacaoException v ){
            LOG.warn("Validacao da mensagem falhou: " + Utilitaria.consolidarException(v));
			return handlerMsg(emsg, v);
        } catch(RequiredPropertyFromDatabaseConfigurationException e1){
            LOG.error("Reenfileirando mensagem: "+e1.getMessage());
            return false;
        } catch (FalhaComunicacaoException e) {
            LOG.warn("Falha de comunicacao com a internet: " + Utilitaria.consolidarException(e));
			return false;
		}
	}

	void logErrorRecepcao(C callback, RecepcaoException e) {
		String msgerro = String.format("Erro na recepcao de mensagem pelo processador %s: %s", callback.getClass().getSimpleName(), e.getMessage());
		// The message text "Reenfileirar" marks an expected retry, so the stack trace is left out
		// of the log.
		if("Reenfileirar".equals(e.getMessage())){
			LOG.error("Reenfileirando mensagem");
		} else {
			LOG.error(msgerro, e);
		}
	}


	boolean handlerMsg(M emsg, ValidacaoException e) {
		// The exception is attached to the message before handling, so the handler can read it.
		emsg.setException(e);
		try {
			handler.handle(emsg);
			return true;
		} catch (ValidacaoHandlingException vhe) {
            LOG.error("Erro ao tratar mensagem com falha de validacao. " +
                    "Ela permanecera na fila: "+vhe.getMessage(), vhe);
			//não acusar recebimento.
			return false;
		}
	}
	
	
	protected abstract void finish();
	
	protected abstract void setup();
	
	protected abstract M unbind(String texto) throws BindingException;

	protected abstract UCpfCnpj[] getFiliais(Message msg) throws DescartarException, JMSException;
	

	/**
	 * Logging sits in its own try so that a formatting failure cannot stop the enqueue to the
	 * rejects queue.
	 */
	private boolean rejeitarInesperada(Serializable msg, String erro) {
		try{
			LOG.warn(MessageFormat.format(
					"Encontrei na fila ''{0}'' mensagem inesperada. Possivelmente o arquivo contem caracteres nao textuais. Vai pra fila de rejeitos: {1}\n{2}", consumidor.getIdFila(), erro, msg));
		} catch(Exception e){
			LOG.error(e.getMessage(), e);
		}
		try {
			// EnfileiradorInsistente is used for the rejects queue; if enqueueing still fails, the
			// message stays on the input queue.
			filaRejeitos.enfileirar(msg);
			return true;
		} catch (EnfileiramentoException ef) {
			LOG.error("Erro ao enfileirar na fila de rejeitos. A mensagem ficara na fila de entrada: " + ef.getMessage(), ef);
			return false;
		}
	}
	

}
