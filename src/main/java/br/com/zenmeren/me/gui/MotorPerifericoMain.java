/*
 * Starts the peripheral process and wires its modules from configuration. main checks the
 * arguments, installs the dependency factory, finds or chooses the configuration folder and opens
 * the local database. It then starts the GUI and the service singleton, each as the options allow.
 * The constructor waits for branch data and builds the notification queue and the transferidor,
 * then runs the configurar and iniciar steps, each of which checks its own flags. As a listener it
 * turns processing and connectivity events into XML notifications for the GUI. State shared across
 * these calls lives in static fields: hasGui, hasService, filiais and instance. finalizar stops
 * the queues on shutdown.
 */
package br.com.zenmeren.me.gui;

import static br.com.zenmeren.nfe.MEConfig.ME_KEYS.CODIGO_ATIVACAO_SAT;
import static br.com.zenmeren.nfe.MEConfig.ME_KEYS.DLL_INTEGRACAO_SAT;
import static br.com.zenmeren.nfe.MEConfig.ME_KEYS.HABILITAR_INTEGRACAO_SAT;
import static br.com.zenmeren.nfe.MEConfig.ME_KEYS.RECEBE_CONSOME_EM_BATCH;

import br.com.zenmeren.afp.Factory;
import br.com.zenmeren.afp.FactoryUtil;
import br.com.zenmeren.dfeholder.enums.LAYOUT_INTEGRACAO;
import br.com.zenmeren.dfeholder.enums.MODELO_ME;
import br.com.zenmeren.dll.DLL;
import br.com.zenmeren.dll.DLLUtil;
import br.com.zenmeren.enfileirador.EnfileiradorArquivosReconhecidos;
import br.com.zenmeren.http.integrador.HttpConfig;
import br.com.zenmeren.http.integrador.IntegradorHttpMain;
import br.com.zenmeren.http.integrador.enums.TipoIntegracaoHttp;
import br.com.zenmeren.http.integrador.enums.VersaoIntegracaoHttp;
import br.com.zenmeren.http.integrador.v2.HttpConfigV2;
import br.com.zenmeren.localdatabase.SQLiteServer;
import br.com.zenmeren.me.controle.ConectividadeListener;
import br.com.zenmeren.me.controle.ControleMotorPeriferico;
import br.com.zenmeren.me.controle.EnfileiraMensagemEventoRecorrente;
import br.com.zenmeren.me.controle.EnfileiraMensagemRejeitada;
import br.com.zenmeren.me.controle.MonitorConectividadeDaemon;
import br.com.zenmeren.me.controle.MonitorConectividadeDaemon.STATUS_CONEXAO;
import br.com.zenmeren.me.controle.PerifericoSingleInstance;
import br.com.zenmeren.me.controle.ProcessamentoListener;
import br.com.zenmeren.me.controle.ReiniciarSyncDaemon;
import br.com.zenmeren.me.entidade.ENotificacao;
import br.com.zenmeren.me.impressao.ImpressaoMainBureau;
import br.com.zenmeren.me.internalizacao.DelegaControleProcessadorCallback;
import br.com.zenmeren.me.internalizacao.InternalizadorMainBureau;
import br.com.zenmeren.me.motorcalculo.ConsumidorMotorCalculo;
import br.com.zenmeren.me.negocio.GeradorQRCodeCTeMDFe;
import br.com.zenmeren.me.negocio.LegacyKeyStoreDataFactory;
import br.com.zenmeren.me.processamento.sat.ConsumidorCFeSatRecepcao;
import br.com.zenmeren.me.processamento.sat.ControleNumeroSessoes;
import br.com.zenmeren.me.recebimento.RecebimentoMainBureau;
import br.com.zenmeren.me.recepcao.Conversor;
import br.com.zenmeren.me.recepcao.EnfileiraRespostaEventoRecorrenteValidacaoExceptionHandler;
import br.com.zenmeren.me.recepcao.EnfileiraRespostaValidacaoExceptionHandler;
import br.com.zenmeren.me.recepcao.EnfileiraRespostaValidacaoExceptionHandlerBureau;
import br.com.zenmeren.me.recepcao.EntregadorRespostaVendaDuplicadaHandler;
import br.com.zenmeren.me.recepcao.oobj.ConversorEnvioEmailXmlOobj;
import br.com.zenmeren.me.recepcao.txt.ConversorImpressaoGenericaTxt;
import br.com.zenmeren.me.recepcao.txt.ConversorReimpressaoEmLoteTxt;
import br.com.zenmeren.me.recepcao.txt.ConversorReimpressaoTxt;
import br.com.zenmeren.me.retorno.RetornoMainBureau;
import br.com.zenmeren.me.util.InicializacaoFila;
import br.com.zenmeren.me.util.MTPConfig;
import br.com.zenmeren.me.util.MTPConfig.MTP_KEYS;
import br.com.zenmeren.me.util.PastaEntregadorArquivo;
import br.com.zenmeren.me.util.PerifericoConfigFactory;
import br.com.zenmeren.me.util.PerifericoFactory;
import br.com.zenmeren.me.util.PreferencesUtil;
import br.com.zenmeren.me.util.PreferenciasLocalizadorCertCliente;
import br.com.zenmeren.me.util.XsdSchemaEagerLoader;
import br.com.zenmeren.mensagem.Mensagem;
import br.com.zenmeren.mensagem.MensagemFactory;
import br.com.zenmeren.nfe.ConfigFactoryDelegate;
import br.com.zenmeren.nfe.MEConfig.ME_KEYS;
import br.com.zenmeren.socket.integrador.IntegradorSocketMain;
import br.com.zenmeren.util.Tempo;
import br.com.zenmeren.util.UCpfCnpj;
import br.com.zenmeren.util.Utilitaria;
import br.com.zenmeren.util.fila.Enfileirador;
import br.com.zenmeren.util.fila.EnfileiradorInsistente;
import br.com.zenmeren.util.fila.EnfileiramentoException;
import br.com.zenmeren.util.fila.TransferidorFila;
import br.com.zenmeren.xml.sign.IKeyStoreDataFactory;
import br.com.zenmeren.xml.sign.IKeyStoreRecover;
import br.com.zenmeren.xml.sign.IPrivateKeyRecover;
import br.com.zenmeren.xml.sign.internal.KeyStoreRecoverImpl;
import br.com.zenmeren.xml.sign.internal.PrivateKeyRecoverImpl;

import com.thoughtworks.xstream.XStream;

import gov.sefaz.util.pdes.PARAMETROS;

import java.io.File;
import java.io.FileFilter;
import java.io.IOException;
import java.lang.reflect.InvocationTargetException;
import java.lang.reflect.Method;
import java.net.MalformedURLException;
import java.net.URL;
import java.net.URLClassLoader;
import java.util.ArrayList;
import java.util.HashMap;
import java.util.HashSet;
import java.util.List;
import java.util.Map;
import java.util.Set;
import java.util.TimeZone;
import java.util.prefs.Preferences;

import javax.jms.ObjectMessage;
import javax.jms.TextMessage;

import oobj.nfe.util.LocalizadorCertCliente;

import org.apache.commons.lang3.StringUtils;
import org.apache.log4j.Logger;
import org.dom4j.Element;

/**
 * Classe que subis os módulos de integração
 *
 */
public class MotorPerifericoMain implements ProcessamentoListener, PerifericoSingleInstance.PerifericoSingleInstanceNotifier, ConectividadeListener {

    private static final Logger LOG = Logger.getLogger(MotorPerifericoMain.class);

    /**
     * Set in main when the GUI starts. enfileirarNotificacao drops notifications while this is
     * false, and the value is passed to the contingency listener built in configurarIntegracao.
     */
    private static boolean hasGui = false;
    /**
     * Set in main only after getInstance has returned, so finalizar does nothing when the service
     * never came up.
     */
    private static boolean hasService = false;

    /**
     * Branch list from MTPConfig.getFiliais. The constructor loops until it is non-null. Index 0
     * is the default branch for the internalizer, the import folder and the receipt folder.
     */
    private static UCpfCnpj[] filiais;
    /**
     * Receives notifications serialized to XML for the GUI; finalizar closes it.
     */
    private final Enfileirador filaNotificacoes;
    /**
     * Forwards the local filas registered through addFila by the configurar methods. It is built
     * and tuned in the constructor before any of them runs, and finalizar stops it.
     */
    private TransferidorFila transferidor;
    /**
     * Assigned only in configurarIntegracao; it stays null when the instance does no integration,
     * and then the constructor registers no extra connectivity listener.
     */
    private AcionamentoAutomaticoContingencia acionamentoAutomaticoContingenciaListener;

    /**
     * Built lazily by getInstance and reused by finalizar.
     */
    private static MotorPerifericoMain instance;
    private MTPConfig config;

    private static final long VINTE_SEGUNDOS = 20L * 1000L;
    private static final long DEZ_SEGUNDOS = 10L * 1000L;
    /**
     * QTD_TENTATIVAS goes to transferidor.setRetries and QTD_TENTATIVAS_ENFILEIRAMENTO to the
     * notification queue; STATUS_EXIT is the exit code main uses when the service path fails.
     */
    private static final int QTD_TENTATIVAS = 10;
    private static final int QTD_TENTATIVAS_ENFILEIRAMENTO = 3;
    private static final int STATUS_EXIT = 2;

    private static final String USER_TIMEZONE = "user.timezone";
    private static final String PASTA_PERIFERICO_WINDOWS = "Oobj/oobj-nfe-mtp";
    private static final String PASTA_PERIFERICO_LINUX = "/opt/oobj/aplicativos/oobj/motor-periferico-std";
    /**
     * External form of the code-source URL, taken when the class loads, e.g.
     * file:/opt/app/lib/app.jar; procurarPastaDeConfiguracaoRelativa cuts it at "file:/".
     */
    private static final String DIRETORIO_DE_EXECUCAO = MotorPerifericoMain.class.getProtectionDomain().getCodeSource().getLocation().toExternalForm();

    /**
     * Construtor para o singleton MotorPerifericoMain
     *
     * @throws EnfileiramentoException
     */
    private MotorPerifericoMain() throws IOException, EnfileiramentoException {

        //tempo para calcular o tempo de execução do periferico
        long inicio = System.currentTimeMillis();

        // Checked before any configuration, queue or file is touched, so a second launch stops
        // here with nothing started.
        if (PerifericoSingleInstance.existeOutraInstancia()) {
            throw new RuntimeException("Existe outra instancia em execucao. Finalizando");
        }

        File pastaRaiz = MTPConfig.getPastaRaiz();
        if (pastaRaiz == null) {
            throw new IllegalStateException("O sistema nao esta corretamente instalado.");
        }

        LOG.info("Pasta raiz: " + pastaRaiz.getAbsolutePath());

        // The default configuration kept in this field drives every configurar and iniciar method
        // called below.
        config = MTPConfig.getInstancePadrao();
        configuraIdentificadorInstancia();

        ConfigFactoryDelegate.setDelegate(new PerifericoConfigFactory());

        boolean deveDormir = false;
        // The first pass reads at once and later passes sleep twenty seconds first. Example: if
        // branch data becomes readable at 50 s, the reads at 0, 20 and 40 s return null and the
        // read at 60 s succeeds.
        do {
            if (deveDormir) {
                LOG.warn("Nenhuma filial esta configurada. Crie um arquivo 'preferencias-<cnpj>.properties'.");
                LOG.debug("Dormindo " + (VINTE_SEGUNDOS / 1000) + " segundos ate a nova tentativa de obtencao da filial.");
                Tempo.esperar(VINTE_SEGUNDOS);
            }
            LOG.info("Obtendo a filial do properties...");
            filiais = MTPConfig.getFiliais();
            deveDormir = true;

        } while (filiais == null);

        // Queue infrastructure is made ready before the notification queue and the transferidor
        // are built from it.
        InicializacaoFila.garantirInicializacaoFila();

        filaNotificacoes = new EnfileiradorInsistente(
                "oobj_nfe_notificacao",
                QTD_TENTATIVAS_ENFILEIRAMENTO);
        // Timeouts, empty-queue delays and retry count are set here before the configurar methods
        // add filas to this transferidor.
        transferidor = new TransferidorFila("motorcentral", null);
        transferidor.setTimeout(config.getLong(MTP_KEYS.HTTP_TIMEOUT_MS));
        transferidor.setDelayIfEmpty(config.getLong(MTP_KEYS.FILA_HTTP_DELAY_IF_EMPTY));
        transferidor.setTimeoutIdle(config.getLong(MTP_KEYS.FILA_HTTP_TIMEOUT_IDLE));
        transferidor.setDelayIfEmptyIdle(config.getLong(MTP_KEYS.FILA_HTTP_DELAY_IF_EMPTY_IDLE));
        transferidor.setRetries(QTD_TENTATIVAS);

        // Selector built from every loaded branch with the peripheral id required. Integration,
        // printing and the calculation engine share it, while recebimento builds its own with
        // montarMessageSelector.
        String selectorIdPeriferico = MTPConfig.montarMessageSelectorComIdPerifericoObrigatorio(filiais, true);
        String filaImpressao = "oobj_nfe_impressao_MTP";
        String filaRecebimento = "oobj_nfe_recebeme_MTP";
        String filaImpressaoGenerica = "oobj_impressao_generica_MTP";
        String filaImpressaoCancelamento = "oobj_nfe_impressao_cancelamento_MTP";
        String filaMotorCalculo = "oobj_motor_calculo_outbound_MTP";

        // configurarIntegracao must run before the listener check below because it is the only
        // place that assigns acionamentoAutomaticoContingenciaListener.
        configurarIntegracao(selectorIdPeriferico);
        configurarImpressao(selectorIdPeriferico, filaImpressao, filaImpressaoGenerica, filaImpressaoCancelamento);
        configurarRecebimento(filaRecebimento);
        configurarMotorCalculo(filaMotorCalculo, selectorIdPeriferico);

        // Registers this object as the notifier whose outraInstanciaIniciada reports a second
        // launch.
        PerifericoSingleInstance.registrarInstancia(this);

        // Both listeners are added before iniciar is called on the connectivity monitor.
        MonitorConectividadeDaemon.addListener(this);
        // acionamentoAutomaticoContingenciaListener is only assigned in configurarIntegracao.
        if (acionamentoAutomaticoContingenciaListener != null) {
            MonitorConectividadeDaemon.addListener(acionamentoAutomaticoContingenciaListener);
        }
        MonitorConectividadeDaemon.iniciar();

        ReiniciarSyncDaemon.iniciar();

        // Import and NF-e receipt both take the first branch's unmasked CNPJ as default emitter.
        if (config.getBoolean(MTPConfig.MTP_KEYS.IMPORTACAO_FAZER_IMPORTACAO)) {
            iniciarImportacao(filiais[0].getNoMask());
        }

        if (config.getBoolean((MTPConfig.MTP_KEYS.PROCESSAR_DOCUMENTOS_PELO_RECEBE_NFE))) {
            iniciarRecebeNFe(filiais[0].getNoMask());
        }

        // The integrators, SAT and printer-DLL cleanup come last. iniciarIntegracaoSAT can throw
        // for missing SAT settings, which makes getInstance fail after everything above has
        // started.
        iniciarIntegradorHttp();
        iniciarIntegradorSocket();
        iniciarIntegracaoSAT();
        iniciarImpressoraPersonalizada();

        //Calcular tempo final
        long fim = System.currentTimeMillis();
        LOG.info("Periferico inicializado com sucesso em " + (fim - inicio) + " ms");
    }

    /**
     * Adiciona o file ao classpath da aplicação
     *
     * @param arquivo a ser adicionado
     */
    private static void adicionarArquivoAoClassPath(File arquivo) {

        if (arquivo == null) {
            // nao há nada para adicionar
            return;
        }

        try {
            URL url = arquivo.toURI().toURL();
            LOG.trace("Tentando inserir o arquivo " + url.toExternalForm() + " no CLASSPATH");

            // From Java 9 on the system class loader is not a URLClassLoader: the folder then goes into
            // the context class loader, which the threads started afterwards inherit. addURL is
            // protected, which is why it is reached through reflection with setAccessible.
            if (!(ClassLoader.getSystemClassLoader() instanceof URLClassLoader)) {
                Thread.currentThread().setContextClassLoader(new URLClassLoader(new URL[]{url}, ClassLoader.getSystemClassLoader()));
                return;
            }
            URLClassLoader urlClassLoader = (URLClassLoader) ClassLoader.getSystemClassLoader();
            Method method = URLClassLoader.class.getDeclaredMethod("addURL", new Class[]{URL.class});
            method.setAccessible(true);
            method.invoke(urlClassLoader, url);
            LOG.trace("Arquivo inserido com sucesso no CLASSPATH");
        } catch (MalformedURLException mue) {
            // Errors are only logged, so startup continues without the folder on the class path.
            LOG.error("Erro ao tentar inserir arquivo no CLASSPATH", mue);
        } catch (NoSuchMethodException | SecurityException | IllegalAccessException | IllegalArgumentException | InvocationTargetException ex) {
            LOG.error("Erro ao tentar inserir arquivo no CLASSPATH", ex);
        }
    }

    /**
     * @return o diretório de configuração do sistema
     */
    private static File getPastaDeConfiguracao() {
        // Tries four candidates in order: a Config folder five levels above the code source, the
        // data dir, the OS default and the install dir. The first one that exists is returned; if
        // none exists, the OS default is chosen for creation.
        PreferencesUtil prefsUtil = new PreferencesUtil();

        //1. relativo a instalacao do periferico
        LOG.info("Procurando a pasta de configuração no caminho relativo.");
        File pastaConfig = procurarPastaDeConfiguracaoRelativa();

        if(pastaConfig != null && pastaConfig.exists()){
            return pastaConfig;
        }

        //2. Diretorio de dados (variaveis de ambiente e/ou registro)
        LOG.info("Procurando a pasta de configuração nas variáveis de ambiente e/ou registro do Windows.");
        pastaConfig = prefsUtil.getDataDir();

        if (pastaConfig != null && pastaConfig.exists()) {
            return pastaConfig;
        }

        //3. Caminho padrao
        LOG.info("Procurando a pasta de configuração no caminho padrão.");
        // Passes the step-2 value, which comes back unchanged when the OS is neither Windows nor
        // Linux.
        pastaConfig = getDiretorioPadrao(pastaConfig);

        if (pastaConfig != null && pastaConfig.exists()) {
            return pastaConfig;
        }

        //4. Diretorio de instalacao do periferico
        LOG.info("Procurando a pasta de configuração na variável de ambiente do diretório de instalação do periférico em si.");
        pastaConfig = prefsUtil.getInstallDir();

        if (pastaConfig != null && pastaConfig.exists()) {
            return pastaConfig;
        }

        //5. Usa como padrao
        LOG.info("Não encontrei a pasta que guarnece as configurações do sistema.");
        // Same call as step 3, so on Windows or Linux the default folder is returned even though
        // it does not exist; on other systems this keeps the install-dir value from step 4.
        pastaConfig = getDiretorioPadrao(pastaConfig);


        LOG.info("A pasta de configuração do sistema será criada em: [" + pastaConfig.getAbsolutePath() + "]");
        return pastaConfig;
    }

    /**
     * Retorna o diretorio padrao do sistema
     * <p>
     * Se windows ficará na pasta raiz do disco, se linux será
     * /opt/oobj/aplicativos/oobj/motor-periferico-std
     *
     * @param pastaConfig valor retornado se o sistema operacional nao for reconhecido
     */
    private static File getDiretorioPadrao(File pastaConfig) {
        // On Windows the folder PASTA_PERIFERICO_WINDOWS is placed under the first disk root that
        // is a directory.
        if (Utilitaria.isWindows()) {
            pastaConfig = new File(getRaizDisco() + File.separator + PASTA_PERIFERICO_WINDOWS);
        } else if (Utilitaria.isLinux()) {
            pastaConfig = new File(PASTA_PERIFERICO_LINUX);
        }

        return pastaConfig;

    }

    /**
     * @return a pasta Config relativa ao local de execucao do periferico
     */
    private static File procurarPastaDeConfiguracaoRelativa() {
        // Keeps what follows "file:/" and prefixes "/", e.g. file:/opt/app/lib/app.jar becomes
        // /opt/app/lib/app.jar and file:/C:/app/app.jar becomes /C:/app/app.jar.
        File path = new File("/" + DIRETORIO_DE_EXECUCAO.split("file:/")[1]);
        LOG.info("O periférico está instalado em [" + path.getAbsolutePath() + "]");

        // Five getParentFile() steps go up from the code source. For a location of
        // /a/b/c/d/e/app.jar the result is /a/Config. A shallower path reaches a null parent and
        // null is returned.
        File raiz = path;
        for (int i = 0; i < 5 && raiz != null; i++) {
            raiz = raiz.getParentFile();
        }
        if (raiz == null) {
            return null;
        }
        return new File(raiz + File.separator + "Config");
    }

    /**
     * The property and the default TimeZone are logged separately because they can differ: the
     * fallback branch of timezoneConfiguration changes only the property.
     */
    private static void displayTimezone() {

        LOG.info("Timezone: " + System.getProperty(USER_TIMEZONE));
        LOG.info("Display: " + TimeZone.getDefault().getDisplayName());
    }

    /**
     * Sets user.timezone from TIMEZONE when that value is non-blank, and otherwise from
     * America/Sao_Paulo. When TIMEZONE is set, the default TimeZone is changed as well.
     */
    private static void timezoneConfiguration() {

        MTPConfig config = MTPConfig.getInstancePadrao();

        String timezoneConfigurado = config.getString(MTP_KEYS.TIMEZONE);
        LOG.info("Timezone configurado: " + timezoneConfigurado);

        String timezone = System.getProperty(USER_TIMEZONE);

        // An absent or blank TIMEZONE falls to the else branch.
        if (StringUtils.isNotBlank(timezoneConfigurado)) {
            LOG.info(String.format("Propriedade '%s' atual '%s' sera alterada para '%s' que " +
                            "esta configurado em preferencias-padrao.properties",
                    USER_TIMEZONE, timezone, timezoneConfigurado));

            System.setProperty(USER_TIMEZONE, timezoneConfigurado);
            // TimeZone.getDefault reads user.timezone only while no default is set, so the
            // property alone would not change a default already in place; setDefault changes it
            // directly.
            TimeZone.setDefault(TimeZone.getTimeZone(timezoneConfigurado));
            LOG.info("Timezone alterado para: " + System.getProperty(USER_TIMEZONE));
        } else {
            LOG.info("Timezone nao informado. Utilizarei como padrao America/Sao_Paulo. Se necessario" +
                    " alterar informe no arquivo preferencias-padrao.properties " +
                    "a propriedade 'TIMEZONE'");
            // Only the property is set on this path; the default TimeZone keeps whatever value it
            // already had.
            System.setProperty(USER_TIMEZONE, "America/Sao_Paulo");
        }
    }

    /**
     * Returns the first entry of File.listRoots that is a directory, or null when no entry
     * qualifies, such as an empty listing.
     */
    private static File getRaizDisco() {
        File[] roots = File.listRoots();
        for (File root : roots) {
            if (root.isDirectory()) {
                return root;
            }
        }
        return null;
    }

    public static void main(String[] args) {
        String opt = "";

        // Only one argument, "-guionly" or "-serviceonly", is accepted, and a blank first argument
        // counts as none. Example: {"-guionly"} sets opt, while {"-guionly", "x"} throws before
        // anything starts.
        if (args != null && args.length > 0 && StringUtils.isNotBlank(args[0])) {
            if (args.length > 1 || (!"-guionly".equals(args[0]) && !"-serviceonly".equals(args[0]))) {
                throw new IllegalArgumentException("Somente os argumentos '-guionly' e '-serviceonly' sao permitidos");
            }
            opt = args[0];
        }

        new ApagaFontTempFiles().apagarArquivosTemporarios();
        System.setSecurityManager(null);
        // A failure in factory or system setup is logged and followed by a ten-second wait, but
        // main still goes on to start the GUI and the service.
        try {
            inicializarFactoryDI();
            inicializarSistema();
        } catch (RuntimeException | IOException e) {
            LOG.error(e.getMessage(), e);
            Tempo.esperar(DEZ_SEGUNDOS);
        }

        try {
            // A GUI failure has its own catch, so the service still starts, with hasGui false and
            // notifications dropped.
            try {
                if (!"-serviceonly".equals(opt)) {
                    MotorPerifericoGui.getInstance();
                    hasGui = true;
                } else {
                    LOG.info("Interface grafica desabilitada pela opcao '-serviceonly'. Rodando apenas servico.");
                    hasGui = false;
                }

            } catch (Exception e) {
                LOG.error("Erro ao inicializar a interface grafica de configuracao. Rodando sem interface: " + e.getMessage(), e);
                hasGui = false;
            }

            // getInstance builds the whole service. An exception skips hasService and goes to the
            // outer catch, which waits ten seconds and exits with STATUS_EXIT.
            if (!"-guionly".equals(opt)) {
                getInstance();
                hasService = true;
            } else {
                LOG.info("Servico desabilitado pela opcao '-guionly'. Rodando apenas interface grafica.");
            }

            // Runs after the GUI and service have started, so those components saw the
            // America/Sao_Paulo property that printarTimezone set earlier.
            timezoneConfiguration();
            displayTimezone();

        } catch (Exception e) {
            LOG.error("Erro na inicializacao: " + e.getMessage(), e);
            LOG.debug("Finalizando em " + (DEZ_SEGUNDOS / 1000) + " segundos");
            Tempo.esperar(DEZ_SEGUNDOS);
            System.exit(STATUS_EXIT);
        }
    }

    /**
     * Método deve ser chamado antes de inicializarSistema pois são configurados
     * os objetos que são injetados
     */
    private static void inicializarFactoryDI() {
        // The factory must be installed before the objects are registered. privateKeyRecover wraps
        // keyStoreRecover, and the QR code generator receives keyStoreDataFactory and
        // privateKeyRecover, so the same instances are registered under each class key.
        FactoryUtil.setup(new PerifericoFactory());
        Factory factory = FactoryUtil.getFactory();

        LocalizadorCertCliente localizadorCertCliente = new PreferenciasLocalizadorCertCliente();
        IKeyStoreDataFactory keyStoreDataFactory = new LegacyKeyStoreDataFactory(localizadorCertCliente);
        IKeyStoreRecover keyStoreRecover = new KeyStoreRecoverImpl();
        IPrivateKeyRecover privateKeyRecover = new PrivateKeyRecoverImpl(keyStoreRecover);

        GeradorQRCodeCTeMDFe geradorQRCodeCTeMDFe = new GeradorQRCodeCTeMDFe(keyStoreDataFactory, privateKeyRecover);

        factory.set(LocalizadorCertCliente.class, localizadorCertCliente);
        factory.set(IKeyStoreDataFactory.class, keyStoreDataFactory);
        factory.set(IKeyStoreRecover.class, keyStoreRecover);
        factory.set(IPrivateKeyRecover.class, privateKeyRecover);
        factory.set(GeradorQRCodeCTeMDFe.class, geradorQRCodeCTeMDFe);
    }

    private static void inicializarSistema() throws IOException {
        // The property is set first, so everything in system setup sees America/Sao_Paulo until
        // timezoneConfiguration runs in main.
        printarTimezone();
        File pastaConfig = getPastaDeConfiguracao();
        // Existence is read before garantirConfigSistema receives the folder, so MTPConfig is told
        // whether it existed before this startup.
        boolean existaPastaDeConfiguracao = pastaConfig.exists();
        MTPConfig.setInstalacaoAnterior(existaPastaDeConfiguracao);
        // The folder goes on the class path before configuration and database are set up in it.
        adicionarArquivoAoClassPath(pastaConfig);
        MTPConfig.garantirConfigSistema(pastaConfig);
        inicializarDBLocal(pastaConfig);

        // Calling any static method forces MensagemFactory to be initialized during startup rather
        // than on first use.
        MensagemFactory.values();
    }

    private static void inicializarDBLocal(File pastaConfig) {
        LOG.info("Inicializando banco de dados local do periferico.");
        // The database lives under the configuration folder's path.
        SQLiteServer.inicializarDB(pastaConfig.getPath());
        LOG.info("Banco de dados local inicializado com sucesso.");
    }

    private static void printarTimezone() {
        LOG.info("Timezone do sistema: " + System.getProperty(USER_TIMEZONE));
        LOG.info("Configurando timezone para 'America/Sao_Paulo'");
        System.setProperty(USER_TIMEZONE, "America/Sao_Paulo");
    }

    /**
     * Synchronized, so concurrent first calls build one instance. If the constructor throws,
     * instance stays null and the next call tries again; checked exceptions are wrapped in
     * RuntimeException.
     */
    public synchronized static MotorPerifericoMain getInstance() {
        if (instance == null) {
            try {
                instance = new MotorPerifericoMain();

            } catch (IOException | EnfileiramentoException e) {
                throw new RuntimeException(e);
            }
        }
        return instance;
    }

    private void iniciarImpressoraPersonalizada() {
        String impressoraMarca = config.getString(MTP_KEYS.IMPRESSORA_NORMAL_MARCA);
        // In multiple mode each list entry names a key, e.g. entry "A1" reads
        // IMPRESSORA_NORMAL_MARCA_A1. Brands are collected in a set, so a brand shared by several
        // entries is cleaned once; entries without a value are only logged.
        boolean fazImpressoesMultiplas = config.getBoolean("IMPRESSAO_MULTIPLAS_POR_CNPJ_SERIE", false);

        if(fazImpressoesMultiplas){
            List<String> listaCnpjSerie = config.getList("IMPRESSAO_MULTIPLA_LISTA_CNPJ_SERIE");
            Set<String> marcas = new HashSet<>(listaCnpjSerie.size());
            for (String cnpjSerie : listaCnpjSerie) {
                String key = "IMPRESSORA_NORMAL_MARCA_" + cnpjSerie;
                String propriedadeMarca = config.getString(key);
                if (propriedadeMarca != null) {
                    marcas.add(propriedadeMarca);
                }
                else {
                    LOG.warn("Não foi identificado valor para a chave: " + key);
                }
            }
            for (String marca : marcas) {
                removerArquivosAntigosDLLImpressora(marca.toUpperCase());
            }
        }
        else if (StringUtils.isNotBlank(impressoraMarca)) {
            // Brands are upper-cased before the lookup in removerArquivosAntigosDLLImpressora.
            removerArquivosAntigosDLLImpressora(impressoraMarca.toUpperCase());
        } else {
            LOG.debug("Nao ha impressora personalizada configurada");
        }
    }

    private void removerArquivosAntigosDLLImpressora(String tipoDLL) {
        // DLL.valueOf throws IllegalArgumentException when the brand matches no constant, and
        // nothing in this call chain catches it.
        DLL dll = DLL.valueOf(tipoDLL);
        DLLUtil.deleteDLLTempFilesFromPreviousLoads(dll);
    }

    private void configurarIntegracao(String selector) throws IOException, EnfileiramentoException {
        // Without this flag none of the steps below run: no converters, internalizer, retorno
        // module or contingency listener.
        if (!config.getBoolean(MTP_KEYS.INSTANCIA_FAZ_INTEGRACAO)) {
            return;
        }

        // Aquece o SchemaFactory de XSD em background
        Thread schemaLoader = new Thread(new XsdSchemaEagerLoader());
        // As a daemon thread, the schema warm-up does not keep the JVM alive and runs alongside
        // the rest of startup.
        schemaLoader.setDaemon(true);
        schemaLoader.start();

        //Conversores integracao
        List<Conversor> conversores = new ArrayList<>();

        //Carrega os conversores de acordo com a configuracao dos modulos
        if (config.getBoolean(MTP_KEYS.MODULO_ATIVO_EMISSAO_NFE)) {
            // Each enabled model adds only the converters of those of its layouts that are
            // switched on themselves; see getConversoresDeAcordoComOModelo.
            adicionarConversores(conversores, getConversoresDeAcordoComOModelo(MODELO_ME.NFE));
        }
        if (config.getBoolean(MTP_KEYS.MODULO_ATIVO_EMISSAO_NFCE)) {
            adicionarConversores(conversores, getConversoresDeAcordoComOModelo(MODELO_ME.NFCE));
        }
        if (config.getBoolean(MTP_KEYS.MODULO_ATIVO_EMISSAO_CTE)) {
            adicionarConversores(conversores, getConversoresDeAcordoComOModelo(MODELO_ME.CTE));
        }
        if (config.getBoolean(MTP_KEYS.MODULO_ATIVO_EMISSAO_MDFE)) {
            adicionarConversores(conversores, getConversoresDeAcordoComOModelo(MODELO_ME.MDFE));
        }
        if (config.getBoolean(HABILITAR_INTEGRACAO_SAT)) {
            LOG.info("Emissao de CF-e SAT habilitada, adicionando conversores de CF-e SAT");
            // For SAT every converter of the model is taken, without checking individual layout
            // flags.
            List<String> conversoresSAT = LAYOUT_INTEGRACAO.getConversoresPorModelo(MODELO_ME.SAT_CFE);
            adicionarConversores(conversores, conversoresSAT);
        }
        if (config.getBoolean(MTP_KEYS.MODULO_ATIVO_EMISSAO_NFSE)) {
            adicionarConversores(conversores, getConversoresDeAcordoComOModelo(MODELO_ME.NFSE));
        }
        if (config.getBoolean(MTP_KEYS.INTEGRADOR_ATIVO)) {
            LOG.info("Integracao via DLL ativada, adicionando conversores");
            LAYOUT_INTEGRACAO layout = LAYOUT_INTEGRACAO.getLayoutPorNome("NFC-e TXT Micros");

            if (!config.getBoolean(layout)) {
                config.setProperty(layout, true);
            }

            if (layout != null) {
                adicionarConversores(conversores, layout.getListConversores());
            }
        }
        // These four converters are added in every integration instance, whichever modules are on,
        // each built with a null argument.
        conversores.add(new ConversorReimpressaoTxt(null));
        conversores.add(new ConversorReimpressaoEmLoteTxt(null));
        conversores.add(new ConversorEnvioEmailXmlOobj(null));
        conversores.add(ConversorImpressaoGenericaTxt.getInstance(null));

        // The same listener instance goes to the controller here, and the constructor later adds
        // it to the connectivity monitor.
        acionamentoAutomaticoContingenciaListener = new AcionamentoAutomaticoContingencia(hasGui, filaNotificacoes);
        ControleMotorPeriferico controle = ControleMotorPeriferico.getInstance(
                conversores,
                new EnfileiraRespostaValidacaoExceptionHandlerBureau(EnfileiraRespostaValidacaoExceptionHandler.METODO_IDENTIFICACAO.ATRIBUTO, null),
                acionamentoAutomaticoContingenciaListener,
                new EnfileiraRespostaEventoRecorrenteValidacaoExceptionHandler(EnfileiraRespostaValidacaoExceptionHandler.METODO_IDENTIFICACAO.ATRIBUTO, null),
                new EntregadorRespostaVendaDuplicadaHandler(
                        config.getString(MTP_KEYS.PASTA_SAIDA)));

        // The controller's queues start before the transferidor joins its idle manager as a
        // listener.
        controle.startFilas();
        controle.getIdleManager().addIdleListener(transferidor);


        // Parameters for the folder internalizer. ORGANIZAR_RETORNO falls back to
        // deveOrganizarPastaRetorno when it is not configured, while EXCLUIR_RETORNO_ANTIGOS
        // always takes that computed value.
        Map<PARAMETROS, Object> params = new HashMap<>();
        String codificacao = config.getString(MTP_KEYS.INTEGRACAO_CODIFICACAO);

        params.put(PARAMETROS.DIRETORIO_TRABALHO, MTPConfig.getPastaRaiz().getAbsolutePath());
        params.put(PARAMETROS.DIRETORIO_ENTRADA, config.getString(MTP_KEYS.PASTA_ENTRADA));
        params.put(PARAMETROS.DIRETORIO_SAIDA, config.getString(MTP_KEYS.PASTA_SAIDA));
        params.put(PARAMETROS.CODIFICACAO, codificacao);
        params.put(PARAMETROS.RECURSIVO, config.getBoolean(MTP_KEYS.PASTA_ENTRADA_LER_RECURSIVAMENTE));
        params.put(PARAMETROS.INTERVALO_MS, config.getLong(MTP_KEYS.PASTA_ENTRADA_INTERVALO_MS));
        params.put(PARAMETROS.ORGANIZAR_PROCESSADOS, config.getBoolean(MTP_KEYS.ORGANIZAR_PROCESSADOS, true));
        params.put(PARAMETROS.ORGANIZAR_RETORNOCOPIA, config.getBoolean(MTP_KEYS.ORGANIZAR_RETORNOCOPIA, true));
        params.put(PARAMETROS.ORGANIZAR_RETORNO, config.getBoolean(MTP_KEYS.ORGANIZAR_RETORNO, deveOrganizarPastaRetorno()));
        params.put(PARAMETROS.EXCLUIR_PROCESSADOS_ANTIGOS, config.getBoolean(MTP_KEYS.EXCLUIR_PROCESSADOS_ANTIGOS, true));
        params.put(PARAMETROS.EXCLUIR_RETORNOCOPIA_ANTIGOS, config.getBoolean(MTP_KEYS.EXCLUIR_RETORNOCOPIA_ANTIGOS, true));
        params.put(PARAMETROS.TEMPO_PARA_EXCLUIR_PROCESSADOS, config.getInt(MTP_KEYS.TEMPO_PARA_EXCLUIR_PROCESSADOS));
        params.put(PARAMETROS.TEMPO_PARA_EXCLUIR_RETORNOCOPIA, config.getInt(MTP_KEYS.TEMPO_PARA_EXCLUIR_RETORNOCOPIA));
        params.put(PARAMETROS.EXCLUIR_RETORNO_ANTIGOS, deveOrganizarPastaRetorno());

        PastaEntregadorArquivo.setCodificacaoForcar(codificacao);

        // Only the first branch goes to the processor callback; the other branches are covered
        // only through the queue selectors.
        DelegaControleProcessadorCallback processador = new DelegaControleProcessadorCallback(filiais[0], controle);
        InternalizadorMainBureau intern = new InternalizadorMainBureau();
        intern.iniciar(processador, params);

        // NF-S-e is not counted by temAlgumModuloDeEmissaoAtivo; temModuloEnginesAtivo checks it
        // instead. Example: with only NF-S-e on, only the engine response fila is added and
        // RetornoMainBureau still starts.
        if (!temAlgumModuloDeEmissaoAtivo() && !temModuloEnginesAtivo()) {
            LOG.info("Modulo de retorno nao iniciado pois o periferico nao tem nenhum modulo de emissao.");
        } else {
            LOG.info("Modulo de retorno iniciado.");

            boolean idleModeAtivo = MTPConfig.getInstancePadrao().getBoolean(ME_KEYS.IDLE_MODE_ATIVO);

            if (temAlgumModuloDeEmissaoAtivo()) {
                String filaRespostas = "oobj_nfe_respostas_MTP";
                transferidor.addFila("oobj_nfe_respostas", filaRespostas, selector, new Class[]{TextMessage.class}, idleModeAtivo);
            }

            if (temModuloEnginesAtivo()) {
                String filaEngineRespostas = "engine_resp_dfe_client_MTP";
                transferidor.addFila("engine_resp_dfe_client", filaEngineRespostas, selector, new Class[]{TextMessage.class}, idleModeAtivo);
            }

            RetornoMainBureau retornoMainBureau = new RetornoMainBureau();
            retornoMainBureau.iniciar();
        }

        // These two start whether or not the retorno module did.
        EnfileiraMensagemRejeitada.iniciar();
        EnfileiraMensagemEventoRecorrente.iniciar();
    }

    private boolean temAlgumModuloDeEmissaoAtivo() {
        // CF-e SAT counts as an emission module here, while NF-S-e is left to
        // temModuloEnginesAtivo.
        boolean cfe = config.getBoolean(HABILITAR_INTEGRACAO_SAT);
        boolean nfe = config.getBoolean(MTP_KEYS.MODULO_ATIVO_EMISSAO_NFE);
        boolean cte = config.getBoolean(MTP_KEYS.MODULO_ATIVO_EMISSAO_CTE);
        boolean nfce = config.getBoolean(MTP_KEYS.MODULO_ATIVO_EMISSAO_NFCE);
        boolean mdfe = config.getBoolean(MTP_KEYS.MODULO_ATIVO_EMISSAO_MDFE);

        return cfe || nfe || cte || nfce || mdfe;
    }

    private boolean temModuloEnginesAtivo() {
        return config.getBoolean(MTP_KEYS.MODULO_ATIVO_EMISSAO_NFSE);
    }

    private void configurarImpressao(String selector, String filaImpressao,
                                     String filaImpressaoGenerica, String filaImpressaoCancelamento) throws EnfileiramentoException {
        //CUIDADO! Esta instância, além de imprimir qualquer documento, também grava PDF!!!
        if (config.getBoolean(MTP_KEYS.INSTANCIA_FAZ_IMPRESSAO)
                || config.getBoolean(MTP_KEYS.INSTANCIA_GRAVA_PDF_AUTORIZADOS)) {

            // Either the printing flag or the PDF flag alone adds the outbound printing fila,
            // carrying ObjectMessage, and starts the printing bureau.
            boolean idleModeAtivo = MTPConfig.getInstancePadrao().getBoolean(ME_KEYS.IDLE_MODE_ATIVO);

            //outbound
            transferidor.addFila("oobj_nfe_impressao", filaImpressao, selector, new Class[]{ObjectMessage.class},
                    idleModeAtivo);

            ImpressaoMainBureau bureau = new ImpressaoMainBureau();
            bureau.iniciarPeriferico(filaImpressao, filaImpressaoGenerica, selector, filaImpressaoCancelamento);
        }
    }

    private void configurarRecebimento(String filaRecebimento) throws EnfileiramentoException {
        if (!config.getBoolean(MTP_KEYS.INSTANCIA_FAZ_RECEBIMENTO)) {
            return;
        }

        boolean idleModeAtivo = MTPConfig.getInstancePadrao().getBoolean(ME_KEYS.IDLE_MODE_ATIVO);
        boolean consomeEmBatch = MTPConfig.getInstancePadrao().getBoolean(RECEBE_CONSOME_EM_BATCH);
        // Receipt builds its selector with false and its own call rather than the required-id
        // selector, and consumes in batch when RECEBE_CONSOME_EM_BATCH is on.
        String seletorMensagem = MTPConfig.montarMessageSelector(filiais, false);

        Class<?>[] tipoConsumido = new Class[]{TextMessage.class};
        transferidor.addFila("oobj_nfe_recebeme", filaRecebimento, seletorMensagem, tipoConsumido,
                idleModeAtivo, consomeEmBatch);

        new RecebimentoMainBureau().iniciarRecebimento(filaRecebimento);
    }

    private void configurarMotorCalculo(String filaDestino, String seletorMensagem) throws EnfileiramentoException {
        // True only when the HTTP integrator is active and INTEGRADOR_HTTP_TIPO holds the name of
        // that one TipoIntegracaoHttp constant.
        boolean isIntegracao = config.getBoolean(MTP_KEYS.INTEGRADOR_HTTP_ATIVO) && TipoIntegracaoHttp.SOVOS.toString()
                .equals(config.getString(MTP_KEYS.INTEGRADOR_HTTP_TIPO));
        // Because && binds tighter than ||, this is true when NFC-e, the calculation-engine layout
        // and the JSON layout are all on, or when SAT is on by itself. Example: NFC-e off and SAT
        // on gives true.
        boolean isModulos = config.getBoolean(MTP_KEYS.MODULO_ATIVO_EMISSAO_NFCE)
                && config.getBoolean(LAYOUT_INTEGRACAO.LAYOUT_MOTOR_CALCULO)
                && config.getBoolean(LAYOUT_INTEGRACAO.LAYOUT_NFCE_JSON_SOVOS) || config.getBoolean(HABILITAR_INTEGRACAO_SAT);

        // Both conditions are required; otherwise no fila or consumer is set up.
        if (!isIntegracao || !isModulos) {
            return;
        }

        // consumir
        boolean idleModeAtivo = MTPConfig.getInstancePadrao().getBoolean(ME_KEYS.IDLE_MODE_ATIVO);
        Class<?>[] tipoConsumido = new Class[]{TextMessage.class};
        transferidor.addFila("oobj_motor_calculo_outbound", filaDestino, seletorMensagem, tipoConsumido, idleModeAtivo);

        String pastaEntrada = config.getString(MTP_KEYS.PASTA_ENTRADA);
        new ConsumidorMotorCalculo().iniciarMotorCalculo(filaDestino, pastaEntrada);
    }

    private void iniciarIntegracaoSAT() {
        if (config.getBoolean(HABILITAR_INTEGRACAO_SAT)) {
            boolean isEnviarVendaString = config.getBoolean(MTP_KEYS.FUNCAO_ENVIAR_VENDA_COM_CONTEUDO_STRING);
            String codigoAtivacao = config.getString(CODIGO_ATIVACAO_SAT);
            String dll = config.getString(DLL_INTEGRACAO_SAT);

            // These checks sit outside the try, so a missing activation code or DLL name escapes
            // the constructor and getInstance fails; IllegalStateException and IOException raised
            // inside the try are only logged.
            if (StringUtils.isBlank(codigoAtivacao)) {
                throw new IllegalStateException("Informe o CODIGO_ATIVACAO_SAT para habilitar a integracao SAT");
            }
            if (StringUtils.isBlank(dll)) {
                throw new IllegalStateException("Informe o DLL_INTEGRACAO_SAT para habilitar a integracao SAT");
            }
            DLL tipoDLL = DLL.valueOf(dll);
            try {
                // Temporary DLL files from earlier loads are deleted before new ones are created.
                DLLUtil.deleteDLLTempFilesFromPreviousLoads(tipoDLL);
                DLLUtil.createDLLTempFiles(tipoDLL);

                ControleNumeroSessoes contador = new ControleNumeroSessoes();
                // getPastaDeConfiguracao runs the full folder search again to give the consumer
                // its folder.
                new ConsumidorCFeSatRecepcao(
                        contador,
                        codigoAtivacao,
                        tipoDLL,
                        true,
                        getPastaDeConfiguracao(),
                        isEnviarVendaString).start();
            } catch (IllegalStateException e) {
                LOG.error("Integracao SAT NAO inicializada. Erro ao instanciar consumidores de CF-e", e);
            } catch (IOException e) {
                LOG.error("Integracao SAT NAO inicializada. Erro ao copiar DLL para pasta temporaria", e);
            }
        }
    }

    private void configuraIdentificadorInstancia() {
        MTPConfig.identificarInstancia();

        try {
            // The unique id lives in the system preferences node for MTPConfig's package and is
            // written only when absent, so it keeps its value across restarts. On any exception,
            // config.getIdentificacaoUnica is called instead.
            Preferences prefs = Preferences.systemNodeForPackage(MTPConfig.class);
            String idUnico = prefs.get(MTP_KEYS.INSTANCIA_IDENTIFICACAO_UNICA.name(), null);
            if (idUnico == null) {
                prefs.put(MTP_KEYS.INSTANCIA_IDENTIFICACAO_UNICA.name(), MTPConfig.criarIdentificacaoUnica());
            }
        } catch (Exception e) {
            LOG.warn("Erro ao obter/criar identificacao unica do periferico pelo registro: ", e);
            config.getIdentificacaoUnica();
        }
    }

    private void iniciarRecebeNFe(String cnpjEmitPadrao) {

        // Files from the configured entry folder that pass the filter go, with the property
        // reader, to EnfileiradorArquivosReconhecidos, which is given this enfileirador and a work
        // folder named recebenfe under the root folder.
        EnfileiradorInsistente enfileiradorRecebeNFe = new EnfileiradorInsistente("motorcentral", "oobj_processar_nfe_recebe");

        File pastaEntrada = new File(config.getString(MTP_KEYS.RECEBE_NFE_PASTA_ENTRADA));
        File pastaTrabalho = new File(MTPConfig.getPastaRaiz(), "recebenfe");
        FileFilter filter = new FileFilter() {

            @Override
            public boolean accept(File pathname) {
                // matches needs the whole name to fit, so NOTA.XML and a.Xml pass but nota.xml.bak
                // does not.
                return pathname.getName().matches(".*\\.[xX][mM][lL]");
            }
        };

        RecebeNFeProcessarArquivoPropertyReader propReader = new RecebeNFeProcessarArquivoPropertyReader(cnpjEmitPadrao);
        boolean excluirProcessados = config.getBoolean(MTP_KEYS.RECEBE_NFE_EXCLUIR_ARQUIVOS_PROCESSADOS);
        EnfileiradorArquivosReconhecidos ear = new EnfileiradorArquivosReconhecidos(enfileiradorRecebeNFe, pastaEntrada,
                pastaTrabalho, filter, propReader, excluirProcessados);
        ear.start();
    }

    private void iniciarImportacao(String cnpjEmitPadrao) {
        // Same arrangement as iniciarRecebeNFe, with its own fila, an importacao work folder and a
        // lambda filter equal to the one used there.
        EnfileiradorInsistente enfileiradorImportacao =
                new EnfileiradorInsistente("motorcentral", "oobj_nfe_importame", 3, 2000L);

        File pastaEntrada = new File(config.getString(MTP_KEYS.IMPORTACAO_PASTA_ENTRADA));
        File pastaTrabalho = new File(MTPConfig.getPastaRaiz(), "importacao");
        FileFilter filter = pathname -> pathname.getName().matches(".*\\.[xX][mM][lL]");

        ImportacaoArquivoPropertyReader propReader = new ImportacaoArquivoPropertyReader(cnpjEmitPadrao);
        boolean excluirProcessados = config.getBoolean(MTP_KEYS.IMPORTACAO_EXCLUIR_ARQUIVOS_PROCESSADOS);
        EnfileiradorArquivosReconhecidos ear = new EnfileiradorArquivosReconhecidos(enfileiradorImportacao, pastaEntrada,
                pastaTrabalho, filter, propReader, excluirProcessados);
        ear.start();
    }

    private void adicionarConversores(List<Conversor> conversores, List<String> listNomeClasse) {
        for (String nomeClasse : listNomeClasse) {
            try {
                // Each class is instanced either by invoking a static getInstance(Element) with a
                // null element or, when that lookup or call throws, through its no-arg
                // constructor.
                Class<?> conversor = Class.forName(nomeClasse);
                LOG.debug("Conversor registrado: " + nomeClasse);
                try {
                    Method m = conversor.getDeclaredMethod("getInstance", Element.class);
                    conversores.add((Conversor) m.invoke(null, new Object[]{null}));
                } catch (Exception e) {
                    LOG.debug("Não foi encontrado getInntance() no conversor " + nomeClasse);
                    conversores.add((Conversor) conversor.newInstance());
                }
            } catch (Exception e) {
                // A failure for one name is logged and the loop goes on, so a bad name drops only
                // that converter.
                LOG.error("Nao pude adicionar conversor " + nomeClasse + ": " + e.getMessage(), e);
            }
        }
    }

    @Override
    public void outraInstanciaIniciada() {
        LOG.warn("Tentaram subir outra instancia.");
        enfileirarNotificacao("Atenção", "O Módulo Periférico já está iniciado!", ENotificacao.NIVEL.ALERTA);
    }

    @Override
    public void loteNaoProcessado(String id, Mensagem msg) {
        // Only the lot id goes into the notification, and only when NOTIFICAR_FIM_PROCESSAMENTO is
        // on.
        if (config.getBoolean(MTP_KEYS.NOTIFICAR_FIM_PROCESSAMENTO)) {
            enfileirarNotificacao("Fim do Processamento", "Ocorreu uma falha no processamento do lote " + id,
                    ENotificacao.NIVEL.ALERTA);
        }
    }

    @Override
    public void processamentoIniciado(String id) {
        if (config.getBoolean(MTP_KEYS.NOTIFICAR_INICIO_PROCESSAMENTO)) {
            enfileirarNotificacao("Início do Processamento", "O lote " + id + " está sendo processado.",
                    ENotificacao.NIVEL.INFORMACAO);
        }
    }

    @Override
    public void statusChange(STATUS_CONEXAO statusAntigo, STATUS_CONEXAO novoStatus) {
        if (config.getBoolean(MTP_KEYS.NOTIFICAR_MUCANCA_CONECTIVIDADE)) {
            // Only these three statuses produce a notification, and the new status travels with
            // it; other transitions are ignored.
            if (novoStatus == STATUS_CONEXAO.FALHA_CONEXAO_MOM) {
                enfileirarNotificacao("Falha de Conexão", "Não foi possível se conectar ao Motor Central!",
                        ENotificacao.NIVEL.ALERTA, novoStatus);
            } else if (novoStatus == STATUS_CONEXAO.INTERNET_FORA) {
                enfileirarNotificacao("Falha de Conexão", "A conexão com a internet parece estar indisponível!",
                        ENotificacao.NIVEL.ALERTA, novoStatus);
            } else if (novoStatus == STATUS_CONEXAO.CONEXAO_OK) {
                enfileirarNotificacao("Conectado", "A conexão com o Motor Central foi estabelecida!",
                        ENotificacao.NIVEL.INFORMACAO, novoStatus);
            }
        }
    }

    private void enfileirarNotificacao(String titulo, String mensagem, ENotificacao.NIVEL nivel) {
        // Notifications that are not about connectivity carry a null status.
        enfileirarNotificacao(titulo, mensagem, nivel, null);
    }

    private void enfileirarNotificacao(String titulo, String mensagem, ENotificacao.NIVEL nivel, STATUS_CONEXAO novoStatus) {
        ENotificacao enot = new ENotificacao();
        enot.setTitulo(titulo);
        enot.setNivel(nivel);
        enot.setMensagem(mensagem);
        enot.setNovoStatus(novoStatus);

        enfileirarNotificacao(enot);
    }

    /**
     * Deve ser chamado na finalizacao do sistema
     */
    static void finalizar() {
        // Acts only if the service started in main, so getInstance returns the existing instance
        // here. The transferidor stops first, then the notification queue closes, and the queue
        // infrastructure stops last.
        if (hasService) {
            try {
                MotorPerifericoMain instance = MotorPerifericoMain.getInstance();
                instance.transferidor.parar();
                instance.filaNotificacoes.fechar();
            } catch (EnfileiramentoException e) {
                LOG.error(e.getMessage(),e);
                throw new RuntimeException();
            }
            InicializacaoFila.pararFila();
        }
    }

    private void enfileirarNotificacao(ENotificacao enot) {
        LOG.debug("Notificacao gerada: " + enot.getMensagem());
        try {
            // Without a GUI the notification is only logged. XStream writes the whole ENotificacao
            // as XML, and enqueue errors are logged so the listener callbacks do not throw.
            if (hasGui) {
                filaNotificacoes.enfileirar(new XStream().toXML(enot));
            }
        } catch (EnfileiramentoException e) {
            LOG.warn("Erro ao enfileirar notificacao: " + e.getMessage(), e);
        }
    }

    private void iniciarIntegradorHttp() {
        // Uses the same INTEGRADOR_ATIVO flag that makes configurarIntegracao add the DLL layout
        // converters.
        if (!config.getBoolean(MTP_KEYS.INTEGRADOR_ATIVO)) {
            return;
        }
        TipoIntegracaoHttp tipoIntegracaoHttp = getTipoIntegracaoHttp();
        int timeoutEmSegundos = config.getInt(MTP_KEYS.INTEGRADOR_TIMEOUT);
        HttpConfig.HttpConfigBuilder configBuilder = HttpConfig.HttpConfigBuilder.builder()
                .tipoIntegracao(tipoIntegracaoHttp)
                .pastaEntrada(config.getString(MTP_KEYS.PASTA_ENTRADA))
                .pastaSaida(config.getString(MTP_KEYS.PASTA_SAIDA))
                .porta(config.getInt(MTP_KEYS.INTEGRADOR_PORTA))
                .threadsRest(config.getInt(MTP_KEYS.INTEGRADOR_THREADS_REST))
                .threadsObservador(config.getInt(MTP_KEYS.INTEGRADOR_THREADS_PASTA))
                .timeoutEmSegundo(timeoutEmSegundos);

        // Only V2 types get the extra block with the auth header, the retry limits and the wait
        // times.
        if(VersaoIntegracaoHttp.V2.equals(tipoIntegracaoHttp.getVersao())) {
           configBuilder.httpConfigV2(
                   HttpConfigV2.HttpConfigV2Builder.builder()
                           .authHeader(config.getString(MTP_KEYS.INTEGRADOR_HTTP_V2_AUTH_HEADER))
                           .authHeaderValue(config.getString(MTP_KEYS.INTEGRADOR_HTTP_V2_AUTH_HEADER_VALUE))
                           .maximoTentativasEnvio(config.getInt(MTP_KEYS.INTEGRADOR_HTTP_V2_MAXIMO_TENTATIVAS_ENVIO))
                           .maximoTentativasResposta(config.getInt(MTP_KEYS.INTEGRADOR_HTTP_V2_MAXIMO_TENTATIVAS_RESPOSTA))
                           .tempoEsperaMs(config.getLong(MTP_KEYS.INTEGRADOR_HTTP_V2_TEMPO_ESPERA_MS))
                           .intervaloEntreTentativasMs(config.getLong(MTP_KEYS.INTEGRADOR_HTTP_V2_INTERVALO_ENTRE_TENTATIVAS_MS))
                           .build()
           );
        }

        IntegradorHttpMain.getInstance().iniciar(configBuilder.build());

        LOG.debug("Timeout em segundos: " + timeoutEmSegundos);
    }

    private TipoIntegracaoHttp getTipoIntegracaoHttp() {
        String tipoIntegracaoString = config.getString(MTP_KEYS.INTEGRADOR_HTTP_TIPO);
        try {
            // Enum.valueOf throws NullPointerException for a missing value and
            // IllegalArgumentException for an unknown one. Example: "XYZ" logs a warning and
            // yields PADRAO.
            return TipoIntegracaoHttp.valueOf(tipoIntegracaoString);
        } catch (NullPointerException | IllegalArgumentException ignored) {
            LOG.warn(String.format("Valor tipo de integracao HTTP informado nao e valido: '%s', sera utilizado a integracao padrao.", tipoIntegracaoString));
            return TipoIntegracaoHttp.PADRAO;
        }
    }

    private void iniciarIntegradorSocket() {
        // Called on every start; the whole configuration object is handed over.
        IntegradorSocketMain.getInstance().iniciar(config);
    }

    private List<String> getConversoresDeAcordoComOModelo(MODELO_ME modelo) {
        LOG.info("Emissao de " + modelo.getDescricao() + " habilitada, adicionando conversores...");
        List<String> conversores = new ArrayList<>();

        // Only layouts of this model whose own flag is on contribute, and their lists are appended
        // in order without removing repeats.
        for (LAYOUT_INTEGRACAO layout : LAYOUT_INTEGRACAO.getLayoutsPorModelo(modelo)) {
            if (config.getBoolean(layout)) {
                LOG.info("Adicionando conversor: " + layout.getNome());
                conversores.addAll(layout.getListConversores());
            }
        }

        return conversores;
    }

    private boolean deveOrganizarPastaRetorno() {
        // Reduces to HTTP or socket or INTEGRADOR_ATIVO, since the third term counts only when
        // HTTP is off. Example: HTTP off, socket off and INTEGRADOR_ATIVO on give true; all three
        // off give false.
        return (config.getBoolean(MTP_KEYS.INTEGRADOR_HTTP_ATIVO) ||
                config.getBoolean(MTP_KEYS.INTEGRADOR_SOCKET_ATIVO) ||
                (config.getBoolean(MTP_KEYS.INTEGRADOR_ATIVO) && !config.getBoolean(MTP_KEYS.INTEGRADOR_HTTP_ATIVO)));
    }
}
