/*
 * Print consumer for envelopes that carry a correction letter, optionally together with the
 * invoice print. It reuses the base queue wiring and retry policy and replaces only the unbinding
 * and the service call in processar.
 */
package br.com.zenmeren.me.impressao;

import br.com.zenmeren.me.entidade.envelope.EEnvelopeImpressaoComCartaCorrecao;
import br.com.zenmeren.me.entidade.envelope.xmlbind.EnvelopeImpressaoComCartaCorrecaoXmlBind;
import br.com.zenmeren.me.impressao.exception.ImpressaoException;
import br.com.zenmeren.me.impressao.servicos.InterfaceImpressao;
import br.com.zenmeren.util.exception.BindingException;

import java.io.Serializable;

import javax.jms.JMSException;
import javax.jms.Message;

import org.apache.log4j.Logger;
import org.dom4j.DocumentException;

public class ConsumidorImpressaoCCe extends ConsumidorImpressao {

	private static final Logger LOG = Logger.getLogger(ConsumidorImpressaoCCe.class);

	/**
	 * Hides the base constant; the base constructor reads it through the getNomeThread override
	 * when naming the thread.
	 */
	private static final String  NOME_THREAD_PADRAO = "ConsumidorImpressaoCCe-";

	private static final String IMPRIMIR_NFE = "imprimirNFe";

    public ConsumidorImpressaoCCe() {
    	super();
	}

	public ConsumidorImpressaoCCe(String idFila, InterfaceImpressao servico, ConfigImpressao config) {
		super(idFila, servico, config);
	}

    public ConsumidorImpressaoCCe(String idFila, InterfaceImpressao servico, String messageSelector,
			boolean filaIdleManagerEnabled, Integer timeToSleep, Long sleepingTime, String nomeImpressora) {

		super(idFila, servico, messageSelector, filaIdleManagerEnabled, timeToSleep, sleepingTime, nomeImpressora);
	}

	@Override
	protected boolean processar(Message msg, Serializable obj) {

		EEnvelopeImpressaoComCartaCorrecao env;
		boolean imprimirNfe = false;

		try {
			// Under JMS a missing property reads as false. A read failure sends the payload to the
			// rejects queue, the same as a binding error.
			imprimirNfe = msg.getBooleanProperty(IMPRIMIR_NFE);
			env = EnvelopeImpressaoComCartaCorrecaoXmlBind.unbind((byte[]) obj, imprimirNfe);

			// An envelope with neither an invoice nor a correction letter is logged and reported
			// as handled, so nothing is printed or retried.
			if (!env.possuiEnvelopeImpressaoOuEnvelopeCce()) {
				LOG.warn("Vou descartar essa impressao porque o envelope nao possui nfe ou carta de correcao");

				return true;
			}

		} catch (JMSException | BindingException | DocumentException e) {
			LOG.error(e.getMessage(), e);
			return rejeitarInesperada(obj);
		}

		try {
			servico.processar(env, imprimirNfe);

			return true;
		} catch (BoletoComDadosInvalidosException e) {
			LOG.warn(String.format("Vou descartar essa impressao porque o boleto possui dados invalidos: %s. ME:\n%s ",
					e.getMessage(), env.getChaveAcesso()), e);

			return true;
		} catch (ImpressaoException e) {
			// Only the inner print envelope is passed on for the access-key log; if it is null, no
			// warning is written.
			return tratarFalhaImpressao(msg, env.getEnvelopeImpressao(), e);
		}
	}

	@Override
    protected String getNomeThread() {
		return NOME_THREAD_PADRAO;
	}

}
