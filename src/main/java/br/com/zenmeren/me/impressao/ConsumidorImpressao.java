/*
 * Takes print envelopes from a JMS queue, hands them to a print service, and decides what happens
 * to each message when something fails. The constructor builds a notifying consumer with this
 * object as its listener, can attach an idle manager, and starts the consumer on its own named
 * thread. The consumer then calls novaMensagem for each message. novaMensagem unwraps the object
 * payload and passes it to processar, which unbinds the envelope and calls the service. Unreadable
 * messages go to a fixed rejects queue. A failed print is re-enqueued at the tail of the queue
 * when other messages are waiting, and otherwise waits out a pause.
 */
package br.com.zenmeren.me.impressao;

import br.com.zenmeren.me.entidade.envelope.EEnvelopeImpressao;
import br.com.zenmeren.me.entidade.envelope.xmlbind.EnvelopeImpressaoXmlBind;
import br.com.zenmeren.me.impressao.exception.ImpressaoException;
import br.com.zenmeren.me.impressao.servicos.InterfaceImpressao;
import br.com.zenmeren.util.exception.BindingException;
import br.com.zenmeren.util.fila.ConsumidorListener;
import br.com.zenmeren.util.fila.ConsumidorNotificante;
import br.com.zenmeren.util.fila.ConsumidorNotificanteBuilder;
import br.com.zenmeren.util.fila.Enfileirador;
import br.com.zenmeren.util.fila.EnfileiradorInsistente;
import br.com.zenmeren.util.fila.EnfileiramentoException;
import br.com.zenmeren.util.fila.FilaIdleManager;
import br.com.zenmeren.util.thread.InfinityThreadPoolExecutor;

import java.io.Serializable;

import javax.jms.JMSException;
import javax.jms.Message;
import javax.jms.ObjectMessage;
import javax.jms.TextMessage;

import org.apache.log4j.Logger;

public class ConsumidorImpressao implements ConsumidorListener {

	private static final Logger LOG = Logger.getLogger(ConsumidorImpressao.class);

	/**
	 * Pause used when a print fails and no other message is waiting, so the lone message is not
	 * retried in a tight loop (10 seconds).
	 */
	protected static final int TEMPO_ESPERA_ENFILEIRAMENTO_UNICA_MENSAGEM_MS = 10000;

	/**
	 * Pause after a failed message is re-enqueued, and after a failed enqueue attempt (2 seconds).
	 */
	protected static final int TEMPO_ESPERA_ENFILEIRAMENTO_MS = 2 * 1000;

	public static final String NOME_THREAD_PADRAO = "ConsumidorImpressao-";

	protected final InterfaceImpressao servico;

	private final ConsumidorNotificante consumidor;

	private final Enfileirador enfileirador;

	private final Enfileirador filaRejeitos;

	private FilaIdleManager idleManager;

	/**
	 * Shared by all instances and subclasses to number thread names. The constructor reads it and
	 * then increments it, so the first consumer built gets suffix 1.
	 */
	private static int counter = 1;

	/**
	 * Leaves the service, both queue writers and the consumer null and starts no thread, so an
	 * instance built this way reads from no queue.
	 */
	public ConsumidorImpressao() {
		servico = null;
		filaRejeitos = null;
		enfileirador = null;
		consumidor = null;
	}

	public ConsumidorImpressao(String idFila, InterfaceImpressao servico, ConfigImpressao config) {
		this(idFila, servico, config.getMessageSelector(), config.getFilaIdleManagerEnabled(), config.getTimeToSleep(),
				config.getSleepingTime(), config.getImpressoraNormal().getNomeImpressora());
	}

	public ConsumidorImpressao(String idFila, InterfaceImpressao servico, String messageSelector,
			boolean filaIdleManagerEnabled, Integer timeToSleep, Long sleepingTime, String nomeImpressora) {

		this.servico = servico;

		consumidor = new ConsumidorNotificanteBuilder(idFila, null, this).withSelector(messageSelector).build();

		// With idle mode on, idleRegisterActivity feeds the idle manager on each message, and the
		// consumer is registered as its listener with the idle delay and timeout. With idle mode
		// off, idleManager stays null and idleRegisterActivity does nothing.
		if (filaIdleManagerEnabled) {
			this.idleManager = new FilaIdleManager(timeToSleep);
			consumidor.setDelayIfEmptyIdle(sleepingTime);
			consumidor.setTimeoutIdle(4000L);
			consumidor.setIdleModeEnabled(true);
			idleManager.addIdleListener(consumidor);
		} else {
			consumidor.setIdleModeEnabled(false);
		}
		consumidor.setDelayIfEmpty(0L);

		// This writer targets the same queue the consumer reads, which is how a failed message is
		// moved behind the others. Rejects go to a separate fixed queue.
		enfileirador = new EnfileiradorInsistente(idFila);
		filaRejeitos = new EnfileiradorInsistente("oobj_nfe_rejeitos_impressao");

		// getNomeThread can be overridden and is called here during construction, so subclasses
		// return constants. For example, the second consumer built for printer P is named
		// ConsumidorImpressao-2-P.
		String nomeThread = getNomeThread() + counter++ + "-" + nomeImpressora;

		new InfinityThreadPoolExecutor(consumidor, nomeThread);
	}

	@Override
	public boolean novaMensagem(String fila, Message msg) {

		idleRegisterActivity();

		Serializable obj;
		try {
			// Any message that is not an ObjectMessage is rejected as a String holding its class
			// name, plus its text for a TextMessage.
			if (!(msg instanceof ObjectMessage)) {
				return rejeitarInesperada(
						msg.getClass().getName() + (msg instanceof TextMessage ? ":\r\n" + ((TextMessage) msg).getText() : ""));
			} else {
				obj = ((ObjectMessage) msg).getObject();
			}
		} catch (JMSException e) {
			// A JMS read failure is only logged and reported as false; nothing is sent to the
			// rejects queue.
			LOG.error(e.getMessage(), e);
			return false;
		}

		return processar(msg, obj);
	}

	protected boolean processar(Message msg, Serializable obj) {
		EEnvelopeImpressao env;
		try {
			// The object payload must be the byte-array form of the envelope. Bytes that fail to
			// unbind go to the rejects queue.
			env = EnvelopeImpressaoXmlBind.unbind((byte[]) obj);
		} catch (BindingException e) {
			LOG.error(e.getMessage(), e);
			return rejeitarInesperada(obj);
		}

		try {
			servico.processar(env);

			return true;
		} catch (BoletoComDadosInvalidosException e) {
			LOG.warn(String.format("Vou descartar essa impressao porque o boleto possui dados invalidos: %s. ME:\n%s ",
					e.getMessage(), env.getChaveAcesso()), e);

			return true;
		} catch (ImpressaoException e) {
			return tratarFalhaImpressao(msg, env, e);
		}
	}

	protected void idleRegisterActivity() {
		if (idleManager != null) {
			idleManager.registerActivity();
		}
	}

	/**
	 * Overload for callers that have no envelope; no access-key warning is logged.
	 */
	protected boolean tratarFalhaImpressao(Message msg, ImpressaoException e) {
		return tratarFalhaImpressao(msg, null, e);
	}

	protected boolean tratarFalhaImpressao(Message msg, EEnvelopeImpressao env, ImpressaoException e) {

		if (env != null) {
			String chaveAcesso = env.getChaveAcesso().getNoMask();
			LOG.warn(String.format("Falha no servico de impressao: %s. ME:\n%s ", e.getMessage(), chaveAcesso), e);
		}

		try {
			// If more messages are waiting, the failed one is re-enqueued at the tail and that
			// result is returned. If it is alone, the thread sleeps 10 seconds and returns false
			// without re-enqueuing it.
			if (consumidor.hasNext()) {

				return enfileirarAoFinalDaFila(msg, e);
			} else {
				LOG.debug("Nao tem outras mensagens, durmo por 10 segundos");
				Thread.sleep(TEMPO_ESPERA_ENFILEIRAMENTO_UNICA_MENSAGEM_MS);

				return false;
			}

		} catch (EnfileiramentoException e1) {

			// Reached when hasNext, or an overriding enfileirarAoFinalDaFila, throws. The 2-second
			// pause slows repeated failures before false is returned.
			LOG.error(e1.getMessage(), e);
			try {
				Thread.sleep(TEMPO_ESPERA_ENFILEIRAMENTO_MS);
			} catch (InterruptedException e2) {
				LOG.error("Thread de consumo de impressao interrompida", e2);
			}

			return false;
		} catch (InterruptedException e1) {
			LOG.error("Thread de consumo de impressao interrompida", e1);
			return false;
		}
	}

	/**
	 * Returns true only after the copy is enqueued and the 2-second pause has passed. An
	 * interrupted pause propagates to tratarFalhaImpressao.
	 */
	protected boolean enfileirarAoFinalDaFila(Message msg, ImpressaoException e) throws InterruptedException {
		LOG.debug("Tem outras mensagems, coloco esta no fim da fila");

		try {
			enfileirador.enfileirar(msg);

			Thread.sleep(TEMPO_ESPERA_ENFILEIRAMENTO_MS);

			return true;
		} catch (EnfileiramentoException e1) {
			LOG.error("Falha ao reenfileirar mensagem de impressao" + e1.getMessage(), e);
			return false;
		}
	}

	/**
	 * Returns true when the payload reached the rejects queue. Otherwise it returns false, which
	 * per its log text leaves the message in the print queue.
	 */
	protected boolean rejeitarInesperada(Serializable msg) {

		LOG.error("Encontrei na fila de impresao mensagem inesperada. Vai pra fila de rejeitos:\n" + msg);

		try {
			filaRejeitos.enfileirar(msg);
			return true;
		} catch (EnfileiramentoException e) {
			LOG.error("Erro ao enfileirar na fila de rejeitos. A mensagem ficara na fila de impressao: " + e.getMessage(),
					e);
			return false;
		}
	}

	protected InterfaceImpressao getServicoImpressao() {
		return servico;
	}

	protected String getNomeThread() {
		return NOME_THREAD_PADRAO;
	}

	protected Enfileirador getEnfileirador() {
		return enfileirador;
	}

	protected FilaIdleManager getIdleManager() {
		return idleManager;
	}
}
