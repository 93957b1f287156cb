/*
 * Periodically restarts the Sync service by running its service wrapper with a restart argument
 * through cmd.exe. iniciar creates the single instance and a one-thread daemon scheduler. The
 * scheduler first runs the task after one hour, then again each configured number of hours after
 * the previous run ends. Each run finds the Sync module folder, runs the command from its bin
 * subfolder, waits for the process and logs its standard output.
 */
package br.com.zenmeren.me.controle;

import br.com.zenmeren.me.util.MTPConfig;
import br.com.zenmeren.portfolio.ModulosDeInstalacao;
import br.com.zenmeren.util.Utilitaria;

import java.io.BufferedReader;
import java.io.File;
import java.io.IOException;
import java.io.InputStreamReader;
import java.io.UnsupportedEncodingException;
import java.net.URLDecoder;
import java.nio.charset.StandardCharsets;
import java.util.TimerTask;
import java.util.concurrent.Executors;
import java.util.concurrent.ScheduledExecutorService;
import java.util.concurrent.ThreadFactory;
import java.util.concurrent.TimeUnit;

import org.apache.commons.lang3.StringUtils;
import org.apache.log4j.Logger;

/**
 * Classe que reinicia o OOBJ Sync.
 *
 */
public final class ReiniciarSyncDaemon extends TimerTask {

    private static final Logger LOG = Logger.getLogger(ReiniciarSyncDaemon.class);

    private static ReiniciarSyncDaemon instance;
    private static ScheduledExecutorService executor;

    private ReiniciarSyncDaemon() {
    }

    @Override
    public void run() {
        reinicializarSync();
    }

    /**
     * Inicia o daemon para reiniciar o Sync Oobj.
     */
    public static void iniciar() {
        // A second call only logs and returns, so the task is scheduled at most once through this
        // method.
        if (instance != null) {
            LOG.warn("Task de reinicialização Sync já iniciado!");
            return;
        }

        instance = new ReiniciarSyncDaemon();
        // Daemon threads keep this scheduler from holding the JVM open at exit; the millisecond
        // suffix tells thread names apart.
        ThreadFactory tFactory = r -> {
            Thread t = Executors.defaultThreadFactory().newThread(r);
            t.setDaemon(true);
            t.setName(ReiniciarSyncDaemon.class.getSimpleName() + "-" + System.currentTimeMillis());
            return t;
        };

        executor = Executors.newSingleThreadScheduledExecutor(tFactory);

        long intervalo = MTPConfig.getInstancePadrao().getLong(MTPConfig.MTP_KEYS.INTERVALO_REINICIALIZACAO_OOBJ_SYNC);
        executor.scheduleWithFixedDelay(instance, 1, intervalo, TimeUnit.HOURS);
    }

    private void reinicializarSync() {
        try {
            LOG.info("Reinicializando Oobj Sync...");
            // The trailing redirect is read by cmd.exe, giving the wrapper an empty standard input
            // so any prompt it makes reads end of input.
            String[] command = {"cmd.exe", "/c", ModulosDeInstalacao.SYNC.getNomeServicoWrapper(), "restart", "<", "NUL"};
            String commandPath = getPathModuloSync() + File.separator + "bin" + File.separator;
            Process process = processarComando(command, commandPath);
            processarRespostaComando(process);
        } catch (IOException e) {
            LOG.error("Falha ao processar comando. ", e);
        }
    }

    private void processarRespostaComando(Process process) throws IOException {
        // Output is read only after waitFor has returned; lines are joined with newlines and
        // logged as one message, and standard error is not read.
        try (InputStreamReader reader = new InputStreamReader(process.getInputStream(), StandardCharsets.UTF_8); BufferedReader buffer = new BufferedReader(reader);) {
            StringBuilder sb = new StringBuilder();
            String line = buffer.readLine();

            while (line != null) {
                sb.append(line).append("\n");
                line = buffer.readLine();
            }

            LOG.info("Resultado da execucao do comando: \n" + sb.toString());
        }
    }

    private Process processarComando(String[] command, String commandPath) throws IOException {
        Process process = new ProcessBuilder().command(command).directory(new File(commandPath)).start();
        try {
            LOG.debug("Processo iniciado. Esperando ate que termine...");
            // Blocks the scheduler thread until the command ends; on interruption the flag is
            // restored and the process is still returned so its output can be read.
            process.waitFor();
        } catch (InterruptedException e) {
            LOG.error("Processo interropido: ", e);
            Thread.currentThread().interrupt();
        }

        return process;
    }

    private String getPathModuloSync() {
        String pathModulo = ModulosDeInstalacao.SYNC.getValorDaVariavelDeAmbiente();

        // Without a value from the environment variable, the path is taken three parent levels
        // above the running code location plus the wrapper name, e.g. code at /opt/a/b/c/lib.jar
        // gives /opt/a/ followed by the wrapper name.
        if (StringUtils.isBlank(pathModulo)) {
            pathModulo = getDiretorioOobjPeriferico().getParentFile().getParentFile().getParentFile()
                    + File.separator
                    + ModulosDeInstalacao.SYNC.getNomeServicoWrapper();
        }
        return pathModulo;
    }

    private File getDiretorioOobjPeriferico() {
        String absolutePath = ReiniciarSyncDaemon.class.getProtectionDomain().getCodeSource().getLocation().toExternalForm();
        // Keeps the part after "file:/". On Linux the leading slash that this split removes is
        // added back. URL escapes such as %20 are decoded back to their characters.
        absolutePath = absolutePath.split("file:/")[1];
        try {
            // Plus signs are escaped first because URLDecoder turns a bare + into a space; e.g.
            // a+b%20c decodes to a+b c instead of a b c.
            absolutePath = URLDecoder.decode(absolutePath.replace("+", "%2B"), StandardCharsets.UTF_8.name());
        } catch (UnsupportedEncodingException e) {
            throw new IllegalStateException(e);
        }

        if (Utilitaria.isLinux()) {
            absolutePath = "/" + absolutePath;
        }
        LOG.info("Path onde o Oobj Periferico esta rodando: " + absolutePath);

        return new File(absolutePath);
    }
}
