package br.com.zenmeren.me.controle;

import br.com.zenmeren.me.impressao.DocumentoAuxiliar;
import br.com.zenmeren.me.util.MTPConfig;
import br.com.zenmeren.util.Arquivo;

import java.io.File;
import java.io.FilenameFilter;
import java.io.IOException;
import java.io.InputStream;

import org.apache.commons.io.FileUtils;
import org.apache.log4j.Logger;

import rachel.ResMan;

@Deprecated
public class InstaladorMotorPeriferico {
    private static final Logger LOG = Logger.getLogger(InstaladorMotorPeriferico.class);

    private static final String INSTALL_RESOURCES_PATH = "";

    private static final String DIRETORIO_DE_CONFIGURACAO_PESSOAL = ".oobj-config";

    private static InstaladorMotorPeriferico instance;

    /**
     * Each constant maps a bundled resource (origem) to a path relative to the root folder
     * (destino). Constants with always true are rewritten on every garantirInstalacao call; the
     * others only by instalar.
     */
    private static enum FILES_COPY {
        /**
         * DAME_OLD and SUBDAME_OLD read the same sources as DAME and SUBDAME but write them under
         * the JASPER_DAME_OLD names, so both name sets exist on disk.
         */
        DAME_OLD("jasper/" + DocumentoAuxiliar.JASPER_DAME.getNomePadraoDameComExtensao(),
                "doc-auxiliar/" + DocumentoAuxiliar.JASPER_DAME_OLD.getNomePadraoDameComExtensao(), true),
        SUBDAME_OLD("jasper/" + DocumentoAuxiliar.JASPER_DAME.getNomePadraoSubdameComExtensao(),
                "doc-auxiliar/" + DocumentoAuxiliar.JASPER_DAME_OLD.getNomePadraoSubdameComExtensao(), true),

        DAME("jasper/" + DocumentoAuxiliar.JASPER_DAME.getNomePadraoDameComExtensao(),
                "doc-auxiliar/" + DocumentoAuxiliar.JASPER_DAME.getNomePadraoDameComExtensao(), true),
        SUBDAME("jasper/" + DocumentoAuxiliar.JASPER_DAME.getNomePadraoSubdameComExtensao(),
                "doc-auxiliar/" + DocumentoAuxiliar.JASPER_DAME.getNomePadraoSubdameComExtensao(), true),

        DACTE("jasper/" + DocumentoAuxiliar.JASPER_DACTE.getNomePadraoDameComExtensao(),
                "doc-auxiliar/" + DocumentoAuxiliar.JASPER_DACTE.getNomePadraoDameComExtensao(), true),
        SUBDACTE("jasper/" + DocumentoAuxiliar.JASPER_DACTE.getNomePadraoSubdameComExtensao(),
                "doc-auxiliar/" + DocumentoAuxiliar.JASPER_DACTE.getNomePadraoSubdameComExtensao(), true),
        DACTE_RECEBE_LOTACAO(
                "jasper-recebe/cte/" + DocumentoAuxiliar.JASPER_DACTE_RECEBE.getNomePadraoDameComExtensao(),
                "doc-auxiliar/" + DocumentoAuxiliar.JASPER_DACTE_RECEBE.getNomePadraoDameComExtensao(), true),

        DANFCE("jasper/" + DocumentoAuxiliar.JASPER_DANFCE.getNomePadraoDameComExtensao(),
                "doc-auxiliar/" + DocumentoAuxiliar.JASPER_DANFCE.getNomePadraoDameComExtensao(), true),
        SUBDANFCE("jasper/" + DocumentoAuxiliar.JASPER_DANFCE.getNomePadraoSubdameComExtensao(),
                "doc-auxiliar/" + DocumentoAuxiliar.JASPER_DANFCE.getNomePadraoSubdameComExtensao(), true),

        DANFCE_A4("jasper/" + DocumentoAuxiliar.JASPER_DANFCE_A4.getNomePadraoDameComExtensao(),
                "doc-auxiliar/" + DocumentoAuxiliar.JASPER_DANFCE_A4.getNomePadraoDameComExtensao(), true),
        SUBDANFCE_A4("jasper/" + DocumentoAuxiliar.JASPER_DANFCE_A4.getNomePadraoSubdameComExtensao(),
                "doc-auxiliar/" + DocumentoAuxiliar.JASPER_DANFCE_A4.getNomePadraoSubdameComExtensao(), true),

        DAMDFE("jasper/" + DocumentoAuxiliar.JASPER_DAMDFE.getNomePadraoDameComExtensao(),
                "doc-auxiliar/" + DocumentoAuxiliar.JASPER_DAMDFE.getNomePadraoDameComExtensao(), true),
        SUBDAMDFE("jasper/" + DocumentoAuxiliar.JASPER_DAMDFE.getNomePadraoSubdameComExtensao(),
                "doc-auxiliar/" + DocumentoAuxiliar.JASPER_DAMDFE.getNomePadraoSubdameComExtensao(), true),

        SIS_PROP("sistema.properties", "sistema.properties", true),
        CONFIG_MOTOR("config-motor.xml", "config-motor.xml", true),

        LOGOMARCA_PADRAO("resources/install/logo/logo_padrao.jpg", "logo/logo_padrao.jpg", true),

        SEMENTE_NFCE_ORDERPROCESSOR("nfce-orderprocessor-semente.xml", "nfce-orderprocessor-semente.xml", true),

        ;
        public final String origem;
        public final String destino;

        public final boolean always;
        /**
         * Always the negation of always, so each constant is copied on exactly one of the two
         * paths. As every constant passes true, instalar currently copies nothing.
         */
        public final boolean once;

        private FILES_COPY(String origem, String destino, boolean always) {
            this.origem = origem;
            this.destino = destino;

            this.always = always;
            this.once = !always;
        }
    }

    private InstaladorMotorPeriferico() {}

    /**
     * Lazy creation without synchronization, so two threads calling this at the same time may each
     * build an instance.
     */
    public static InstaladorMotorPeriferico getInstance() {
        if (instance == null) {
            instance = new InstaladorMotorPeriferico();
        }
        return instance;
    }

    private boolean isInstalado() {
        return isInstalado(MTPConfig.getPastaRaiz());
    }

    /**
     * A null folder falls back to the pointer file in the user's home. A non-directory is never
     * installed, even if the pointer file would say otherwise.
     */
    public static boolean isInstalado(File _homeDir) {
        if (_homeDir == null) {
            return isInstaladoNaPastaHomeDoUsuario();
        }

        if (!_homeDir.isDirectory()) {
            return false;
        }

        return isArquivosDePropriedadePresentes(_homeDir) || isInstaladoNaPastaHomeDoUsuario();
    }

    /**
     * Determina se o Motor está instalado verificando os arquivos de propriedade.
     *
     * @param diretorioDeConfiguracao O diretório onde os arquivos de configuração
     *                                foram salvos
     * @return Verdadeiro se existir pelo menos um arquivo de preferências no
     *         diretório e falso, caso contrário.
     */
    private static boolean isArquivosDePropriedadePresentes(File diretorioDeConfiguracao) {
        LOG.info("Verificando arquivos de preferencias dentro do diretório [" + diretorioDeConfiguracao.getAbsolutePath()
                + "].");

        // Basta existir pelo menos um arquivo de preferências cujo nome possua um
        // padrão datetime.
        File[] prefs = diretorioDeConfiguracao.listFiles(new FilenameFilter() {
            @Override
            public boolean accept(File dir, String name) {
                // The name needs 14 digits, for example preferencias-20240101123000.properties.
                // The unescaped dot before "properties" matches any character.
                return name.matches("preferencias\\-[0-9]{14}.properties");
            }
        });

        // listFiles returns null when the folder cannot be read, and that counts as not installed.
        return prefs != null && prefs.length > 0;
    }

    /**
     * Verifica se o motor está instalado na pasta home do usuário. Para isto, o
     * método verifica se existe um arquivo com o nome
     * {@code DIRETORIO_DE_INSTALACAO_PERIFERICO}. Este arquivo deve conter o
     * diretório onde o Motor Periférico foi instalado. Se encontrar o diretório
     * informado então existe uma verificação pelos arquivos de properties.
     *
     * @return Verdadeiro se o Motor estiver instalado e falso, caso contrário.
     */
    private static boolean isInstaladoNaPastaHomeDoUsuario() {
        File arquivoDiretorioDeConfiguracao = getArquivoDeDiretorioDeInstalacao();
        if (arquivoDiretorioDeConfiguracao.exists()) {
            LOG.info("O diretório de configuração existe, então uma instalação prévia foi realizada.");

            // Trimmed so a trailing newline written into the pointer file does not end up in the
            // path.
            String diretorioDeConfiguracaoPath = Arquivo.getConteudos(arquivoDiretorioDeConfiguracao).trim();
            LOG.info("O diretório da instalação prévia é [" + diretorioDeConfiguracaoPath + "].");

            File diretorioDeConfiguracao = Arquivo.getFileSensivelAmbiente(diretorioDeConfiguracaoPath);
            if (diretorioDeConfiguracao == null) {
                return false;
            }

            if (isArquivosDePropriedadePresentes(diretorioDeConfiguracao)) {
                // Definir a propriedade para a próxima execução
                try {
                    // Finding the installation through the home folder also sets it as the root
                    // folder, so later checks succeed directly. If that save fails the result is
                    // false, even though the files were found.
                    MTPConfig.setPastaRaiz(diretorioDeConfiguracao);
                    return true;
                } catch (IOException e) {
                    LOG.error("Erro ao salvar a pasta raíz de instalação do Periférico.", e);
                    return false;
                }
            }
        }

        return false;
    }

    /**
     * Obtém o arquivo que informa o diretório onde o Motor Periférico está
     * instalado. O arquivo fica na pasta {@code .oobj-config} dentro da pasta
     * pessoal do usuário atual.
     *
     * @return Uma referência para o arquivo que guarda o diretório onde o Motor
     *         está instalado.
     */
    private static File getArquivoDeDiretorioDeInstalacao() {
        String userHome = System.getProperty("user.home") + System.getProperty("file.separator")
                + DIRETORIO_DE_CONFIGURACAO_PESSOAL;
        LOG.info("O diretório de configuração do cliente se encontra em: [" + userHome + "]");
        return Arquivo.getFileSensivelAmbiente(
                userHome + System.getProperty("file.separator") + "DIRETORIO_DE_INSTALACAO_PERIFERICO");
    }

    /**
     * Salva o diretório de configuração na pasta home do usuário.
     *
     * @param diretorioDeConfiguracao A localização da pasta de configurações.
     * @return Verdadeiro, se a informação foi salva e falso, caso contrário.
     */
    public static boolean salvarDiretorioDeInstalacaoNaPastaHomeDoUsuario(String diretorioDeConfiguracao) {
        File arquivoDeConfiguracao = getArquivoDeDiretorioDeInstalacao();
        try {
            LOG.info("Salvando diretório de configuração na pasta home do usuário.");
            // Overwrites the pointer file, since the last argument turns append off.
            FileUtils.writeStringToFile(arquivoDeConfiguracao, diretorioDeConfiguracao, "UTF-8", false);
            Arquivo.garantirExistencia(arquivoDeConfiguracao);
            return true;
        } catch (IOException e) {
            LOG.error("Ocorreu um erro ao tentar salvar o diretório de configuração na pasta HOME do usuário.", e);
            return false;
        }

    }

    /**
     * Returns true only when this call ran a fresh installation. The always-copied files are
     * written before the check, so they land in the current root folder either way.
     */
    public boolean garantirInstalacao() {
        for (FILES_COPY file : FILES_COPY.values()) {
            if (file.always) {
                copiarArquivoInstalacaoLocalmente(file.origem, file.destino);
            }
        }

        if (!isInstalado()) {
            LOG.debug("MP nao estava instalado. Instalando...");
            instalar(false);
            return true;
        }
        return false;
    }

    /**
     * Copia um recurso de instalação para a pasta raiz do Motor Periférico.
     *
     * @param nomeOrigem  Nome do recurso de origem.
     * @param nomeDestino Caminho de destino, relativo à pasta raiz.
     * @return O arquivo de destino.
     */
    public static File copiarArquivoInstalacaoLocalmente(String nomeOrigem, String nomeDestino) {
        // The destination is resolved against the root folder at call time, so it depends on what
        // MTPConfig holds then.
        File file = new File(MTPConfig.getPastaRaiz(), nomeDestino);
        LOG.debug("Tentando salvar o arquivo: " + nomeOrigem);
        try {
            // Salva na pasta raiz de instalação do Periférico
            InputStream iStream = ResMan.getInputStream("" + nomeOrigem);
            Arquivo.salvarArquivoBinario(file, iStream);
        } catch (IOException e) {
            LOG.error(e.getMessage(), e);
        }
        LOG.debug("Arquivo salvo: " + file.getName());
        return file;
    }

    /**
     * Realiza a instalação do Motor Periférico no diretório de configuração.
     *
     * @param forcarNova Define se irá instalar mesmo se detectar uma instalação
     *                   prévia, que então será movida para um backup.
     */
    void instalar(boolean forcarNova) {
        // With forcarNova false an existing installation is an error. With true the old root
        // folder must first move to a backup, or nothing is copied.
        if (isInstalado()) {
            if (!forcarNova) {
                throw new RuntimeException("Ja existe uma instalacao!");
            } else if (!Arquivo.moverDiretorioBackup(MTPConfig.getPastaRaiz())) {
                throw new RuntimeException("Nao pude mover a instalacao antiga para backup.");
            }
        }

        try {
            Arquivo.garantirExistencia(MTPConfig.getPastaRaiz(), true);
            for (FILES_COPY enumFile : FILES_COPY.values()) {
                if (enumFile.once) {
                    File file = new File(MTPConfig.getPastaRaiz(), enumFile.destino);
                    Arquivo.salvarArquivoBinario(file, ResMan.getInputStream("" + enumFile.origem));
                    LOG.debug("Arquivo salvo: " + file.getName());
                }
            }
        } catch (IOException e) {
            // Any copy failure aborts the remaining copies, unlike the per-file logging in
            // copiarArquivoInstalacaoLocalmente.
            throw new RuntimeException(e);
        }
    }
}
