/*
 * Consumes text messages from a queue, decodes each into a map from document objects to new print
 * statuses, and runs one updater task per entry on a four-thread pool before reporting the message
 * as handled. The constructor builds a notifying consumer on the fixed queue name with this
 * instance as its listener and starts it on its own thread. Entries whose key is a DFe get a DFe
 * updater, CFe keys get a CFe updater, and any other key is ignored. When a NaoEncontradoException
 * surfaces, the consumer waits 60 seconds and throws ReenfileirarException so the message is
 * requeued.
 */
package br.com.zenmeren.me.impressao;

import br.com.zenmeren.dfeholder.enums.StatusImpressao;
import br.com.zenmeren.model.entidades.cfe.CFe;
import br.com.zenmeren.model.entidades.dfe.DFe;
import br.com.zenmeren.util.exception.NaoEncontradoException;
import br.com.zenmeren.util.fila.ConsumidorListener;
import br.com.zenmeren.util.fila.ConsumidorNotificante;
import br.com.zenmeren.util.fila.ConsumidorNotificanteBuilder;
import br.com.zenmeren.util.fila.exception.ReenfileirarException;

import java.util.Map;
import java.util.concurrent.Executors;
import java.util.concurrent.ThreadPoolExecutor;
import java.util.concurrent.TimeUnit;

import javax.jms.JMSException;
import javax.jms.Message;
import javax.jms.TextMessage;

import org.apache.log4j.Logger;

public class ConsumidorImpressaoUpdater implements ConsumidorListener
{
    private static final Logger LOG;
    private static final int THREAD_POOL_SIZE;
    private static final StatusImpressaoUnbinder decoder;
    /**
     * Numbers consumer threads across instances: starts at 1 and is incremented after each
     * constructor starts its thread.
     */
    private static int counter;
    
    static {
        LOG = Logger.getLogger(ConsumidorImpressaoUpdater.class);
        THREAD_POOL_SIZE = 4;
        decoder = new StatusImpressaoUnbinder();
        ConsumidorImpressaoUpdater.counter = 1;
    }
    
    public ConsumidorImpressaoUpdater() {
        final ConsumidorNotificante consumidor = new ConsumidorNotificanteBuilder("oobj_nfe_impressao_lote_updater", null, this).build();
        // The first instance names its thread "ConsumidorImpressaoUpdater-1", the second "-2", and
        // so on.
        final Thread thread = new Thread(consumidor, new StringBuilder("ConsumidorImpressaoUpdater-").append(ConsumidorImpressaoUpdater.counter).toString());
        // A non-daemon thread keeps the JVM running while the consumer loop is alive.
        thread.setDaemon(false);
        thread.start();
        ++ConsumidorImpressaoUpdater.counter;
    }
    
    @Override
    public boolean novaMensagem(final String fila, final Message msg) throws ReenfileirarException {
        try {
            // getText can throw JMSException, which is logged below and answered with false.
            final String conteudo = ((TextMessage)msg).getText();
            ConsumidorImpressaoUpdater.LOG.info(new StringBuilder("Conteúdo da mensagem de update de status de impressao: ").append(conteudo).toString());
            final Map<Object, StatusImpressao> novosStatusDosDocumentos = ConsumidorImpressaoUpdater.decoder.unbind(conteudo);
            this.atualizarStatusDFe(novosStatusDosDocumentos);
        }
        catch (JMSException e) {
            ConsumidorImpressaoUpdater.LOG.warn(e.getMessage(), e);
            return false;
        }
        catch (NaoEncontradoException e) {
            ConsumidorImpressaoUpdater.LOG.warn("Não encontrei o documento no modelo novo. Irei aguardar a sincronização para atualizar o status");
            // Pauses before requeueing so the document has time to appear in the new model, as the
            // log message states.
            this.esperar60Segundos();
            throw new ReenfileirarException(e);
        }
        ConsumidorImpressaoUpdater.LOG.info("Finalizando o consumo da mensagem de atualização");
        return true;
    }
    
    /**
     * A new pool is created for every message and fully shut down before returning, so the caller
     * blocks until every submitted update has finished.
     */
    private void atualizarStatusDFe(final Map<Object, StatusImpressao> novosStatusDosDocumentos) {
        final ThreadPoolExecutor executor = this.instanciarExecutor();
        for (final Map.Entry<Object, StatusImpressao> item : novosStatusDosDocumentos.entrySet()) {
            if (this.isDFe(item)) {
                executor.execute(new ServicoImpressaoUpdaterDFe((DFe)item.getKey(), item.getValue()));
            }
            else {
                if (!this.isCFe(item)) {
                    continue;
                }
                executor.execute(new ServicoImpressaoUpdaterCFe((CFe)item.getKey(), item.getValue()));
            }
        }
        // Without this wait, novaMensagem would return true while updates were still running.
        this.encerrarExecutor(executor);
    }
    
    private void esperar60Segundos() {
        try {
            TimeUnit.SECONDS.sleep(60L);
        }
        catch (InterruptedException e) {
            // Restores the interrupt flag that sleep cleared, so callers further up can still see
            // the interruption.
            Thread.currentThread().interrupt();
            ConsumidorImpressaoUpdater.LOG.warn(e.getMessage(), e);
        }
    }
    
    private ThreadPoolExecutor instanciarExecutor() {
        return (ThreadPoolExecutor)Executors.newFixedThreadPool(ConsumidorImpressaoUpdater.THREAD_POOL_SIZE);
    }
    
    private boolean isDFe(final Map.Entry<Object, StatusImpressao> item) {
        return item.getKey() instanceof DFe;
    }
    
    private boolean isCFe(final Map.Entry<Object, StatusImpressao> item) {
        return item.getKey() instanceof CFe;
    }
    
    /**
     * shutdown lets already submitted tasks run but accepts no new ones, and the loop polls every
     * 2 seconds until all of them have terminated.
     */
    private void encerrarExecutor(final ThreadPoolExecutor executor) {
        executor.shutdown();
        while (!executor.isTerminated()) {
            this.esperar2Segundos();
        }
    }
    
    private void esperar2Segundos() {
        try {
            TimeUnit.SECONDS.sleep(2L);
        }
        catch (InterruptedException e) {
            Thread.currentThread().interrupt();
            ConsumidorImpressaoUpdater.LOG.warn(e.getMessage(), e);
        }
    }
}
