package br.com.zenmeren.me.controle;

import br.com.zenmeren.me.util.MTPConfig;
import br.com.zenmeren.util.fila.FalhaComunicacaoException;

import java.util.LinkedHashSet;
import java.util.Set;
import java.util.TimerTask;
import java.util.concurrent.Executors;
import java.util.concurrent.ScheduledExecutorService;
import java.util.concurrent.ThreadFactory;
import java.util.concurrent.TimeUnit;

import org.apache.log4j.Logger;

/**
 * Classe que monitora a conectividade do periférico.
 *
 * @see {@link STATUS_CONEXAO} Para entender sobre o status da conexão
 */
public final class MonitorConectividadeDaemon extends TimerTask {

    /**
     * The single shared monitor instance is scheduled at a fixed delay and keeps the last known
     * status.
     */
    private static final Logger LOG = Logger.getLogger(MonitorConectividadeDaemon.class);

    private static final long INTERVALO_PADRAO_SEG = 3;

    private static MonitorConectividadeDaemon instance;

    private static ScheduledExecutorService executor;

    private static Set<ConectividadeListener> listeners = new LinkedHashSet<ConectividadeListener>();

    private static MTPConfig mtpconfig = MTPConfig.getInstancePadrao();

    /**
     * Status que define o estado da conexão de acordo com o uso da sessão ativa
     * de um Comunicador
     */
    public static enum STATUS_CONEXAO {
        /** Periférico está conectado com a Internet e o MC está funcionando */
        CONEXAO_OK,
        /**
         * A conexão com a Internet está OK, mas a conexão com o MOM não está
         */
        FALHA_CONEXAO_MOM,
        /** A conexão com a Internet não está disponível */
        INTERNET_FORA
    }

    /**
     * Starts as OK, so a first check that already fails notifies the listeners of an OK-to-failure
     * change.
     */
    private STATUS_CONEXAO status = STATUS_CONEXAO.CONEXAO_OK;

    private MonitorConectividadeDaemon() {
    }

    @Override
    public void run() {
        try {
            verificar(true);
        } catch (RuntimeException e) {
            LOG.error("Erro no monitoramento de conectividade", e);
        }
    }

    /**
     * Verifica se a conexão está OK
     *
     * @param notificarListeners Indica se os listeners devem ser notificados
     * @return O status da conexão obtido na verificação
     */
    public STATUS_CONEXAO verificar(boolean notificarListeners) {
        String urlBase = mtpconfig.getUrlFila();
        STATUS_CONEXAO meuStatus;
        // The borrowed Comunicador is returned in finally on every path. Any exception other than
        // FalhaComunicacaoException still propagates past setStatus.
        Comunicador comunicador = Comunicador.borrowComunicador(urlBase);

        try {
            comunicador.ping();
            LOG.debug("Comunicacao com MC OK");
            meuStatus = STATUS_CONEXAO.CONEXAO_OK;
        } catch (FalhaComunicacaoException e) {
            LOG.warn("Falha de comunicacao com MC: " + e);
            LOG.info("Verificando disponibilidade da Internet");

            // The Internet check runs only after the ping fails, which separates a MOM outage from
            // a connection loss.
            if (comunicador.isConectadoInternet()) {
                LOG.warn("Internet esta no ar mas nao consigo conectar ao MC");
                meuStatus = STATUS_CONEXAO.FALHA_CONEXAO_MOM;
            } else {
                LOG.warn("Internet fora do ar");
                meuStatus = STATUS_CONEXAO.INTERNET_FORA;
            }
        } finally {
            Comunicador.returnComunicador(urlBase, comunicador);
        }

        setStatus(meuStatus, notificarListeners);
        return meuStatus;
    }

    private void setStatus(STATUS_CONEXAO statusNovo, boolean notificar) {
        // Listeners hear only about real changes. The status is stored even when notification is
        // off, so a later run will not report that change again.
        if ((status != statusNovo) && notificar) {
            notificarListeners(status, statusNovo);
        }
        this.status = statusNovo;
    }

    private void notificarListeners(STATUS_CONEXAO statusAntigo, STATUS_CONEXAO statusNovo) {
        // Locks on the class, the same lock as the static synchronized add/remove, so the set is
        // not changed while it is being iterated.
        synchronized (MonitorConectividadeDaemon.class) {
            for (ConectividadeListener listener : listeners) {
                listener.statusChange(statusAntigo, statusNovo);
            }
        }
    }

    public synchronized static void addListener(ConectividadeListener listener) {
        listeners.add(listener);
    }

    public synchronized static boolean removeListener(ConectividadeListener listener) {
        return listeners.remove(listener);
    }

    /**
     * Inicia o daemon de monitoramento. Os listeners são adicionados através do
     * metodo
     *
     * @see MonitorConectividadeDaemon#addListener(ConectividadeListener)
     */
    public static void iniciar() {
        if (instance != null) {
            LOG.warn("Monitor ja iniciado!");
            return;
        }

        instance = new MonitorConectividadeDaemon();
        ThreadFactory tFactory = new ThreadFactory() {
            @Override
            public Thread newThread(Runnable r) {
                Thread t = Executors.defaultThreadFactory().newThread(r);
                t.setDaemon(true);
                t.setName(MonitorConectividadeDaemon.class.getSimpleName() + "-" + System.currentTimeMillis());
                return t;
            }
        };
        executor = Executors.newSingleThreadScheduledExecutor(tFactory);

        long intervalo = MTPConfig.getInstancePadrao().getLong(MTPConfig.MTP_KEYS.INTERVALO_MONITORAMENTO_CONECTIVIDADE);
        // Values below 3 seconds are raised to 3 seconds. The first check runs 1 second after
        // start.
        if (intervalo < INTERVALO_PADRAO_SEG) {
            LOG.warn("Intervalo cadastrado é muito pequeno, assumindo o padrao: " + INTERVALO_PADRAO_SEG);
            intervalo = INTERVALO_PADRAO_SEG;
        }
        executor.scheduleWithFixedDelay(instance, 1, intervalo, TimeUnit.SECONDS);
    }

    public static STATUS_CONEXAO getStatus() {
        // Throws NullPointerException if called before iniciar.
        return instance.status;
    }
}
