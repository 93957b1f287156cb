/*
 * Base queue listener that hands each text message body to a subclass's executar and sends
 * unexpected content to a general rejects queue. The constructor builds the ConsumidorNotificante
 * for the given queue with this instance as its listener. start then submits that consumer to a
 * single-thread ConsumidorCFeSatPoolExecutor. The boolean returned by novaMensagem tells the
 * consumer whether the message was dealt with.
 */
package br.com.zenmeren.me.processamento.sat;

import br.com.zenmeren.afp.FactoryUtil;
import br.com.zenmeren.me.processamento.exception.ProcessamentoException;
import br.com.zenmeren.util.fila.ConsumidorListener;
import br.com.zenmeren.util.fila.ConsumidorNotificante;
import br.com.zenmeren.util.fila.ConsumidorNotificanteBuilder;
import br.com.zenmeren.util.fila.Enfileirador;
import br.com.zenmeren.util.fila.EnfileiradorInsistente;
import br.com.zenmeren.util.fila.EnfileiramentoException;

import javax.jms.JMSException;
import javax.jms.Message;
import javax.jms.TextMessage;

import org.apache.log4j.Logger;

public abstract class ConsumidorCFeSat implements ConsumidorListener {

    private static final Logger LOG = Logger.getLogger(ConsumidorCFeSat.class);

    /**
     * Built once in the constructor and handed to the pool executor by start.
     */
    protected ConsumidorNotificante consumidor;
    
    private final Enfileirador filaRejeitos;

    // ------------------------------------------------------------------------------------
    // CONFIGURACAO
    // ------------------------------------------------------------------------------------

    ConsumidorCFeSat(String fila) {
        this.consumidor = new ConsumidorNotificanteBuilder(fila, null, this).build();
        this.filaRejeitos = FactoryUtil.getFactory().create(EnfileiradorInsistente.class, "FILA_REJEITOS_GERAIS");
    }

    // ------------------------------------------------------------------------------------
    // MODELO ( Que as filhas implementam )
    // ------------------------------------------------------------------------------------

    private boolean rejeitarInesperada(Message msg) {
        LOG.error(new StringBuilder("Encontrei na fila de entrega mensagem inesperada. Vai pra fila de rejeitos:\n").append(msg).toString());
        try {
            this.filaRejeitos.enfileirar(msg);
            return true;
        } catch (EnfileiramentoException e) {
            LOG.error(new StringBuilder("Erro ao enfileirar na fila de rejeitos. A mensagem ficara na fila de entrega: ").append(e.getMessage()).toString(), e);
            return false;
        }
    }

    @Override
    public boolean novaMensagem(String fila, Message msg) {
        try {
            if (msg instanceof TextMessage) {
                String text = ((TextMessage) msg).getText();
                executar(text);
                return true;
            } else {
                return rejeitarInesperada(msg);
            }
        } catch (JMSException | ProcessamentoException e) {
            LOG.error(e);
            return false;
        } catch (Exception e) {
            LOG.error("Ocorreu um erro inesperado no processamento da mensagem e esta sera rejeitada", e);
            return rejeitarInesperada(msg);
        }
    }

    /**
     * Subclasses signal failures that should not be rejected by throwing ProcessamentoException;
     * anything else they throw ends in the rejects queue.
     */
    protected abstract void executar(String msg) throws ProcessamentoException;

    // ------------------------------------------------------------------------------------
    // PARTIDA
    // ------------------------------------------------------------------------------------

    public final void start() {
        new ConsumidorCFeSatPoolExecutor(consumidor);
    }

}
