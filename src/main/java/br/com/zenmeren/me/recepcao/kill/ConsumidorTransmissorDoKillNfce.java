/*
 * Forwards kill messages from the local queue "oobj_kill_nfce_MTP" to the remote queue
 * "oobj_nfe_recepcao" on "motorcentral". start() runs the local consumer on its own thread, and
 * the consumer hands each message to novaMensagem, which enqueues the same Message object
 * remotely. On any enqueue failure it logs, sleeps one minute and returns false. The file name
 * taken from the <nome> tag is used only in the log lines.
 */
package br.com.zenmeren.me.recepcao.kill;

import br.com.zenmeren.afp.FactoryUtil;
import br.com.zenmeren.util.Tempo;
import br.com.zenmeren.util.fila.ConsumidorListener;
import br.com.zenmeren.util.fila.ConsumidorNotificante;
import br.com.zenmeren.util.fila.ConsumidorNotificanteBuilder;
import br.com.zenmeren.util.fila.EnfileiradorInsistente;
import br.com.zenmeren.util.fila.exception.ReenfileirarException;

import java.util.regex.Matcher;
import java.util.regex.Pattern;

import javax.jms.Message;
import javax.jms.TextMessage;

import org.slf4j.Logger;
import org.slf4j.LoggerFactory;

/**
 * Essa classe consome o kill das NFCes da fila local e o encaminha para a fila
 * remota de recepção do motor central.
 */
public class ConsumidorTransmissorDoKillNfce implements ConsumidorListener {
    private static final Logger LOG = LoggerFactory.getLogger(ConsumidorTransmissorDoKillNfce.class);
    /**
     * 60 * 1000 ms = 60 000 ms, the pause esperar() makes after a failed forward.
     */
    private static final int INTERVALO_EM_CASO_DE_FALHA = 60 * 1000; // 1 min
    private static final String FILENAME_DEFAULT = "INDEFINIDO";
    /**
     * The non-greedy group stops at the first closing tag, so for
     * "<nome>a.txt</nome><nome>b</nome>" group 1 is "a.txt".
     */
    private static final String FILENAME_REGEX = "\\<nome\\>(.*?)\\<\\/nome\\>";

    private final EnfileiradorInsistente filaRemota;
    private final ConsumidorNotificante consumidorFilaLocal;
    private final Pattern filenameRegexPattern;

    public ConsumidorTransmissorDoKillNfce() {

        // Passing this as the listener is what routes each local message to novaMensagem.
        this.consumidorFilaLocal = new ConsumidorNotificanteBuilder("oobj_kill_nfce_MTP", null, this).build();
        this.filaRemota = FactoryUtil.getFactory().create(
                EnfileiradorInsistente.class, new Object[]{"motorcentral", "oobj_nfe_recepcao"});
        this.filenameRegexPattern = Pattern.compile(FILENAME_REGEX);
    }

    // para fins de teste: usar esse construtor.
    public ConsumidorTransmissorDoKillNfce(EnfileiradorInsistente filaRemota, ConsumidorNotificante consumidorFilaLocal) {
        this.filaRemota = filaRemota;
        this.consumidorFilaLocal = consumidorFilaLocal;
        this.filenameRegexPattern = Pattern.compile(FILENAME_REGEX);
    }

    @Override
    public boolean novaMensagem(String fila, Message obj) throws ReenfileirarException {
        try {
            String nomeArquivo = getNomeArquivo(obj);
            LOG.info("Kill NFCE: Enfileirando para fila remota de recepcao do motor central... Arquivo: {}", nomeArquivo);
            filaRemota.enfileirar(obj);
            LOG.info("Kill NFCE: Enfileirado com sucesso! Arquivo: {}", nomeArquivo);
            return true;
        } catch (Exception ex) {
            LOG.error("Falha ao enviar kill nfce pro motor central, tentarei novamente em 1 minuto", ex);
            esperar();
        }
        return false;
    }

    /**
     * Gives FILENAME_DEFAULT for a non-text message, for text with no <nome> tag, or for any error
     * while reading, such as getText failing or a null text making matcher throw, so it never
     * throws itself.
     */
    private String getNomeArquivo(Message obj) {

        try {
            if (!(obj instanceof TextMessage)) {
                return FILENAME_DEFAULT;
            }
            TextMessage textMessage = (TextMessage) obj;

            String text = textMessage.getText();
            Matcher matcher = filenameRegexPattern.matcher(text);
            if (!matcher.find()) {
                return FILENAME_DEFAULT;
            }
            return matcher.group(1);
        } catch (Exception e) {
            LOG.error("Falha ao obter nome do arquivo", e);
        }
        return FILENAME_DEFAULT;
    }

    public final void start() {
        Thread t = new Thread(consumidorFilaLocal, ConsumidorTransmissorDoKillNfce.class.getSimpleName());
        // Non-daemon, so this thread keeps the JVM running while the consumer loop lives.
        t.setDaemon(false);
        t.start();
    }

    /**
     * Chamado para aguardar alguns instantes antes de refazer o processamento encaminhado.
     */
    protected void esperar() {
        // Protected, so a subclass such as a test double can override it to skip the one-minute
        // block.
        Tempo.esperar(INTERVALO_EM_CASO_DE_FALHA);
    }
}
