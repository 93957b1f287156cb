package br.com.zenmeren.dfe;

import br.com.zenmeren.afp.FactoryUtil;
import br.com.zenmeren.util.fila.ConsumidorListener;
import br.com.zenmeren.util.fila.ConsumidorNotificanteBuilder;

import org.apache.log4j.Logger;

/**
 * Static-only helper; the private constructor throws so it can't be instantiated even by
 * reflection.
 */
public class ConsumidorIntegracaoJMSThreadInitializer {

    private static final Logger LOGGER = Logger.getLogger(ConsumidorIntegracaoJMSThreadInitializer.class);

    private ConsumidorIntegracaoJMSThreadInitializer() {
        throw new IllegalStateException("Não chamar o construtor vazio");
    }

    /**
     * Método para inicializar threads de ConsumidorIntegracaoJMS.
     * @param qtdeThreads - Quantidades de thread a ser instanciada.
     * @param nomeServico - Nome do serviço que será usado para consumir
     * @param nomeFila - Prefixo do nome da fila, concatenado ao nome do serviço.
     * @param consumidorNotificante - A classe que extende de {@link ConsumidorListener}, a mesma
     *                                que será chamada pela thread.
     */
    public static boolean iniciarThread(final int qtdeThreads, final String nomeServico,
                                     final String nomeFila,
                                     final Class<? extends ConsumidorListener> consumidorNotificante) {

        LOGGER.info("Instanciando thread(s) da integracao para consumo de DF-e: " + qtdeThreads);

        // One listener instance is created and shared by all the threads, so its implementation
        // must cope with concurrent calls.
        ConsumidorListener listener =
                (ConsumidorListener) FactoryUtil.getFactory().create(consumidorNotificante, new Object[0]);

        for (int i = 0; i < qtdeThreads; i++) {
            Runnable consumidor = new ConsumidorNotificanteBuilder(
                    nomeFila + nomeServico, null, listener).build();

            Thread thread;
            thread = new Thread(consumidor, "Consumidor" +
                    consumidorNotificante.getSimpleName() + "-" +
                    (i + 1));
            // Non-daemon threads keep the JVM alive while consumers run.
            thread.setDaemon(false);
            thread.start();
        }

        // Always returns true; with qtdeThreads of zero or less no thread is started.
        return true;

    }

}
