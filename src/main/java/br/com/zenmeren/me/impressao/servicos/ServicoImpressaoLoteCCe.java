/*
 * Prints a batch of NF-e envelopes with their correction letters (CCe) in parts. For each envelope
 * from the start index it builds one JasperPrint: the DANFE with a DACCE page appended, the DANFE
 * alone, or the DACCE alone, depending on imprimirNfe and on whether a CCe exists. It collects
 * these until the part limit is reached. Each full part, and any remainder after the loop, goes to
 * the inherited imprimirLote, and the NF-e envelopes in that part are then marked IMPRESSO through
 * the static updater queue. Failures are marked FALHA_IMPRESSAO per envelope, but only when
 * imprimirNfe is set.
 */
package br.com.zenmeren.me.impressao.servicos;

import br.com.zenmeren.dfeholder.enums.StatusImpressao;
import br.com.zenmeren.me.entidade.envelope.EEnvelopeImpressao;
import br.com.zenmeren.me.entidade.envelope.EEnvelopeImpressaoCartaCorrecao;
import br.com.zenmeren.me.entidade.envelope.EEnvelopeImpressaoComCartaCorrecao;
import br.com.zenmeren.me.entidade.envelope.EEnvelopeImpressaoEmLoteCartaCorrecao;
import br.com.zenmeren.me.entidade.envelope.EEnvelopeLoteImpressao;
import br.com.zenmeren.me.impressao.ConfigImpressao;
import br.com.zenmeren.me.impressao.GeradorDacceNfe;
import br.com.zenmeren.me.impressao.GeradorDameDelegator;
import br.com.zenmeren.me.impressao.ServicoImpressaoLote;
import br.com.zenmeren.me.impressao.dto.GeradorDameDtoFactory;
import br.com.zenmeren.util.fila.EnfileiramentoException;

import java.io.FileNotFoundException;
import java.util.ArrayList;
import java.util.List;
import java.util.Objects;

import net.sf.jasperreports.engine.JRException;
import net.sf.jasperreports.engine.JRPrintPage;
import net.sf.jasperreports.engine.JasperPrint;

import org.apache.commons.collections.CollectionUtils;
import org.apache.commons.lang3.NotImplementedException;
import org.apache.xmlbeans.XmlException;
import org.slf4j.Logger;
import org.slf4j.LoggerFactory;

public class ServicoImpressaoLoteCCe extends ServicoImpressaoLote {

    private static final Logger LOG = LoggerFactory.getLogger(ServicoImpressaoLoteCCe.class);

    /**
     * Builds the DACCE pages; it is created once per service from the same configuration that is
     * passed to the superclass.
     */
    private final GeradorDacceNfe geradorDacceNfe;

    public ServicoImpressaoLoteCCe(ConfigImpressao config) {
        super(config);
        geradorDacceNfe = new GeradorDacceNfe(config);
    }

    @Override
    public void processar(EEnvelopeImpressaoEmLoteCartaCorrecao env, String impressora, int indiceInicialImpressao, String jmsMessageID, boolean imprimirNfe) {

        List<EEnvelopeImpressaoComCartaCorrecao> envelopes = env.getEnvelopesImpressaoComCartaCorrecao();

        // An empty or null envelope list prints nothing and enqueues no status.
        if (CollectionUtils.isNotEmpty(envelopes)) {
            popularListaJasper(envelopes, impressora, indiceInicialImpressao, jmsMessageID, imprimirNfe);
        } else {
            LOG.debug("Lista de IDs de ME vazias! Sem impressão");
        }

        LOG.info("Finalizada geração de PDFs para thread: {}", Thread.currentThread().getName());
    }

    private void popularListaJasper(List<EEnvelopeImpressaoComCartaCorrecao> envs, String impressora, int indiceInicial,
                                    String jmsMessageID, boolean imprimirNfe) {
        List<JasperPrint> docsToPrint = new ArrayList<>();
        final int pdfLimiteComCCe = getPdfLimiteComCCe(imprimirNfe);
        int totalJaImpressoAux = indiceInicial;
        int parte = 0;
        // Used only for the log line, and it counts every envelope, not just those from the start
        // index. Example: 12 envelopes with a part size of 5 gives ceil(12 / 5.0) = 3.
        double total = Math.ceil((double) envs.size() / pdfLimiteComCCe);

        LOG.info("A thread {} ira gerar PDF em {} partes ", Thread.currentThread().getName(), total);

        /*
         * Números dos DF-e incluídos na parte que está sendo montada
         */
        List<Integer> numDFe = new ArrayList<>();
        // NF-e envelopes in the part being built, marked IMPRESSO once the part is printed.
        List<EEnvelopeImpressao> envsParte = new ArrayList<>();

        // Fills docsToPrint, numDFe and envsParte in place and prints every full part; whatever
        // remains in them afterwards is the last, partial part.
        parte = getParte(envs, impressora, indiceInicial, jmsMessageID, imprimirNfe, docsToPrint, pdfLimiteComCCe, totalJaImpressoAux, parte, numDFe, envsParte);

        if (CollectionUtils.isNotEmpty(docsToPrint)) {
            // The remainder part passes the list size where full parts pass the current index.
            parte++;
            imprimirLote(impressora, jmsMessageID, numDFe, docsToPrint, parte, envs.size(), 1);
            for (EEnvelopeImpressao envParte : envsParte) {
                enfileirarStatusImpressao(envParte, StatusImpressao.IMPRESSO);
            }
        }
    }

    private int getParte(List<EEnvelopeImpressaoComCartaCorrecao> envs, String impressora, int indiceInicial, String jmsMessageID, boolean imprimirNfe,
                         List<JasperPrint> docsToPrint, int pdfLimiteComCCe, int totalJaImpressoAux, int parte, List<Integer> numDFe,
                         List<EEnvelopeImpressao> envsParte) {
        // Envelopes before indiceInicial are skipped, and part boundaries are counted from that
        // index too, because totalJaImpressoAux starts there.
        for (int i = indiceInicial; i < envs.size(); i++) {
            EEnvelopeImpressaoComCartaCorrecao env = envs.get(i);

            try {

                Integer numero = env.getNumero();
                // The number is recorded before generation, so it stays in the part's list even
                // when this envelope's documents fail.
                if(Objects.nonNull(numero)){
                    numDFe.add(numero);
                }

                boolean sucesso = gerarDAs(docsToPrint, env, imprimirNfe);
                // In CCe-only mode (imprimirNfe false) no status is enqueued, neither a failure
                // nor a later IMPRESSO.
                if (!sucesso && imprimirNfe) {
                    enfileirarStatusImpressao(env.getEnvelopeImpressao(), StatusImpressao.FALHA_IMPRESSAO);
                } else if (imprimirNfe) {
                    envsParte.add(env.getEnvelopeImpressao());
                }

                /*
                 * É preciso montar o PDF com até o pdf.limite DANFEs + quantidade de DACCEs
                 */
                if (sucesso && (i + 1) >= (totalJaImpressoAux + pdfLimiteComCCe)) {

                    /*
                     * Quantidade de documentos já processados
                     */
                    totalJaImpressoAux += pdfLimiteComCCe;
                    // Boundary example with indiceInicial 0 and a part size of 5: at i = 4, 5 >= 0
                    // + 5, so part 1 prints and the threshold moves to 10; at i = 9 part 2 prints.
                    // The check needs sucesso and uses >=, so if envelope 4 failed, the part
                    // closes at i = 5 instead and still holds five documents.
                    parte++;

                    imprimirLote(impressora, jmsMessageID, numDFe, docsToPrint, parte, i, 1);

                    // Clearing after printing starts the next part empty; the same list instances
                    // are shared with popularListaJasper.
                    docsToPrint.clear();
                    numDFe.clear();

                    // Every NF-e envelope of the part is marked IMPRESSO.
                    for (EEnvelopeImpressao envParte : envsParte) {
                        enfileirarStatusImpressao(envParte, StatusImpressao.IMPRESSO);
                    }
                    envsParte.clear();
                }
            } catch (Exception e) {
                // Any exception for one envelope, including one raised while printing a part, is
                // logged, and the loop continues with the next envelope.
                LOG.error("Erro ao processar NFe de chave acesso '{}'", env.getEnvelopeImpressao().getChaveAcesso(), e);
                if(imprimirNfe) {
                    enfileirarStatusImpressao(env.getEnvelopeImpressao(), StatusImpressao.FALHA_IMPRESSAO);
                }
            }
        }
        return parte;
    }

    private int getPdfLimiteComCCe(boolean imprimirNfe) {
        final int pdfLimiteComCCe;
        if(imprimirNfe) {
            // Example: with pdfLimite 10 a part holds 5 envelopes when each contributes a DANFE
            // (plus a DACCE page if it has a CCe), and 10 when only DACCEs are printed; an odd
            // limit rounds down, so 11 gives 5.
            pdfLimiteComCCe = pdfLimite / 2;
        } else {
            pdfLimiteComCCe = pdfLimite;
        }
        return pdfLimiteComCCe;
    }

    @Override
    public void processar(EEnvelopeLoteImpressao env, String impressora, int indiceInicialImpressao, String jmsMessageID) {
        throw new NotImplementedException("Esse envelope e usado somente para impressao sem Carta de Correcao");
    }

    private JasperPrint gerarDanfe(EEnvelopeImpressao env) {

        GeradorDameDelegator geradorDame = getGeradorDame();
        if (Objects.isNull(geradorDame)) {
            LOG.error("Não encontrei o Gerador da Dame de NFe");
            // Returns null instead of throwing; gerarDAs then treats that as a failure.
            return null;
        }

        JasperPrint jp = null;
        try {
            LOG.debug("Gerando DAME da ME: {} - inicio", env.getChaveAcesso().getNoMask());
            // Copies the XML, version, custom content, protocol number and date, fiscal message
            // and panel copy count from the envelope into the generator's DTO.
            jp = geradorDame.gerarDameDto(GeradorDameDtoFactory.criarGeradorDameDto(
                    env.getXmlMensagemEletronica(),
                    env.getVersao(),
                    env.getXmlConteudoCustomizado(),
                    env.getNProt(),
                    env.getDataProt(),
                    env.getMensagemFisco(),
                    env.getCopiasDfePainel()));

            LOG.debug("Gerando DAME da ME: {} - fim", env.getChaveAcesso().getNoMask());
        } catch (XmlException e) {
            // An XmlException is logged without its cause and leaves jp null, which gerarDAs
            // reports as a failure.
            LOG.error("Erro ao gerar DAME da ME: {}", env.getChaveAcesso().getNoMask());
        }
        return jp;
    }

    private JasperPrint gerarDacce(EEnvelopeImpressaoCartaCorrecao env) {
        JasperPrint dacceJasper = null;

        try {
            LOG.debug("Gerando DACCE da ME {} - inicio", env.getChaveAcesso());
            dacceJasper = geradorDacceNfe.gerarDacceNfe(env);
            LOG.debug("Gerando DACCE da ME {} e sua Carta de Correcao - fim", env.getChaveAcesso());
        } catch (JRException | FileNotFoundException e) {
            // Either generation error leaves the result null, and gerarDAs then returns false.
            LOG.error("Erro ao gerar DACCE da NFe de chave de acesso: {}", env.getChaveAcesso());
        }

        return dacceJasper;
    }

    /**
     * Returns false without adding anything when a required document is missing or could not be
     * generated.
     */
    private boolean gerarDAs(List<JasperPrint> docsToPrint, EEnvelopeImpressaoComCartaCorrecao env, boolean imprimirNfe) {
        EEnvelopeImpressaoCartaCorrecao envCCe = env.getEnvelopeImpressaoCartaCorrecao();
        EEnvelopeImpressao envNfe = env.getEnvelopeImpressao();

        final JasperPrint jasperPrint;
        // Three modes: NF-e with CCe merges both documents, NF-e without CCe prints the DANFE
        // alone, and CCe-only mode prints the DACCE or fails when there is none.
        if (imprimirNfe && env.possuiEnvelopeCce()){
            jasperPrint = gerarDanfe(envNfe);
            JasperPrint jasperPrintDacce = gerarDacce(envCCe);
            if (Objects.isNull(jasperPrint) || Objects.isNull(jasperPrintDacce)) {
                return false;
            }
            // Only the first DACCE page is appended, so each envelope yields a single JasperPrint
            // in the part.
            jasperPrint.addPage(jasperPrintDacce.getPages().get(0));
        } else if (imprimirNfe){
            jasperPrint = gerarDanfe(envNfe);
        } else {
            if (!env.possuiEnvelopeCce()) {
                return false;
            }
            jasperPrint = gerarDacce(envCCe);
        }
        if (Objects.isNull(jasperPrint)) {
            return false;
        }
        docsToPrint.add(jasperPrint);
        return true;
    }

    /**
     * Builds the message as idLote/status code/model/unmasked access key/environment, with an
     * empty last field when the environment is null, and sends it with no configuration or idLote
     * checks in this method.
     */
    protected void enfileirarStatusImpressao(EEnvelopeImpressao env, StatusImpressao status) {
        String conteudo = env.getIdLote() + "/" + status.getCodigo() + "/" + env.getChaveAcesso().getModelo() + "/" + env.getChaveAcesso().getNoMask() + "/" +
                (env.getAmbiente() != null ? env.getAmbiente().getValueString() : "");
        LOG.debug("Conteudo da mensagem de atualizacao de status de impressao enfileirada: {}",conteudo);
        try {
            // An EnfileiramentoException is logged and swallowed, so it does not stop the batch.
            ServicoImpressaoLote.ENFILEIRADOR_UPDATER.enfileirar(conteudo);
        } catch (EnfileiramentoException e) {
            LOG.error("Erro ao enfileirar status de impressao da mensagem de chave acesso '{}'", env.getChaveAcesso());
        }
    }
}
