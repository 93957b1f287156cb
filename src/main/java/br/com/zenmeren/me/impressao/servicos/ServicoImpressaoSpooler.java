package br.com.zenmeren.me.impressao.servicos;

import br.com.zenmeren.afp.FactoryUtil;
import br.com.zenmeren.dfeholder.enums.StatusImpressao;
import br.com.zenmeren.dfeholder.enums.TIPO_EMISSAO;
import br.com.zenmeren.dfeholder.util.IChaveAcesso;
import br.com.zenmeren.me.entidade.envelope.EEnvelopeEventoCancelamentoComImpressao;
import br.com.zenmeren.me.entidade.envelope.EEnvelopeImpressao;
import br.com.zenmeren.me.impressao.BoletoComDadosInvalidosException;
import br.com.zenmeren.me.impressao.ConfigImpressao;
import br.com.zenmeren.me.impressao.ConfigImpressora;
import br.com.zenmeren.me.impressao.GeradorCustomizadoDelegator;
import br.com.zenmeren.me.impressao.GeradorDameDelegator;
import br.com.zenmeren.me.impressao.dto.GeradorDameDtoFactory;
import br.com.zenmeren.me.impressao.exception.ImpressaoException;
import br.com.zenmeren.me.impressao.exception.ImpressoraNaoEncontradaException;
import br.com.zenmeren.relatorio.RRelatorioJasper;
import br.com.zenmeren.util.Arquivo;

import gov.sefaz.util.Impressora;

import java.io.File;
import java.io.IOException;
import java.text.MessageFormat;
import java.util.ArrayList;
import java.util.Collection;
import java.util.HashMap;
import java.util.List;
import java.util.Map;

import javax.print.PrintException;

import net.sf.jasperreports.engine.JRDataSource;
import net.sf.jasperreports.engine.JRException;
import net.sf.jasperreports.engine.JRPrintPage;
import net.sf.jasperreports.engine.JasperFillManager;
import net.sf.jasperreports.engine.JasperPrint;
import net.sf.jasperreports.engine.JasperReport;
import net.sf.jasperreports.engine.data.JRBeanCollectionDataSource;
import net.sf.jasperreports.engine.util.JRLoader;

import org.apache.commons.lang.NotImplementedException;
import org.apache.commons.lang3.StringUtils;
import org.apache.log4j.Logger;
import org.apache.xmlbeans.XmlException;

/**
 * Classe que faz a impressão do documento principal e dos documentos
 * adicionais. Gerará o arquivo jasper e enviará para a impressora.
 * 
 * Note que esta implementação vai enviar para a fila do spool da impressao e
 * nao necessariamente para a impressora fisicamente.
 */
public class ServicoImpressaoSpooler extends ServicoImpressao {

    private static final Logger LOG = Logger.getLogger(ServicoImpressaoSpooler.class);
    private static final String INICIO_NOME_IMPRESSORA_PERSONALIZADA = "Personalizada ";

    /**
     * The four placeholders are filled with issuer, number, series and document type.
     */
    protected static final String TEMPLATE_SPOOL_PRINTER_JOB_NAME = "IMPRESSAO OOBJ - EMITENTE: %s - NUMERO: %s - SERIE: %s - TIPO DOCUMENTO: %s";
    /**
     * Negative means no timeout. It also turns off the pause after a failure.
     */
    protected static final long SEM_TIMEOUT = -1L;
    private static final int FATOR_MULTIPLICACAO_FALHA_TIMEOUT = 5;

    protected final GeradorDameDelegator geradorDame;

    private GeradorCustomizadoDelegator customDelegator = new GeradorCustomizadoDelegator();

    private File pastaDame;

    final boolean salvarDame;

    protected static final Object lockImpressora = new Object();

    protected boolean fazerLockPorImpressora;

    /**
     * 
     * @param config
     *            Configurações para impressão.
     * 
     * @param isJPAIniciado
     *            Se o serviço está sendo iniciado ou não
     * 
     * @param isMotorImpressao
     *            Se o serviço está sendo executado como motor de impressão
     *            ou por dentro de outro motor (impressora no spool)
     */
    public ServicoImpressaoSpooler(ConfigImpressao config, boolean isJPAIniciado,
            boolean isMotorImpressao) {
        super(config, isJPAIniciado, isMotorImpressao);
        iniciarEnfileirador(config);

        this.geradorDame = GeradorDameDelegator.class.cast(FactoryUtil.getFactory().create(
                GeradorDameDelegator.class, new Object[] { config }));

        // The flag starts as true and only becomes false when the configuration explicitly turns
        // it off.
        boolean imprimirNaImpressoraPadraoSeImpressoraIndisponivel = true;
        if (!config.isImprimirNaImpressoraPadraoSeImpressoraIndisponivel())
            imprimirNaImpressoraPadraoSeImpressoraIndisponivel = false;

        // ver se as impressoras estao ok...
        ConfigImpressora configNormal = config.getImpressoraNormal();
        final String strImpNormal = (configNormal != null) ? configNormal
                .getNomeImpressora() : null;

        // impressao (via impressora configurada, personalizada ou padrao)
        if (configNormal != null) {
            // A name starting with "Personalizada " marks a text-only printer. It skips
            // configurarImpressoraNormal, so tray, copies, timeout and contingency printer are not
            // set from the configuration.
            final boolean personalizada = StringUtils.startsWith(strImpNormal, INICIO_NOME_IMPRESSORA_PERSONALIZADA);

            if (StringUtils.isBlank(strImpNormal)) {
                LOG.warn("A impressora de DAME normal nao esta configurada!");

                if (imprimirNaImpressoraPadraoSeImpressoraIndisponivel) {
                    // na duvida melhor imprimir na impressora padrao do que
                    // perder o dame
                    LOG.warn("Vou tentar imprimir na impressora padrao");
                    this.impressoraNormal = Impressora.getImpressoraPadrao();
                }

                else {
                    LOG.warn("Modulo impressao esta configurado para nao imprimir na impressora"
                            + " padrao se a impressora configurada estiver indisponivel. A mensagem"
                            + " vai permanecer na fila");
                }
            }

            else {
                // localiza a impressora configurada (tambem quando personalizada)
                this.impressoraNormal = Impressora.getImpressora(strImpNormal);

                if (personalizada) {
                    LOG.info("Impressora padrao configurada como personalizada.");
                }

                else if (impressoraNormal == null) {
                    LOG.error(String.format("Nao consegui localizar a impressora '%s'.",
                            strImpNormal));
                    if (imprimirNaImpressoraPadraoSeImpressoraIndisponivel) {
                        LOG.info("Irei utilizar a impressora padrao.");
                        this.impressoraNormal = Impressora.getImpressoraPadrao();
                    }

                    else {
                        LOG.warn("Modulo impressao esta configurado para nao imprimir na impressora padrao"
                                + " se a impressora configurada estiver indisponivel. A mensagem vai permanecer"
                                + " na fila");
                    }
                }
            }

            if (personalizada) {
                LOG.info("A impressora configurada nao suporta impressao de PDF, apenas texto.");
            }

            else if (impressoraNormal != null) {
                // configurarImpressoraNormal dereferences impressoraNormal, so it is only called
                // once a printer exists.
                configurarImpressoraNormal(config, configNormal);
            }

            else {
                LOG.error("Nao consegui localizar nenhuma impressora. Sera gerado somente o PDF (se configurado).");
            }
        }

        /**
         * Indica se serao gerados PDFs para os DAMEs
         */
        this.salvarDame = config.isSalvarDame();
        // pastaDame is only set when saving is enabled. The code that writes PDFs checks
        // salvarDame first.
        if (this.salvarDame) {
            this.pastaDame = config.getPastaDame();
        }

        /**
         * Indica se deve ser impresso conteúdo customizado (ex: boletos) e,
         * nesse caso, se todo o conteúdo customizado deve ser impresso junto
         * com o documento principal em um único documento.
         */
        this.deveImprimirDocumentosAdicionais = config.isImprimirDocumentosAdicionais();
        // imprimirEmDocumentosUnico is only read from the configuration when additional documents
        // are enabled. Otherwise it keeps its previous value.
        if (deveImprimirDocumentosAdicionais) {
            this.imprimirEmDocumentosUnico = config.isImprimirEmDocumentoUnico();
        }

        // pausa entre consumo somente se o tempo minimo configurado for positivo
        if (config.getMinTimeBetweenConsumption() != null) {
            // Zero or a negative minimum time turns the pause off. The configured value is still
            // stored.
            this.mustPauseBetweenConsumption = config.getMinTimeBetweenConsumption() > 0;
            this.minTimeBetweenConsumption = config.getMinTimeBetweenConsumption();
        }

        /**
         * Indica se o serviço deve fazer um LOCK por impressora indicando que
         * somente uma thread por vez deve imprimir na mesma impressora.
         */
        this.fazerLockPorImpressora = config.isFazerLockPorImpressora();
    }

    @Override
    public void processar(EEnvelopeImpressao env) throws ImpressaoException,
            BoletoComDadosInvalidosException {

        /**
         * Gerando DAME
         */
        JasperPrint jp = gerarJasperPrintDocumentoPrincipal(env);

        processarImpressao(jp, env);
    }

    /**
     * Processa a impressão utilizando o {@link JasperPrint} gerado.
     * 
     * Lembrando que, ao customizar, o desenvolvedor deverá fazer a chamada
     * {@link #enfileirarStatusImpressao(EEnvelopeImpressao, StatusImpressao)}
     * para atualizar o status da requisição de impressão.
     * 
     * @param jp
     * @param env
     * 
     * @throws BoletoComDadosInvalidosException
     * @throws ImpressaoException
     * 
     */
    public void processarImpressao(JasperPrint jp, EEnvelopeImpressao env)
            throws BoletoComDadosInvalidosException, ImpressaoException {
        /**
         * Se a flag estiver configurada, salva o PDF do DANFE
         */
        salvarPdfDoDadfe(jp, env.getChaveAcesso());

        // getDto picks printer, tray, copies and timeout by emission type. Printing in contingency
        // uses the contingency settings, and the normal printer serves for the additional
        // documents.
        ServicoImpressaoSpoolerAuxiliarDto dto = getDto(env.getTpEmis());

        /**
         * Se a impressora do envelope veio e for válida no JVM, use essa
         * impressora.
         */
        if (StringUtils.isNotBlank(env.getImpressora())
                && Impressora.getImpressora(env.getImpressora()) != null) {
            // impressora do DANFE
            dto.setImpressora(Impressora.getImpressora(env.getImpressora()));

            // impressora de documentos auxiliares é a mesma do DANFE
            dto.setImpDocsAssociados(dto.getImpressora());

            // não mandaremos bandeja pq a bandeja configurada pertence a
            // outra impressora
            dto.setBandeja(null);
        }

        /**
         * Se o cliente mandou no envelope a quantidade de cópias, então ela
         * prevalece sobre a configuração.
         */
        if (env.getCopias() != null) {
            dto.setCopias(env.getCopias());
        }

        // When the print service is not initialized, the PDF may already have been saved, but
        // nothing is printed and no status is queued.
        if (config.isServicoImpressaoInicializado()) {
            imprimirJasperPrint(env,
                    jp,
                    dto.getCopias(),
                    dto.getImpressora(),
                    dto.getImpDocsAssociados(),
                    dto.getBandeja(),
                    dto.getTimeout());
        }
    }

    @Override
    public void processar(EEnvelopeEventoCancelamentoComImpressao env)
            throws ImpressaoException, BoletoComDadosInvalidosException {
        // This variant is not supported by this class.
        throw new NotImplementedException(
                "Método deve ser apenas implementado para impressão com cancelamento");
    }

    /**
     * Depois de gerado o JasperPrint, imprimir
     * 
     * @param env
     * @param jp
     * @param copias
     * @param impressora
     * @param bandeja
     * @param timeout
     * 
     * @throws ImpressaoException
     * @throws BoletoComDadosInvalidosException
     */
    void imprimirJasperPrint(EEnvelopeImpressao env, JasperPrint jp, int copias,
            Impressora impressora, Impressora impDocsAssociados, String bandeja, long timeout)
            throws ImpressaoException, BoletoComDadosInvalidosException {

        // impressao faz diferente pois pode juntar tudo no pdf
        try {

            // The additional documents are generated before any lock is taken, so generating them
            // does not hold other threads' printing. An invalid boleto fails here, before anything
            // is sent to the printer.
            List<JasperPrint> jpCustomList = gerarJasperPrintsDocumentosAdicionais(env);

            if (fazerLockPorImpressora) {

                // obter o NOME da impressora. nome dessa que vai fazer o lock
                final String nomeImpressora = (impressora != null) ? impressora.getNome() : null;

                imprimirDocumentosFazendoLockPorImpressora(env,
                        jp,
                        copias,
                        impressora,
                        impDocsAssociados,
                        bandeja,
                        jpCustomList,
                        nomeImpressora,
                        timeout);
            }

            else {
                imprimirDocumentoPrincipalEDocumentosAdicionais(env,
                        jp,
                        copias,
                        impressora,
                        impDocsAssociados,
                        bandeja,
                        jpCustomList,
                        timeout);
            }

           /**
            * Enfileirando o IMPRESSO
            */
            enfileirarStatusImpressao(env, StatusImpressao.IMPRESSO);
        }

        catch(ImpressoraNaoEncontradaException e) {
            solicitarPausaEntreConsumoEmCasoDeFalha(timeout);
            throw e;
        }

        catch (ImpressaoException | BoletoComDadosInvalidosException e) {
            /**
             * Enfileirando o FALHA_IMPRESSAO
             */
            enfileirarStatusImpressao(env, StatusImpressao.FALHA_IMPRESSAO);

            /**
             * Pausa entre consumo em caso de falha.
             */
            solicitarPausaEntreConsumoEmCasoDeFalha(timeout);

            throw e;
        }
    }

    /**
     * Enviar para a impressao (spool ou não)
     * 
     * @param impressao
     * @throws ImpressaoException
     */
    @Override
    public void imprimir(String impressao) throws ImpressaoException {

        // Text printing shares the static lock with the per-printer path, so a text job never
        // overlaps a Jasper job in this JVM.
        synchronized (lockImpressora) {

            try {
                // With no normal printer, the text is only logged as an error, and no exception
                // reaches the caller.
                if (impressoraNormal != null) {
                    solicitarImpressaoTexto(impressao);
                }

                else {
                    LOG.error("Impressora esta null. Verifique as configuracoes de impressao/serie.");
                }
            } catch (PrintException e) {
                throw new ImpressaoException(e);
            }
        }
    }

    /**
     * Gera o DAME
     * 
     * @param env
     * @return {@link JasperPrint}
     * @throws ImpressaoException
     */
    JasperPrint gerarJasperPrintDocumentoPrincipal(EEnvelopeImpressao env)
            throws ImpressaoException {

        try {
            // jasper
            LOG.debug(MessageFormat.format("Gerando DAME da ME: {0} - inicio", env.getChaveAcesso()));

            final JasperPrint jp = geradorDame.gerarDameDto(GeradorDameDtoFactory.criarGeradorDameDto(env.getXmlMensagemEletronica(),
                    env.getVersao(),
                    env.getXmlConteudoCustomizado(),
                    env.getNProt(),
                    env.getDataProt(),
                    env.getMensagemFisco(),
                    // texto do rodapé de acordo com o tipo de contingência
                    // (não informado)
                    null,
                    env.getCopiasDfePainel(),
                    env.getQrCode()));

            // Without an access key, a generic job name is used. Building the name dereferences
            // the key, so this check must come first.
            final String spoolName = (env.getChaveAcesso() != null) ?
                    determinarPrinterJobSpoolName(env, true) : null;

            jp.setName((spoolName != null) ? spoolName : "IMPRESSAO-OOBJ -Principal");

            // The debug messages print the key, or null when the envelope has none.
            LOG.debug(MessageFormat.format("Gerando DAME da ME: {0} - fim", env.getChaveAcesso()));

            return jp;
        }

        /**
         * TODO - mudar a assinatura desse método para não jogar
         * ImpressaoException
         */
        catch (final XmlException e) {
            throw new ImpressaoException(new StringBuilder("Erro ao gerar o DAME: ").append(e.getMessage()).toString(),
                    e);
        }
    }

    /**
     * Se a flag {@link #deveImprimirDocumentosAdicionais} estiver configurada,
     * os geradores de conteúdo customizado serão utilizados para gerar
     * documentos adicionais no momento da impressão. Cada documento é um
     * {@link JasperPrint}.
     * 
     * @param env
     * @return Lista de {@link JasperPrint}
     * 
     * @throws ImpressaoException
     *             Se deu erro ao tentar gerar impressão customizada
     * @throws BoletoComDadosInvalidosException
     *             Se é um boleto com dados inválidos
     */
    List<JasperPrint> gerarJasperPrintsDocumentosAdicionais(EEnvelopeImpressao env)
            throws ImpressaoException, BoletoComDadosInvalidosException {

        final List<JasperPrint> jpCustomList = new ArrayList<JasperPrint>();

        // Aqui eu quero apenas saber se preciso gerar o conteúdo customizado.
        if (deveImprimirDocumentosAdicionais) {
            LOG.debug("Gerando documentos adicionais - inicio");
            // The custom generators are registered from the configuration before each generation.
            GeradorCustomizadoDelegator.addGeradorCustomizado(config);
            final Map<String, JasperPrint> docs = customDelegator.gerarDocumentos(env.getTipoConteudoCustomizado(),
                    env.getXmlConteudoCustomizado(),
                    env.getXmlMensagemEletronica());
            LOG.debug("Gerando documentos adicionais - fim");

            for (Map.Entry<String, JasperPrint> entry : docs.entrySet()) {

                JasperPrint jpCustom = entry.getValue();

                // salva o pdf se a flag estiver configurada
                if (salvarDame) {
                    try {
                        final File fcustom = new File(pastaDame,
                                String.format("%s-%s.pdf",
                                        env.getChaveAcesso().getNoMask(),
                                        entry.getKey()));
                        LOG.debug(new StringBuilder("Salvando documento adicional - inicio: ").append(fcustom.getAbsolutePath()).toString());
                        final byte[] bytesCustom = RRelatorioJasper.geraRelatorioPDF(jpCustom);
                        Arquivo.salvarArquivoBinario(fcustom, bytesCustom);
                    } catch (IOException | RuntimeException e) {
                        // engolir se deu erro ao salvar pra nao dar erro no
                        // dame principal
                        LOG.error(new StringBuilder("Erro ao salvar arquivo de conteudo customizado: ").append(e.getMessage()).toString(),
                                e);
                    }
                    LOG.debug("Salvando documento adicional - fim");
                }

                jpCustomList.add(jpCustom);
            }

            LOG.info(MessageFormat.format("{0} documentos adicionais gerados", jpCustomList.size()));

            return jpCustomList;
        }

        // When additional documents are disabled, the list is empty and not null.
        return jpCustomList;
    }

    /**
     * Salva o PDF do DANFE de acordo com o diretório especificado, se a flag do
     * atributo estiver preenchida.
     * 
     * @param jp
     * @param chAcesso
     */
    protected void salvarPdfDoDadfe(JasperPrint jp, IChaveAcesso chAcesso) {
        // salva o pdf se a flag estiver
        if (salvarDame) {
            final byte[] bytesDame = RRelatorioJasper.geraRelatorioPDF(jp);
            Arquivo.salvarArquivoPdf(pastaDame, bytesDame, chAcesso.getNoMask());
        }
    }

    /**
     * Imprime os documentos usando lock por impressora
     * 
     * @param env
     * @param jp
     * @param copias
     * @param impressora
     * @param impDocsAssociados
     * @param bandeja
     * @param jpCustomList
     * @param nomeImpressora
     * @param timeout
     * @throws ImpressaoException
     */
    protected void imprimirDocumentosFazendoLockPorImpressora(EEnvelopeImpressao env,
            JasperPrint jp,
            int copias,
            Impressora impressora,
            Impressora impDocsAssociados,
            String bandeja,
            List<JasperPrint> jpCustomList,
            String nomeImpressora,
            long timeout)
            throws ImpressaoException {

        // lockImpressora is static, so every instance of this service shares the same monitor. The
        // text printing in imprimir takes that same monitor too. While one thread holds it, no
        // other thread in this JVM can print through this service, whichever printer it uses.
        synchronized (lockImpressora) {
            LOG.debug(new StringBuilder("Impressao sincronizada de documento principal + docs adicionais na impressora ")
                    .append(nomeImpressora)
                    .append(" - inicio")
                    .toString());
            imprimirDocumentoPrincipalEDocumentosAdicionais(env,
                    jp,
                    copias,
                    impressora,
                    impDocsAssociados,
                    bandeja,
                    jpCustomList,
                    timeout);
        }
    }

    /**
     * Imprime todos os documentos relacionados ao {@link JasperPrint} principal
     * 
     * @param env
     * @param jp
     * @param copias
     * @param impressora
     * @param bandeja
     * @param jpCustomList
     * @param timeout
     * 
     * @throws ImpressaoException
     * 
     */
    protected void imprimirDocumentoPrincipalEDocumentosAdicionais(EEnvelopeImpressao env, JasperPrint jp,
            int copias, Impressora impressora, Impressora impDocsAssociados, String bandeja, List<JasperPrint> jpCustomList,
            long timeout) throws ImpressaoException {

        // In single-document mode, the pages of the additional documents are added to the main
        // JasperPrint itself, changing jp. They then follow the main printer, tray and number of
        // copies. impDocsAssociados is not used on this path.
        if (imprimirEmDocumentoUnico()) {
            LOG.info("Enviando solicitação para imprimir em documento único");

            // adicionando as páginas dos documentos adicionais ao final do
            // documento principal
            for (final JasperPrint bol : jpCustomList) {
                // Pages are added in list order, after the pages of the main document.
                for (final JRPrintPage page : bol.getPages()) {
                    jp.addPage(page);
                }
            }

            imprimirDocumentoPrincipal(env, jp, copias, impressora, bandeja, timeout);
        }

        /**
         * Imprimir em documentos diferentes
         */
        else {
            // In separate mode, the main document is always sent first, and the additional
            // documents follow on impDocsAssociados.
            imprimirDocumentoPrincipal(env, jp, copias, impressora, bandeja, timeout);
            imprimirDocumentosAdicionais(env, copias, impDocsAssociados, jpCustomList, timeout);
        }
    }

    /**
     * @return Se a impressão em documento único está ativa
     */
    protected boolean imprimirEmDocumentoUnico() {
        return this.imprimirEmDocumentosUnico;
    }

    /**
     * Imprime o documento principal (DABPE ou DAMDFE)
     * 
     * @param env
     * @param jp
     * @param copias
     * @param impressora
     * @param bandeja
     * @throws ImpressaoException
     */
    protected void imprimirDocumentoPrincipal(EEnvelopeImpressao env, JasperPrint jp, int copias,
            Impressora impressora, String bandeja, long timeout) throws ImpressaoException {

        if (impressora != null) {

            /**
             * Define a quantidade de cópias de acordo com o envelope de
             * impressão e a configuração.
             */
            copias = definirQuantidadeCopias(env, copias);

            try {
                // Each copy is a separate send with its own timeout. Each is followed by the
                // minimum pause, so N copies take at least N times the minimum interval.
                for (int i = 0; i < copias; i++) {
                    final long totalTime = solicitarImpressaoJasperPrint(jp,
                            impressora,
                            bandeja,
                            timeout);

                    // pausa se o envio levou menos que o tempo minimo entre consumo
                    solicitarPausaEntreConsumo(totalTime);
                }
            } catch (JRException e) {
                throw new ImpressaoException(String.format("Erro ao imprimir o DAME %s : %s",
                        env.getChaveAcesso().getNoMask(),
                        e.getMessage()), e);
            }
        }
        else {
            // With no printer, the message is either discarded silently or goes back to the queue
            // through ImpressoraNaoEncontradaException. Which one depends on
            // isDescartarMensagemSeImpressoraIndisponivel.
            if (!config.isDescartarMensagemSeImpressoraIndisponivel()) {
                throw new ImpressoraNaoEncontradaException("Impressora nao encontrada. Mensagem sera reenfileirada");
            }
            LOG.debug("Nao imprimirei pois nao foi possivel encontrar nenhuma impressora na inicializacao.");
        }
    }

    /**
     * Envia um {@link JasperPrint} pronto para a impressora.
     * 
     * @param jasper
     * @param impressora
     * @param bandeja
     * 
     * @param timeout
     *            Tempo máximo para imprimir em milissegundos
     * @return Total de tempo que levou para enviar para impressora na fila de
     *         enviados. Se depois desse tempo for solicitado mandar pra
     *         impressora novamente, deve esperar o delay
     * 
     * @throws JRException
     *             Se algo deu errado no jasper
     */
    private Long solicitarImpressaoJasperPrint(final JasperPrint jasper,
            final Impressora impressora,
            final String bandeja,
            long timeout)
            throws JRException {

        LOG.debug(new StringBuilder("Imprimindo - inicio: ").append(jasper.getName()).toString());

        // This measures wall-clock time around the send to the spool. The callers compare it with
        // the minimum interval between sends.
        final long startTime = System.currentTimeMillis();

        impressora.imprimirJasperPrint(jasper, bandeja, timeout);

        final long totalTime = System.currentTimeMillis() - startTime;

        LOG.debug(new StringBuilder("Tempo de envio para impressora (em milissegundos): ").append(totalTime).toString());
        LOG.debug(new StringBuilder("Imprimindo - fim: ").append(jasper.getName()).toString());

        return totalTime;

    }

    /**
     * Solicita a impressão das requisições
     * 
     * @param textoImpressao
     * 
     * @throws PrintException
     */
    private void solicitarImpressaoTexto(final String textoImpressao) throws PrintException {

        LOG.debug("Imprimindo CUPOM - inicio");

        final long startTime = System.currentTimeMillis();

        try {
            // The report template is loaded from the classpath for each call.
            final JasperReport jasperReport = (JasperReport) JRLoader.loadObject(getClass().getClassLoader()
                    .getResourceAsStream("texto-simples.jasper"));
            LOG.debug("Obtido arquivo texto-simples.jasper para impressao");

            Map<String, Object> params = new HashMap<String, Object>();
            params.put("texto", textoImpressao);

            LOG.debug(new StringBuilder("Texto que sera impresso: ").append(textoImpressao).toString());

            Collection<Map<String, Object>> col = new ArrayList<Map<String, Object>>();
            // The single map is passed both as report parameters and as the only row of the data
            // source, so "texto" can be read either way.
            col.add(params);

            final JRDataSource ds = new JRBeanCollectionDataSource(col);
            final JasperPrint jasperPrint = JasperFillManager.fillReport(jasperReport, params, ds);

            impressoraNormal.imprimirJasperPrint(jasperPrint);

        } catch (JRException e) {
            throw new PrintException(e);
        }

        final long totalTime = System.currentTimeMillis() - startTime;
        LOG.debug(new StringBuilder("Tempo de envio para impressora (em milissegundos): ").append(totalTime).toString());

        LOG.debug("Imprimindo CUPOM - fim");
    }

    /**
     * A impressora pode demorar mais para imprimir do que o envio do arquivo
     * para o spool. Envios muito próximos podem sobrecarregar o spool e a
     * impressora.
     * 
     * Se a pausa entre consumo estiver ativa e o tempo de enfileirar + enviar
     * para impressora não chegou ao tempo mínimo entre consumo, irá esperar o
     * tempo de diferença.
     * 
     * @param tempoTotalEnfileiramento
     */
    protected void solicitarPausaEntreConsumo(long tempoTotalEnfileiramento) {

        // só aguarda se a pausa estiver ativa e o tempo minimo nao foi atingido
        if (mustPauseBetweenConsumption
                && tempoTotalEnfileiramento < minTimeBetweenConsumption) {

            final long sleepTime = minTimeBetweenConsumption - tempoTotalEnfileiramento;

            // The pause is only the part of the minimum interval that the send has not already
            // used. For example, with a minimum of 2000 ms and a send that took 350 ms, the thread
            // sleeps 1650 ms. If the send took 2000 ms or more, it does not sleep at all.
            try {
                LOG.debug(new StringBuilder("Dormindo ")
                        .append(sleepTime)
                        .append(" milissegundos ate o proximo envio para o spool...")
                        .toString());
                Thread.sleep(sleepTime);
            } catch (InterruptedException e) {
                LOG.error("Thread.sleep() interrompido. Motivo: ", e);
            }
        }
    }

    /**
     * Pausar entre consumo em caso de falha
     * 
     * @param timeout
     */
    protected void solicitarPausaEntreConsumoEmCasoDeFalha(long timeout) {

        // só aguarda se houver timeout
        if (timeout > 0) {
            try {
                /**
                 * Multiplica o timeout pelo fator de falha
                 */
                final long pausaEmMilissegundos = timeout * FATOR_MULTIPLICACAO_FALHA_TIMEOUT;
                LOG.debug(new StringBuilder("Dormindo ")
                        .append(pausaEmMilissegundos)
                        .append(" milissegundos (")
                        .append(FATOR_MULTIPLICACAO_FALHA_TIMEOUT)
                        .append("x o timeout) ate voltar a mensagem pra fila")
                        .toString());
                Thread.sleep(pausaEmMilissegundos);
            } catch (InterruptedException e) {
                LOG.error("Thread.sleep() interrompido. Motivo: ", e);
                // The interrupt flag is set again, so code further up the same thread can still
                // see that the thread was interrupted.
                Thread.currentThread().interrupt();
            }
        }
    }

    /**
     * Determina o nome do trabalho na fila de spool da impressão de acordo
     * com os dados do {@link EEnvelopeImpressao}
     * 
     * @param env
     * @param isDocumentoPrincipal
     *            Se é o documento principal (DAME)
     * @return Nome do trabalho de impressão
     */
    protected String determinarPrinterJobSpoolName(final EEnvelopeImpressao env,
            final boolean isDocumentoPrincipal) {
        final String tipoDocumento = isDocumentoPrincipal ? "Principal" : "Doc. Auxiliar";

        // The job name puts together the issuer CNPJ, document number, series and document type.
        // This lets jobs in the spool queue be traced back to a document.
        return String.format(TEMPLATE_SPOOL_PRINTER_JOB_NAME,
                env.getChaveAcesso().getCnpjEmitente().toString(),
                Long.valueOf(env.getChaveAcesso().getNumrDocFiscal()),
                Integer.valueOf(env.getChaveAcesso().getSerie()),
                tipoDocumento);
    }

    /**
     * Imprime os documentos adicionais depois do DAME.
     * 
     * @param env
     * @param copias
     * @param impDocsAssociados
     * @param jpCustomList
     * @param timeout
     */
    private void imprimirDocumentosAdicionais(final EEnvelopeImpressao env,
            final int copias,
            final Impressora impDocsAssociados,
            final List<JasperPrint> jpCustomList,
            final long timeout) {

        for (final JasperPrint jpCustom : jpCustomList) {

            // Null entries in the list are skipped without a log entry.
            if (jpCustom != null) {

                final String spoolName = (env.getChaveAcesso() != null) ?
                        determinarPrinterJobSpoolName(env, false) : null;
                jpCustom.setName((spoolName != null) ? spoolName : "IMPRESSAO-OOBJ - Doc. Auxiliar");

                LOG.debug(new StringBuilder("Imprimindo doc adicional - inicio: ").append(jpCustom.getName())
                        .toString());

                try {
                    /**
                     * Se existir impressoras associadas e quantidade de cópias
                     * for > 0, vou mandar pra impressora
                     */
                    if (impDocsAssociados != null && copias > 0) {
                        final long totalTime = solicitarImpressaoJasperPrint(jpCustom,
                                impDocsAssociados,
                                bandejaNormal,
                                timeout);

                        // pausa se o envio levou menos que o tempo minimo entre consumo
                        solicitarPausaEntreConsumo(totalTime);
                    }

                    else {
                        LOG.debug("Nao imprimirei documentos associados pois nao foi possivel "
                                + "encontrar nenhuma impressora na inicializacao ou qtde de copias eh 0.");
                    }
                } catch (final JRException e) {
                    LOG.error(new StringBuilder("Nao foi possivel imprimir o boleto: ").append(e.getMessage()).toString(),
                            e);
                }

                LOG.debug(new StringBuilder("Imprimindo doc adicional - fim: ").append(jpCustom.getName())
                        .toString());
            }
        }
    }

    /**
     * Configura a impressora normal e de contingência para os envios
     * 
     * @param config
     *            {@link ConfigImpressao}
     * @param configNormal
     *            {@link ConfigImpressora}
     */
    private void configurarImpressoraNormal(final ConfigImpressao config,
            final ConfigImpressora configNormal) {
        LOG.debug(new StringBuilder("Impressora normal: ").append(this.impressoraNormal.getNome()).toString());

        // bandeja
        this.bandejaNormal = (configNormal != null) ? configNormal.getBandeja() : null;
        LOG.debug(new StringBuilder("Bandeja normal: ").append(this.bandejaNormal).toString());

        // copias
        this.copiasNormal = (configNormal != null) ? (
                (configNormal.getCopias() != null) ?
                configNormal.getCopias().intValue() : 1) : 1;

        // timeout
        this.timeoutNormal = (configNormal != null) ? configNormal.getTimeout()
                .longValue() : SEM_TIMEOUT;

        ConfigImpressora configContingencia = config.getImpressoraContingencia();
        final String strImpFs = (configContingencia != null) ? configContingencia
                .getNomeImpressora() : null;

        // impressora
        if (StringUtils.isBlank(strImpFs)) {
            LOG.warn("A impressora de contingencia nao esta"
                    + " configurada. Usarei a de impressao normal");
            this.impressoraContingencia = this.impressoraNormal;
        }

        else {
            this.impressoraContingencia = Impressora.getImpressora(strImpFs);
            if (this.impressoraContingencia == null) {
                LOG.warn(String.format("Nao consegui localizar a impressora '%s'. "
                        + "Tentarei usar a normal para impressao FS.", strImpFs));
                this.impressoraContingencia = this.impressoraNormal;
            }
        }
        LOG.debug(new StringBuilder("Impressora FS: ").append(this.impressoraContingencia.getNome()).toString());

        // bandeja
        final String strBandFs = (configContingencia != null) ? configContingencia.getBandeja() : null;
        // The normal tray is inherited only when both the contingency printer name and its tray
        // are blank. If a contingency printer is named without a tray, the tray stays null.
        this.bandejaContingencia = (StringUtils.isBlank(strImpFs) && StringUtils.isBlank(strBandFs))
                ? this.bandejaNormal : strBandFs;
        LOG.debug(new StringBuilder("Bandeja FS: ").append(this.bandejaContingencia).toString());

        // copias
        this.copiasContingencia = (configContingencia != null) ? (
                (configContingencia.getCopias() != null) ? configContingencia.getCopias()
                .intValue() : 2) : 2;

        // timeout
        this.timeoutContingencia = (configContingencia != null) ? configContingencia.getTimeout()
                .longValue() : SEM_TIMEOUT;

        // utilizarImplementacaoJasperParaImpressao
        this.impressoraNormal.setUtilizarImplementacaoJasperParaImpressao(config.isUtilizarImplementacaoJasperParaImpressao());
        this.impressoraContingencia.setUtilizarImplementacaoJasperParaImpressao(config.isUtilizarImplementacaoJasperParaImpressao());

        // setMediaSizeName
        if (configNormal != null) {
            this.impressoraNormal.setMediaSizeName(configNormal.getPapelMediaSizeName());
        }
        if (configContingencia != null) {
            this.impressoraContingencia.setMediaSizeName(configContingencia.getPapelMediaSizeName());
        }
    }

    /**
     * Obtém um objeto auxiliar do tipo {@link ServicoImpressaoSpoolerAuxiliarDto}
     * de acordo com o que foi definido para o serviço nas configurações iniciais
     * 
     * @param tpEmis
     *            Tipo de emissão de NF-e
     * @return {@link ServicoImpressaoSpoolerAuxiliarDto}
     */
    protected ServicoImpressaoSpoolerAuxiliarDto getDto(TIPO_EMISSAO tpEmis) {

        /**
         * Caso nenhuma impressora tenha sido localizada
         */
        if (impressoraNormal == null) {
            return new ServicoImpressaoSpoolerAuxiliarDto(null,
                    null,
                    1,
                    SEM_TIMEOUT,
                    null);
        }
        /**
         * Período de contingência
         */
        else if (tpEmis.isContingenciaImpressaoPrevia()) {
            return new ServicoImpressaoSpoolerAuxiliarDto(impressoraContingencia,
                    bandejaContingencia,
                    copiasContingencia,
                    timeoutContingencia,
                    impressoraNormal);
        }
        /**
         * Normal
         */
        else {
            return new ServicoImpressaoSpoolerAuxiliarDto(impressoraNormal,
                    bandejaNormal,
                    copiasNormal,
                    timeoutNormal,
                    impressoraNormal);
        }
    }

    /**
     * Objeto auxiliar para armazenar variáveis de impressão de acordo com o tipo 
     * de emissão do documento sendo impresso (normal ou contingência)
     */
    static class ServicoImpressaoSpoolerAuxiliarDto {

        /**
         * Impressora principal para a impressao do DAME (ou DANFE).
         */
        private Impressora impressora;

        /**
         * Bandeja da impressão
         */
        private String bandeja;

        /**
         * Nr. cópias
         */
        private int copias;

        /**
         * Timeout em milissegundos
         */
        private long timeout;

        /**
         * Impressora secundária, utilizada para os documentos adicionais.
         */
        private Impressora impDocsAssociados;

        public ServicoImpressaoSpoolerAuxiliarDto(Impressora impressora, String bandeja, int copias,
                long timeout, Impressora impDocsAssociados) {
            super();
            this.impressora = impressora;
            this.bandeja = bandeja;
            this.copias = copias;
            this.timeout = timeout;
            this.impDocsAssociados = impDocsAssociados;
        }

        public Impressora getImpressora() {
            return impressora;
        }

        public void setImpressora(Impressora impressora) {
            this.impressora = impressora;
        }

        public String getBandeja() {
            return bandeja;
        }

        public void setBandeja(String bandeja) {
            this.bandeja = bandeja;
        }

        public int getCopias() {
            return copias;
        }

        public void setCopias(int copias) {
            this.copias = copias;
        }

        public long getTimeout() {
            return timeout;
        }

        public void setTimeout(long timeout) {
            this.timeout = timeout;
        }

        public Impressora getImpDocsAssociados() {
            return impDocsAssociados;
        }

        public void setImpDocsAssociados(Impressora impDocsAssociados) {
            this.impDocsAssociados = impDocsAssociados;
        }
    }
}
