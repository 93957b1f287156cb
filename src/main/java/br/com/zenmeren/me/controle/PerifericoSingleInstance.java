/*
 * Keeps only one running copy of the peripheral by way of a port. registrarInstancia has
 * SingleInstanceUtil listen on PORTA with a listener, and existeOutraInstancia sends CHAVE to that
 * port and treats any reply as a live instance. The listener echoes CHAVE back for a matching key
 * and returns an empty string otherwise. In both cases it calls the notifier, so the running copy
 * learns that another start was attempted.
 */
package br.com.zenmeren.me.controle;

import br.com.zenmeren.me.util.MTPConfig;
import br.com.zenmeren.util.SingleInstanceUtil;

import java.io.IOException;

import org.apache.log4j.Logger;

public class PerifericoSingleInstance {

    static final Logger log = Logger.getLogger(PerifericoSingleInstance.class);

    /**
     * Read once when the class loads; 40050 is the fallback passed to getInt for when the setting
     * yields no value.
     */
    private static int PORTA = MTPConfig.getConfigPadrao().getInt("PORTA_REGISTRO_PERIFERICO", 40050);
    static String CHAVE = "OOBJ-NFE-MOTOR-PERIFERICO";

    private static SingleInstanceUtil siu = new SingleInstanceUtil();

    public static boolean registrarInstancia(PerifericoSingleInstanceNotifier notifier) {
        siu.registrarInstancia(new PerifericoSingleInstanceListener(notifier), PORTA);
        return true;
    }

    public static boolean existeOutraInstancia() {
        try {
            String msg = siu.consultarInstancia(PORTA, CHAVE);
            if (CHAVE.equals(msg)) {
                log.debug("Existe outra instancia");
            } else {
                log.error("Resposta inesperada de outra instancia: " + msg);
            }
            // Any reply counts as another instance, even one that differs from CHAVE; only an
            // IOException from the query leads to false.
            return true;
        } catch (IOException e) {
            log.debug("Aparentemente nao tem outra instancia.");
        }
        return false;
    }

    public interface PerifericoSingleInstanceNotifier {
        void outraInstanciaIniciada();
    }

    public static class PerifericoSingleInstanceListener implements SingleInstanceUtil.SingleInstanceListener {

        private final PerifericoSingleInstanceNotifier notifier;

        public PerifericoSingleInstanceListener(PerifericoSingleInstanceNotifier notifier) {
            this.notifier = notifier;
        }

        @Override
        public String mensagemRecebida(String msg) {
            String resp;
            if (CHAVE.equals(msg)) {
                resp = CHAVE;
            } else {
                log.warn("Outro processo bateu na minha porta e disse: " + msg);
                resp = "";
            }
            // Runs for every message received, matching or not, before the reply is returned.
            notifier.outraInstanciaIniciada();
            return resp;
        }
    }
}
