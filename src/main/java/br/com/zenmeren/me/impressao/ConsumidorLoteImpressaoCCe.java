/*
 * Handles batch prints that include a correction letter, reusing the parent's queue setup, idle
 * handling, pending-index lookup and rejection. It reads the boolean message property
 * "imprimirNFe", passes it both to the envelope decoder and to the service, and removes the
 * pending entry after the service returns.
 */
package br.com.zenmeren.me.impressao;

import br.com.zenmeren.me.entidade.envelope.EEnvelopeImpressaoEmLoteCartaCorrecao;
import br.com.zenmeren.me.entidade.envelope.xmlbind.EnvelopeImpressaoEmLoteComCartaCorrecaoXmlBind;
import br.com.zenmeren.me.impressao.servicos.ServicoImpressaoLoteCCe;

import java.io.Serializable;

import javax.jms.JMSException;
import javax.jms.Message;

import org.apache.log4j.Logger;
import org.dom4j.DocumentException;

public class ConsumidorLoteImpressaoCCe extends ConsumidorLoteImpressao
{
    private static final Logger LOG;
    private static final String NOME_THREAD_PADRAO = "ConsumidorLoteImpressaoCCe-";
    private static final String IMPRIMIR_NFE = "imprimirNFe";
    
    static {
        LOG = Logger.getLogger(ConsumidorLoteImpressaoCCe.class);
    }
    
    public ConsumidorLoteImpressaoCCe(final String fila, final ServicoImpressaoLoteCCe servico, final ConfigImpressao config) {
        super(fila, servico, config);
    }
    
    @Override
    protected boolean processar(final Serializable objMessage, final String indicePendente, final String jmsMessageID, final Message msg) {
        EEnvelopeImpressaoEmLoteCartaCorrecao env = null;
        boolean imprimirNfe = true;
        try {
            // Under JMS rules a message without this property reads as false, so the initial true
            // survives only when an exception sends the message to rejects.
            imprimirNfe = msg.getBooleanProperty("imprimirNFe");
            env = EnvelopeImpressaoEmLoteComCartaCorrecaoXmlBind.unbind((byte[])objMessage, imprimirNfe);
        }
        catch (JMSException | DocumentException e) {
            ConsumidorLoteImpressaoCCe.LOG.error("Erro ao deserializar mensagem");
            // Both a JMS property error and an XML parse error are treated as unexpected messages.
            return this.rejeitarInesperada(objMessage);
        }
        // Uses Integer.parseInt, so a pending index that is not numeric throws
        // NumberFormatException, just as in the parent.
        this.getServico().processar(env, env.getImpressora(), Integer.parseInt(indicePendente), jmsMessageID, imprimirNfe);
        ConsumidorLoteImpressao.IMPRESSAO_PENDENTES.getProperties().remove(jmsMessageID);
        return true;
    }
    
    @Override
    protected String getNomeThread() {
        return "ConsumidorLoteImpressaoCCe-";
    }
}
