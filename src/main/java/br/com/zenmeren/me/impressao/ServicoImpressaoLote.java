/*
 * Builds print batches from the electronic documents in an envelope and sends them to a printer.
 * For each eligible document it renders the DANFE report, plus any extra custom documents, into
 * JasperPrint objects. It groups these into parts of pdfLimite documents, writes each part to a
 * temporary PDF and prints it, retrying on failure. After each printed part it saves the index to
 * resume from, keyed by JMS message ID. When the loop ends it sends one status message covering
 * all processed documents to the static enqueuer. The constructor resolves the fallback printer
 * and the copy count that imprimir relies on.
 */
package br.com.zenmeren.me.impressao;

import br.com.zenmeren.afp.FactoryUtil;
import br.com.zenmeren.dfeholder.enums.StatusImpressao;
import br.com.zenmeren.impressao.NomeAPIImpressao;
import br.com.zenmeren.me.entidade.ELoteMensagemEletronicaPojo;
import br.com.zenmeren.me.entidade.EMensagemEletronicaPojo;
import br.com.zenmeren.me.entidade.envelope.EEnvelopeImpressaoEmLoteCartaCorrecao;
import br.com.zenmeren.me.entidade.envelope.EEnvelopeLoteImpressao;
import br.com.zenmeren.me.impressao.dto.GeradorDameDtoFactory;
import br.com.zenmeren.me.impressao.exception.ImpressaoException;
import br.com.zenmeren.me.impressao.servicos.ImpressaoLote;
import br.com.zenmeren.relatorio.RRelatorioJasper;
import br.com.zenmeren.util.Arquivo;
import br.com.zenmeren.util.config.Config;
import br.com.zenmeren.util.config.ConfigPool;
import br.com.zenmeren.util.enums.CONFIG_ARQUIVO;
import br.com.zenmeren.util.fila.Enfileirador;
import br.com.zenmeren.util.fila.EnfileiradorInsistente;
import br.com.zenmeren.util.fila.EnfileiramentoException;

import gov.sefaz.util.Impressora;

import java.io.File;
import java.io.IOException;
import java.util.ArrayList;
import java.util.Date;
import java.util.HashMap;
import java.util.List;
import java.util.Map;

import javax.print.PrintException;

import net.sf.jasperreports.engine.JRException;
import net.sf.jasperreports.engine.JasperPrint;

import org.apache.commons.collections.CollectionUtils;
import org.apache.commons.lang3.NotImplementedException;
import org.apache.commons.lang3.StringUtils;
import org.apache.commons.lang3.math.NumberUtils;
import org.apache.xmlbeans.XmlException;
import org.slf4j.Logger;
import org.slf4j.LoggerFactory;

/**
 * 
 * <p>
 * 
 * <b>Class:</b> ServicoImpressaoLote<br>
 * <b>Description:</b> Classe responsável pela formação e envio do Lote para a
 * impressora<br>
 * 
 */
public class ServicoImpressaoLote implements ImpressaoLote {

    private static final Logger LOG = LoggerFactory.getLogger(ServicoImpressaoLote.class);

    /* CONSTANTES -------------------------------------------------------------------------------- */

    /**
     * Constante que representa o número máximo de tentativas de imprimir
     * um lote.
     */
    private static final int MAX_TENTATIVAS_IMPRESSAO = 500;

    /**
     * Define o tempo entre tentativas de imprimir o lote
     */
    private static final int TEMPO_ESPERA_TENTATIVAS_MS = 1500;

    /**
     * Fallback printer that imprimir uses when the printer named in the call cannot be found. It
     * is null when no printer could be located, and then parts are only written to PDF.
     */
    private Impressora impNormal;
    /**
     * Read from config only when a fallback printer was found. It is logged here but not passed to
     * the print calls in this class.
     */
    private String bandejaNormal;
    private NomeAPIImpressao api;
    private final GeradorDameDelegator geradorDame;
    /**
     * Static and shared by every instance. Each constructor registers its config through
     * addGeradorCustomizado, and gerarBoleto uses it to render the extra documents.
     */
    private static final GeradorCustomizadoDelegator CUSTOM_DELEGATOR = FactoryUtil.getFactory()
            .get(GeradorCustomizadoDelegator.class);

    /* VARIAVEIS PROTEGIDAS */
    protected static final Enfileirador ENFILEIRADOR_UPDATER = new EnfileiradorInsistente(null,
            "oobj_nfe_impressao_lote_updater");
    /**
     * Counts documents per part, not JasperPrints. One document can add several JasperPrints
     * (DANFE copies plus extras), so a part's PDF can hold more reports than this number.
     */
    protected int pdfLimite;

    /* VARIAVEIS PRIVADAS */
    private int numCopias;
    private File pastaDame;
    private boolean salvarPdfImpressaoLote;
    /**
     * Properties store that maps each JMS message ID to the index where printing should resume.
     * salvarIndicePendente rewrites it after every successfully printed part.
     */
    private static final Config IMPRESSAO_PENDENTES =
            ConfigPool.getConfig(CONFIG_ARQUIVO.IMPRESSOES_PENDENTES.getNomeConfig());

    /* METODOS ----------------------------------------------------------------------------------- */
    /**
     * Construtor padrao
     * @param config - configuração de impressão
     */
    public ServicoImpressaoLote(ConfigImpressao config) {
        this.pdfLimite = config.getPDFLimite();
        this.api = config.getApi();
        this.geradorDame = new GeradorDameDelegator(config);
        this.pastaDame = config.getPastaDame();
        this.salvarPdfImpressaoLote = config.isSalvarPdfImpressaoLote();

        // Configurar impressora normal
        ConfigImpressora configImpressoraNormal = config.getImpressoraNormal();
        // Stays null when there is no printer config, and that sends the code into the
        // default-printer branch below.
        String strImpNormal = configImpressoraNormal != null ? configImpressoraNormal.getNomeImpressora() : null;
        // When no printer configuration or no number of copies is given, a single copy is printed.
        numCopias = configImpressoraNormal != null && configImpressoraNormal.getCopias() != null
                ? configImpressoraNormal.getCopias().intValue() : 1;

        // Fallback order: a blank name uses the system default; an unknown name logs an error and
        // uses the default; if no default exists either, impNormal stays null.
        if (StringUtils.isBlank(strImpNormal)) {
            LOG.warn("A impressora de DAME normal nao esta configurada!");
            impNormal = Impressora.getImpressoraPadrao();
        } else {
            impNormal = Impressora.getImpressora(strImpNormal);
            if (impNormal == null) {
                LOG.error(String.format("Nao consegui localizar a impressora '%s'. Tentarei usar a padrao.", strImpNormal));
                impNormal = Impressora.getImpressoraPadrao();
            }
        }
        if (impNormal == null) {
            LOG.error("Nao consegui localizar nenhuma impressora. Sera gerado somente o PDF (se configurado).");
        } else {
            LOG.debug(new StringBuilder("Impressora normal: ").append(impNormal.getNome()).toString());
            bandejaNormal = configImpressoraNormal != null ? configImpressoraNormal.getBandeja() : null;
            LOG.debug(new StringBuilder("Bandeja normal: ").append(bandejaNormal).toString());
        }
        // Runs on every construction because the delegator is static, so each new service adds its
        // config to the shared delegator.
        GeradorCustomizadoDelegator.addGeradorCustomizado(config);
    }

    /**
     * Metodo principal responsável por formar e enviar o Lote para a impressora
     */
    @Override
    public void processar(EEnvelopeLoteImpressao env, String impressora, int indiceInicialImpressao,
            String jmsMessageID) {
        List<EMensagemEletronicaPojo> dfes = env.getDfes();

        // With an empty or null list nothing is printed and no status is queued.
        if (CollectionUtils.isNotEmpty(dfes)) {
            this.popularListaJasper(env, impressora, indiceInicialImpressao, jmsMessageID);
        } else {
            LOG.debug("Lista de IDs de ME vazias! Sem impressão");
        }

        LOG.info(new StringBuilder("Finalizada geração de PDFs para thread: ")
                .append(Thread.currentThread().getName()).toString());
    }

    /**
     * Popula a lista de JasperPrint a partir dos documentos fiscais e imprime o lote em partes
     */
    private void popularListaJasper(EEnvelopeLoteImpressao env, String impressora, int indiceInicial, String jmsMessageID) {
        List<JasperPrint> docsToPrint = new ArrayList<>();
        int totalJaImpressoAux = indiceInicial;
        int parte = 0;
        List<EMensagemEletronicaPojo> dfes = env.getDfes();
        // The part count is computed over the whole list, not from indiceInicial, so it is only
        // used for logging. For example, 25 documents with pdfLimite 10 gives ceil(2.5) = 3.
        double total = Math.ceil((double) dfes.size() / this.pdfLimite);
        LOG.info(String.format("A thread %s ira gerar PDF em %.0f partes", Thread.currentThread().getName(), total));

        // A HashMap, so the queued status entries do not follow document order. A document whose
        // status is set twice keeps only its last value.
        Map<EMensagemEletronicaPojo, ELoteMensagemEletronicaPojo.STATUS_ME> loteIdsStatus = new HashMap<>();
        List<Integer> numDFe = new ArrayList<>();

        for (int i = indiceInicial; i < dfes.size(); i++) {
            EMensagemEletronicaPojo eMensagem = dfes.get(i);
            // Pegar lote ativo da nota para imprimir somente os documentos
            // com status valido para este processamento
            ELoteMensagemEletronicaPojo lote = eMensagem.getLoteMeVigente();
            try {
                // Para a impressao de DFes via EPC, deve-se levar em consideracao os campos nRegDPEC
                // e dataEnvioDpec
                if ((lote.getStatus() != null && lote.getStatus().isStatusHabilitadoParaImpressaoLote())
                        || ((lote.getNRegDpec() != null && lote.getDataEnvioDpec() != null))) {
                    numDFe.add(eMensagem.getNumrDocumentoFiscal());
                    gerarDanfe(docsToPrint, eMensagem, env);
                    gerarBoleto(docsToPrint, eMensagem);
                    // A document with a DPEC registration number is marked IMPRESSA_EPC; any other
                    // is marked IMPRESSA.
                    loteIdsStatus.put(eMensagem, lote.getNRegDpec() == null
                            ? ELoteMensagemEletronicaPojo.STATUS_ME.IMPRESSA
                            : ELoteMensagemEletronicaPojo.STATUS_ME.IMPRESSA_EPC);
                } else {
                    LOG.info(eMensagem.getChaveAcesso() + " nao esta apta a ser impressa em lote");
                    // Not printed: the document keeps its current lote status and no print status is
                    // queued for it.
                }

                // Documents that fail the check still count toward the limit. Trace with
                // indiceInicial 5 and pdfLimite 10: the split happens at i = 14, so the part
                // covers indices 5..14, and the counter becomes 15.
                if (i + 1 >= totalJaImpressoAux + this.pdfLimite) {
                    totalJaImpressoAux += this.pdfLimite;
                    ++parte;
                    // Passes i so that salvarIndicePendente stores i+1, which is the first index
                    // of the next part. In the trace above that is 15.
                    imprimirLote(impressora, jmsMessageID, numDFe, docsToPrint, parte, (i), 1);
                    // Both lists are emptied after imprimirLote returns, whether or not the part
                    // was printed, so the next part starts empty.
                    docsToPrint.clear();
                    numDFe.clear();
                }
            } catch (Exception e) {
                // Any failure from the status check, rendering or printing ends up here. If
                // getLoteMeVigente returned null, the status check itself throws and no status is
                // recorded for that document.
                LOG.error(new StringBuilder("Erro ao processar ID '").append(env.getDfes().get(i))
                        .append("' da tabela eng_mensagem_eletronica").toString(), e);
                if (lote != null) {
                    // This overrides an IMPRESSA value already stored for the document when the
                    // failure happened after it was marked.
                    loteIdsStatus.put(eMensagem, ELoteMensagemEletronicaPojo.STATUS_ME.FALHA_IMPRESSAO);
                }
            }
        }

        // Prints the trailing part that is smaller than the limit. It passes dfes.size(), so the
        // stored resume value is size+1; for 25 documents that is 26.
        if (CollectionUtils.isNotEmpty(docsToPrint)) {
            ++parte;
            imprimirLote(impressora, jmsMessageID, numDFe, docsToPrint, parte, dfes.size(), 1);
        }

        // Runs once, after every part has been attempted, so statuses are queued only at the end
        // of the batch.
        enfileirarStatusImpressao(loteIdsStatus);
    }

    /**
     * Método responsável pela impressão do lote. <br>
     * Esse método utiliza a Recursividade. Se existir algum erro de impressão,
     * será feita uma nova tentativa, até o limite de MAX_TENTATIVAS_IMPRESSAO.
     *
     * @param impressora - impressora na qual o lote será impresso
     * @param docsToPrint - Lista de documentos d eimpressão
     * @param parte - A parte do lote a ser impresso
     * @param count - Contador de tentativas de imprimir o lote
     */
    protected void imprimirLote(String impressora, String jmsMessageID, List<Integer> numsToPrint,
            List<JasperPrint> docsToPrint, int parte, int indice, int count) {

        // Callers start count at 1, so a part gets at most MAX_TENTATIVAS_IMPRESSAO attempts in
        // total.
        LOG.info(String.format("Tentativa %s de %s de impressão em lote da parte %s", count, MAX_TENTATIVAS_IMPRESSAO,
                parte));
        try {
            // If the PDF cannot be generated, a PrintException is thrown and the part is retried.
            File pdf = gerarPDFEmDisco(docsToPrint, parte);
            imprimir(pdf, impressora);
            // The resume index is saved only after a successful print. A part that fails on every
            // attempt leaves the previously saved index in place.
            salvarIndicePendente(jmsMessageID, indice);
        } catch (PrintException e) {
            // Each retry is a recursive call that adds a stack frame, up to 500 deep. With 1500 ms
            // between attempts, the waits add up to about 499 × 1.5 s ≈ 12.5 minutes.
            if (count < MAX_TENTATIVAS_IMPRESSAO) {
                LOG.warn(String.format("Falha na impressão da parte %s. Aguardando %s segundos", parte,
                        TEMPO_ESPERA_TENTATIVAS_MS), e);
                try{
                    Thread.sleep(TEMPO_ESPERA_TENTATIVAS_MS);
                } catch (InterruptedException interrupted) {
                    // Restores the interrupt flag and still retries. While the flag is set, each
                    // later sleep throws at once, so the remaining retries run without waiting.
                    Thread.currentThread().interrupt();
                    LOG.warn(interrupted.getMessage(), interrupted);
                    LOG.warn(e.getMessage(), e);
                }
                count++;
                imprimirLote(impressora, jmsMessageID, numsToPrint, docsToPrint, parte, indice, count);
            } else {
                LOG.warn(new StringBuilder("Falha na impressão, não haverá nova tentativa da parte ").append(parte)
                        .toString(), e);
            }
        }
    }

    /**
     * Metto usado para imprimir o arquivo PDF
     * @param pdf - arquivo PDF
     * @param impressora - A impressora na qual o documento será impresso
     */
    private void imprimir(File pdf, String impressora) throws PrintException {
        // The named printer is looked up on every call. The same PDF is sent once per configured
        // copy, to the named printer or else to the fallback.
        Impressora imp = Impressora.getImpressora(impressora);
        for (int i = 0; i < this.numCopias; i++) {
            LOG.info(String.format("Imprimindo cópia %s de %s", i + 1, this.numCopias));
            if (imp != null) {
                LOG.debug(new StringBuilder("Enviando arquivo para o spool da impressora: ").append(imp.getNome())
                        .toString());
                imp.imprimir(pdf, api);
            } else {
                if ((impNormal != null)) {
                    LOG.debug(new StringBuilder("Enviando arquivo para o spool da impressora: ")
                            .append((impNormal.getNome())).toString());
                    impNormal.imprimir(pdf, api);
                } else {
                    LOG.info("PDF não será enviado para o spool pois não foi possível detectar impressora");
                }
            }
        }
    }

    private void salvarIndicePendente(String jmsMessageID, Integer indice) {
        try {
            // Stores the index after the last printed document as text, so a restart can continue
            // from there.
            IMPRESSAO_PENDENTES.setProperty(jmsMessageID, Integer.toString(indice+1));
            IMPRESSAO_PENDENTES.salvar();
        } catch (IOException e) {
            // A failed save is only logged; printing is not affected.
            LOG.error("Ocorreu um erro ao salvar indice de impressao pendente", e);
        }
    }

    private void enfileirarStatusImpressao(Map<EMensagemEletronicaPojo, ELoteMensagemEletronicaPojo.STATUS_ME> loteIdsStatus) {
        // An empty map means nothing was processed, so no message is enqueued.
        if (loteIdsStatus.isEmpty()) {
            return;
        }
        try {
            StringBuilder msg = new StringBuilder("");
            for (Map.Entry<EMensagemEletronicaPojo, ELoteMensagemEletronicaPojo.STATUS_ME> loteIdStatus : loteIdsStatus.entrySet()) {
                msg.append(loteIdStatus.getKey().getLoteMeVigente().getId());
                msg.append("/");
                // Only FALHA_IMPRESSAO maps to the failure code; IMPRESSA and IMPRESSA_EPC both
                // map to the IMPRESSO code.
                msg.append((loteIdStatus.getValue() == ELoteMensagemEletronicaPojo.STATUS_ME.FALHA_IMPRESSAO)
                        ? StatusImpressao.FALHA_IMPRESSAO.getCodigo()
                        : StatusImpressao.IMPRESSO.getCodigo());
                msg.append("/");
                msg.append(loteIdStatus.getKey().getModelo().name());
                msg.append("/");
                msg.append(loteIdStatus.getKey().getChaveAcessoString());
                msg.append("/");
                msg.append(loteIdStatus.getKey().getAmbiente().getValue());
                msg.append(",");
            }
            // Entries have the form loteId/statusCode/modelo/chave/ambiente and are joined by
            // commas, with the trailing comma cut off.
            ENFILEIRADOR_UPDATER.enfileirar(msg.substring(0, msg.length() - 1));
        } catch (EnfileiramentoException e) {
            // An enqueue failure is only logged, and the method returns normally.
            LOG.error(e.getMessage(), e);
        }
    }

    /**
     * Responsável para gerar instância do JasperPrint da DANFE
     */
    private void gerarDanfe(List<JasperPrint> docsToPrint, EMensagemEletronicaPojo eMensagem, EEnvelopeLoteImpressao env)
            throws XmlException {
        Long nProt;
        Date dataProc;
        String mensagemFisco = null;
        ELoteMensagemEletronicaPojo lote = eMensagem.getLoteMeVigente();
        // DPEC documents use the registration number and send date in place of the protocol number
        // and processing date, and mensagemFisco stays null for them.
        if (lote.getNRegDpec() == null) {
            nProt = lote.getNProtAutorizacao();
            dataProc = lote.getLote().getDataHoraProcessamento();
            mensagemFisco = lote.getMensagemFisco();
        } else {
            nProt = lote.getNRegDpec();
            dataProc = lote.getDataEnvioDpec();
        }
        JasperPrint danfeJasper = this.geradorDame.gerarDameDto(
                GeradorDameDtoFactory.criarGeradorDameDto(eMensagem.getXmlVigente(), eMensagem.getVersaoMe(),
                                                   eMensagem.getXmlConteudoCustomizado(), nProt,
                                                   dataProc, mensagemFisco, eMensagem.getDadosPix(),
                                                   env.getCopiasDfePainel()));

        // Saved as an extra PDF named by the unmasked access key, only when saving is enabled and
        // a folder is set.
        if (this.salvarPdfImpressaoLote && this.pastaDame != null) {
            byte[] bytesDame = RRelatorioJasper.geraRelatorioPDF(danfeJasper);
            Arquivo.salvarArquivoPdf(this.pastaDame, bytesDame, eMensagem.getChaveAcesso().getNoMask());
        } else {
            LOG.debug("PDF nao sera salvo na pasta pois o parametro 'salvarPdf' nao esta configurado "
                    + "no config-motor ou 'pastaPdf' nao foi informado");
        }

        // The document is linked to its XML only long enough to read the observation field, then
        // its previous linked state is restored.
        boolean isXMLLinked = eMensagem.isXmlLinked();
        eMensagem.ligarAoXml(true);
        String obsCont = eMensagem.getObsCont("copiasDadfe");
        eMensagem.ligarAoXml(isXMLLinked);

        // A numeric copiasDadfe adds the same JasperPrint that many times: "3" gives three entries
        // and "0" gives none. Any non-numeric value, including null, adds one entry.
        if (NumberUtils.isNumber(obsCont)) {
            int copiasDadfe = Integer.parseInt(obsCont);

            for (int j = 0; j < copiasDadfe; j++) {
                docsToPrint.add(danfeJasper);
            }
        } else {
            docsToPrint.add(danfeJasper);
        }
    }

    /**
     * Responsável para gerar instância do JasperPrint do Boleto
     */
    private void gerarBoleto(List<JasperPrint> docsToPrint, EMensagemEletronicaPojo eMensagem)
            throws ImpressaoException, BoletoComDadosInvalidosException {
        Map<String, JasperPrint> docsAdicionais = null;

        // With Pix data the delegator receives it as well. When at least one document comes back,
        // the Pix data is cleared from the message.
        if (StringUtils.isNotEmpty(eMensagem.getDadosPix())) {
            docsAdicionais = CUSTOM_DELEGATOR.gerarDocumentos(eMensagem.getTipoConteudoCustomizado(),
                    eMensagem.getXmlConteudoCustomizado(), eMensagem.getXmlVigente(), eMensagem.getDadosPix());
            if (docsAdicionais.size() > 0) {
                eMensagem.setDadosPix(null);
            }
        } else {
            docsAdicionais = CUSTOM_DELEGATOR.gerarDocumentos(eMensagem.getTipoConteudoCustomizado(),
                    eMensagem.getXmlConteudoCustomizado(), eMensagem.getXmlVigente());
        }
        // Only the map values are used, and the map's iteration order decides their order in the
        // PDF.
        for (Map.Entry<String, JasperPrint> docsAdicionaisEntry : docsAdicionais.entrySet()) {
            docsToPrint.add(docsAdicionaisEntry.getValue());
        }
    }

    /**
     * Responsavel por gerar o arquivo PDF em disco para poder imprimir depois
     */
    private File gerarPDFEmDisco(List<JasperPrint> jasperPrints, int parte) throws PrintException {
        try {
            if (CollectionUtils.isNotEmpty(jasperPrints)) {
                String nomeThread = Thread.currentThread().getName();
                // Pads the part number to two digits, so part 3 gives "03" and part 12 gives "12".
                // The temp file name then looks like IMPRESSAO-<THREAD>-03-<random>.pdf.
                String parteString = parte < 10 ? new StringBuilder("0").append(parte).toString()
                        : new StringBuilder().append(parte).toString();
                String tmpdir = System.getProperty("java.io.tmpdir");
                File tempPDFFile = File.createTempFile(String.format("IMPRESSAO-%s-%s-", nomeThread.toUpperCase(), parteString),
                        ".pdf",
                        new File(tmpdir));
                LOG.info(new StringBuilder("Salvando PDF em disco: ")
                        .append(tempPDFFile.getAbsolutePath()).toString());
                File pdfSalvo = RRelatorioJasper.gerarRelatorioPDFEmDisco(jasperPrints, tempPDFFile.getAbsolutePath());

                LOG.info(new StringBuilder("Arquivo gerado em disco: ").append(pdfSalvo.getAbsolutePath()).toString());
                return pdfSalvo;
            } else {
                // With an empty list no file is created, and the method returns null.
                LOG.warn("Lista de jasper vazia, nenhum documento sera impresso");
            }
        } catch (IOException e) {
            LOG.error("Ocorreu um erro ao salvar PDF em disco de um lote", e);
            // IOException and JRException are both wrapped in PrintException, which makes
            // imprimirLote retry the part.
            throw new PrintException("Ocorreu um erro ao salvar PDF em disco de um lote", e);
        } catch (JRException e) {
            LOG.error("Ocorreu um erro ao gerar PDF em disco de um lote", e);
            throw new PrintException("Ocorreu um erro ao gerar PDF em disco de um lote", e);
        }
        return null;
    }

    @Override
    public void processar(EEnvelopeImpressaoEmLoteCartaCorrecao env, String impressora, int indiceInicialImpressao,
            String jmsMessageID, boolean imprimirNfe) {
        // This service supports only the standard envelope; this overload always throws.
        throw new NotImplementedException("Esse metodo e usado somente para impressao com Carta de Correcao");
    }

    /**
     * @return the geradorDame
     */
    public GeradorDameDelegator getGeradorDame() {
        return geradorDame;
    }
}
