package br.com.zenmeren.me.compartilhamento;

import br.com.zenmeren.me.compartilhamento.config.CompartilhamentoKeys;
import br.com.zenmeren.me.compartilhamento.exception.FalhaEntregaException;
import br.com.zenmeren.me.compartilhamento.exception.FalhaEntregaPermanenteException;
import br.com.zenmeren.nfe.MEConfig;
import br.com.zenmeren.util.Arquivo;
import br.com.zenmeren.util.fila.ConsumidorListener;
import br.com.zenmeren.util.fila.ConsumidorNotificante;
import br.com.zenmeren.util.fila.SchedulingConsumidorNotificante;
import br.com.zenmeren.util.fila.exception.ReenfileirarException;

import com.thoughtworks.xstream.XStream;

import java.util.ArrayList;
import java.util.Calendar;
import java.util.List;

import javax.jms.JMSException;
import javax.jms.Message;
import javax.jms.ObjectMessage;
import javax.jms.TextMessage;

import org.apache.log4j.Logger;

/**
 * Consumes the shared-delivery queue and runs every deliverer of each message. A temporary failure
 * reschedules the message through the "notBefore" and "numTentativa" properties, and a permanent
 * failure only notifies listeners.
 */
public class ProcessadorCompartilhamento implements ConsumidorListener, Runnable {

    private final static int QUANTIDADE_MAXIMA_TENTATIVA_REENVIO = MEConfig.getInstance().getInt(
            CompartilhamentoKeys.COMPARTILHAMENTO_QUANTIDADE_MAXIMA_TENTATIVA_REEVIO
        );
    private final static long INTERVALO_TENTATIVA_ENTRE_PROCESSAMENTO_MILISSEGUNDOS = MEConfig.getInstance().getLong(
            CompartilhamentoKeys.COMPARTILHAMENTO_INTERVALO_MILISSEGUNDOS_ENTRE_TENTATIVAS
        );
    /**
     * When true, the consumer also picks up messages that have no "notBefore" property, as
     * first-time messages do.
     */
    private final static boolean CONSIDERAR_MENSAGENS_COM_NOT_BEFORE_IS_NULL = true;

    private static Logger log = Logger.getLogger(ProcessadorCompartilhamento.class);
    private List<EntregaListener> listeners = new ArrayList<EntregaListener>();

    /**
     * The consumer filters on the same "notBefore" property that gravarPropriedadesNaMensagem
     * writes. Renaming either one stops rescheduled messages from being picked up.
     */
    private ConsumidorNotificante consumidor = new SchedulingConsumidorNotificante(
                                                           "oobj_nfe_compartilhamento", 
                                                           this,
                                                           "notBefore",
                                                           CONSIDERAR_MENSAGENS_COM_NOT_BEFORE_IS_NULL
                                                         );
    
    
    public void addListener(EntregaListener listener) {
        listeners.add(listener);
    }    
    
    /**
     * Listeners are called in the order they were added. An exception from one listener is logged
     * and does not stop the next.
     */
    private void envioOk(EntregadorDFe entregador, EntregaUnitaria ent) {
        for (EntregaListener listener : listeners) {
            try {
                listener.entregaBemSucedida(entregador, ent);
            } catch (Exception ex) {
                // Falha em chamada de listener (extensao) nao deve afetar
                // consumo da mensagem
                log.error(String.format("Notificacao de entrega bem sucedida para listener %s " +
                		"falhou: %s", listener.getClass(), ex.getMessage()), ex);
            }            
        }        
    }
    
    private void envioFalhou(EntregadorDFe entregador, EntregaUnitaria ent, 
            String descricaoFalha) {
        for (EntregaListener listener : listeners) {
            try {
                listener.entregaFalhou(entregador, ent, descricaoFalha);
            } catch (Exception ex) {
                // Falha em chamada de listener (extensao) nao deve afetar
                // consumo da mensagem
                log.error(String.format("Notificacao de falha de entrega para listener %s " +
                        "falhou: %s", listener.getClass(), ex.getMessage()), ex);
            }            
        }    	
    }

    /**
     * {@inheritDoc}
     */
    public boolean novaMensagem(String fila, Message obj) throws ReenfileirarException {
        try {
            String msg = null;
            // Text messages carry the XML as is. Object messages carry it as a zipped byte array.
            if (obj instanceof TextMessage) {
                msg = ((TextMessage)obj).getText();
            } else if (obj instanceof ObjectMessage) {
                msg = Arquivo.unzipString((byte[])((ObjectMessage)obj).getObject());
            } else {
                log.error("Classe de mensagem inesperada nesta fila sera descartada: " + obj.getClass().getName());
                // Returning true acknowledges the message, so a message of any other type is
                // dropped rather than retried.
                return true;
            }
            
            // Ajusta nomes antigos de classe e de campo presentes no XML serializado
            msg = msg.replace("br.com.zenmeren.me.SimpleDFeHolder", "br.com.zenmeren.dfeholder.impl.SimpleDFeHolder");
            msg = msg.replace("xmlProcAutorizacao", "xmlProc");
            
            EntregaUnitaria ent = (EntregaUnitaria)criarXStream().fromXML(msg);
            List<EntregadorDFe> entregadores = ent.getEntregadores();
            FalhaEntregaException falha = null;
            // Every deliverer runs even after one fails, so a single failure does not block the
            // others. A retry, however, runs them all again, including those that already
            // succeeded.
            for (EntregadorDFe entregador : entregadores) {
                try {
                    entregador.entregar(ent.getDocumentoFiscal(), ent.getNomeArquivoAutorizacao(), 
                            ent.getNomeArquivoCancelamento());
                    envioOk(entregador, ent);
                } catch (FalhaEntregaException ex) {
                    log.warn("Falha ao entregar, reenfileirando para tentativa futura: " + ex.getMessage(), ex);
                    envioFalhou(entregador, ent, ex.getMessage());
                    // A permanent failure is reported to listeners but never causes a retry. Only
                    // the last temporary failure is kept, to serve as the cause.
                    if (!(ex instanceof FalhaEntregaPermanenteException)) {
                        falha = ex;
                    }
                }
            }
            if (falha != null) {
                // If the attempt limit has been reached, the message is acknowledged and
                // discarded. Otherwise its properties are rewritten and ReenfileirarException asks
                // the consumer to requeue it.
                if (reagendarProcessamentoMensagem(obj)){
                    // informa o servidor para limpar a fila
                    return true;
                } else {
                    throw new ReenfileirarException(falha);
                }
            }
            return true;
        } catch (JMSException e) {
            log.error(e.getMessage(), e);
            // A JMS failure while reading the message returns false instead of acknowledging it.
            return false;
        }
    }

    private static XStream criarXStream() {
        XStream xstream = new XStream();
        // Deserialization starts from the XStream default security setup and allows only types
        // under br.com.zenmeren.
        XStream.setupDefaultSecurity(xstream);
        xstream.allowTypesByWildcard(new String[] { "br.com.zenmeren.**" });
        return xstream;
    }

    /**
     * Reagenda o processamento da mensagem para daqui alguns "milisegundos", caso ainda não tenha sido atingido 
     * o número máximo de tentativas para reprocessamento.
     * @param obj Mensagem em sí.
     * @return true caso a quantidade máxima de tentativas foi atingida, false caso contrário.
     * @throws JMSException Exceção caso ocorra alguma problema com a msg.
     */
    private boolean reagendarProcessamentoMensagem(Message obj) throws JMSException {
        int compartilhamentoQuantidadeMaximaTentativaReevio = QUANTIDADE_MAXIMA_TENTATIVA_REENVIO; 
        // The configured milliseconds are truncated to whole seconds. With the default of 10000 ms
        // the delay is 10 s, and any value under 1000 ms gives no delay at all.
        int intervaloSegundosDelayEntreTentativas = (int) (INTERVALO_TENTATIVA_ENTRE_PROCESSAMENTO_MILISSEGUNDOS/1000);
        int qtddTentativa;
        try {
            // A missing property surfaces here as NumberFormatException, which the catch below
            // treats as the first attempt.
            qtddTentativa = obj.getIntProperty("numTentativa");
            // With the default limit of 10, a message that already has numTentativa 10 is
            // discarded.
            if (qtddTentativa >= compartilhamentoQuantidadeMaximaTentativaReevio) {
                log.debug("Quantidade máxima de tentativas alcançada. Retornando 'true' para descartar a mensagem");
                // retorna true para limpar a fila:
                return true;
            } else {
                // The pre-increment is the value stored, so the counter goes up by one on each
                // reschedule.
                log.debug(String.format("Reagendando tentativa de reprocessamento da mensagem: %d de %d",
                        ++qtddTentativa, compartilhamentoQuantidadeMaximaTentativaReevio
                        ));
            }
        } catch (NumberFormatException errorGetProperty) {
            log.error("Propriedade 'numTentativa' ainda não definida. Iniciando com valor 1;");
            qtddTentativa = 1;
        }
        gravarPropriedadesNaMensagem(obj, intervaloSegundosDelayEntreTentativas, qtddTentativa);
        return false;
    }

    /**
     * Grava as propriedades de controle de processamento na msg, para controle futuro.
     * @param obj Mensagem em si.
     * @param intervaloSegundosDelay Tempo em segundos para o processamento ser realizado.
     * @param qtddTentativa Quantidade de tentativas ja feitas para o processamento da msg.
     * @throws JMSException jmsException
     */
    private void gravarPropriedadesNaMensagem(Message obj, int intervaloSegundosDelay, int qtddTentativa) 
            throws JMSException {
        // clearProperties removes every property, not only the two written below.
        obj.clearProperties();
        obj.setIntProperty("numTentativa", qtddTentativa);
        Calendar cal = Calendar.getInstance();
        cal.add(Calendar.SECOND, intervaloSegundosDelay );
        // notBefore is an absolute epoch time in milliseconds, computed as now plus the delay.
        obj.setLongProperty("notBefore", cal.getTimeInMillis());
    }

    /**
     * {@inheritDoc}
     */
    public void run() {
        consumidor.run();
    }

}
