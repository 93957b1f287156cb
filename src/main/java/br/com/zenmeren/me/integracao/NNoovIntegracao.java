/*
 * Decides whether signed fiscal XML documents (DF-e) and their events should reach an external
 * document service, puts them on a named JMS queue, uploads XML directly, and records delivery
 * history. deveEnviar parses the XML and checks the per-CNPJ setting. The enviarDocumento variants
 * pick a queue and service name, detect the document type and enqueue. enviarDocumentoNoov uploads
 * the bytes through the shared UploadService and returns a status. The salvaHistorico methods
 * insert a history row and then copy that status onto the matching emitted, received, CF-e or
 * event record, using the four service fields obtained when the object is built.
 */
package br.com.zenmeren.me.integracao;

import br.com.noov.rest.AppNoovClient;
import br.com.noov.rest.NoovClient;
import br.com.noov.rest.service.UploadService;
import br.com.zenmeren.afp.FactoryUtil;
import br.com.zenmeren.dfe.EnfileiradorIntegracaoJMS;
import br.com.zenmeren.dfe.noov.ENoovIntegracao;
import br.com.zenmeren.dfeholder.enums.STATUS_NOOV;
import br.com.zenmeren.dfeholder.enums.TIPO_AMBIENTE;
import br.com.zenmeren.dfeholder.enums.TIPO_EVENTO_DFE;
import br.com.zenmeren.dfeholder.util.ChaveAcesso;
import br.com.zenmeren.me.IDestinatario;
import br.com.zenmeren.me.entidade.ELoteMensagemEletronicaPojo;
import br.com.zenmeren.me.entidade.EMensagemEletronicaPojo;
import br.com.zenmeren.me.entidade.ProcDFe;
import br.com.zenmeren.me.entidade.ProcDFeFactory;
import br.com.zenmeren.me.entidade.evento.EEventoDFe;
import br.com.zenmeren.me.entidade.evento.ProcEventoDFe;
import br.com.zenmeren.me.entidade.evento.ProcEventoDFeFactory;
import br.com.zenmeren.me.negocio.NCFeSAT;
import br.com.zenmeren.me.negocio.NEventoDFe;
import br.com.zenmeren.me.negocio.NLoteME;
import br.com.zenmeren.me.negocio.NMeRecebidaMotor;
import br.com.zenmeren.me.reader.TIPO_DOCUMENTO;
import br.com.zenmeren.model.entidades.cfe.CFe;
import br.com.zenmeren.nfe.ConfigFactoryDelegate;
import br.com.zenmeren.nfe.EmpresaConfig;
import br.com.zenmeren.nfe.MEConfig;
import br.com.zenmeren.nfe.negocio.ObjetoNegocio;
import br.com.zenmeren.recebe.entidade.EMeRecebida;
import br.com.zenmeren.util.UCpfCnpj;
import br.com.zenmeren.util.UF;
import br.com.zenmeren.util.exception.ValidacaoException;
import br.com.zenmeren.util.fila.EnfileiramentoException;

import java.nio.charset.StandardCharsets;
import java.util.Date;

import org.apache.commons.lang3.StringUtils;
import org.apache.log4j.Logger;
import org.utils.core.dao.sync.aop.Sincronizar;
import org.utils.core.exceptions.BaseException;
import org.utils.core.listagem.Sort;
import org.utils.core.listagem.SortDirection;
import org.utils.core.listagem.ValueList;
import org.utils.core.listagem.ValueListInfo;

public class NNoovIntegracao extends ObjetoNegocio<ENoovIntegracao> implements IntegracaoExterna
{
    /**
     * Queue names, each paired with the service name declared below it; enviarEventoFilaEspecifica
     * always chooses a matching pair.
     */
    public static final String FILA_MOTOR = "motor";
    public static final String FILA_PAINEL = "painel";
    public static final String FILA_RECEBE = "recebe";
    public static final String FILA_MDE = "mde";
    public static final String NOME_SERVICO_MOTOR = "Motor de Serviços";
    public static final String NOME_SERVICO_PAINEL = "Painel de Gestão";
    public static final String NOME_SERVICO_RECEBE = "Recebe DFe";
    public static final String NOME_SERVICO_MDE = "MDe Audit";
    private static final Logger LOGGER = Logger.getLogger(NNoovIntegracao.class);
    /**
     * Document type written to history for DF-e and CF-e deliveries; event deliveries receive
     * their type from the caller.
     */
    private static final String TIPO_DOCUMENTO_DEFAULT = "Proc DF-e";

    /**
     * Each instance fetches these services from the factory when it is created, so constructing
     * this class needs a working factory.
     */
    private final NLoteME mensagemEmitidaService = FactoryUtil.getFactory().get(NLoteME.class);
    private final NCFeSAT mensagemEmitidaCFeSatService = FactoryUtil.getFactory().get(NCFeSAT.class);
    private final NMeRecebidaMotor mensagemRecebidaService = FactoryUtil.getFactory().get(NMeRecebidaMotor.class);
    private final NEventoDFe mensagemEventoService = FactoryUtil.getFactory().get(NEventoDFe.class);

    /**
     * Built once in the constructor and reused for every direct upload.
     */
    private final UploadService uploadService;

    public NNoovIntegracao() {
        // Credentials, application name and e-mail come from global configuration; the last
        // argument passes the current result of isIntegracaoNoovAtiva.
        NoovClient noovClient = AppNoovClient.getInstance(
                ConfigFactoryDelegate.getInstance().getString(MEConfig.ME_KEYS.NOOV_API_KEY),
                ConfigFactoryDelegate.getInstance().getString(MEConfig.ME_KEYS.NOOV_API_SECRET),
                ConfigFactoryDelegate.getInstance().getString(MEConfig.ME_KEYS.NOOV_APP_NAME),
                ConfigFactoryDelegate.getInstance().getString(MEConfig.ME_KEYS.NOOV_APP_EMAIL_DESENV),
                isIntegracaoNoovAtiva());

        this.uploadService = new UploadService(noovClient);
    }

    public static boolean isIntegracaoNoovAtiva() {
        // With database access the flag counts as on if temAlgumaConfigHabilitada finds it
        // enabled; without it, the single boolean setting is read instead.
        return ConfigFactoryDelegate.getDelegate().hasDatabaseAccess()
                ? ConfigFactoryDelegate.getInstance().temAlgumaConfigHabilitada(MEConfig.ME_KEYS.INTEGRACAO_NOOV_ATIVA)
                : ConfigFactoryDelegate.getInstance().getBoolean(MEConfig.ME_KEYS.INTEGRACAO_NOOV_ATIVA);
    }

    /**
     * Returns FALHA for blank XML, when the upload result reports failure, or when anything
     * throws; otherwise it returns SUCESSO.
     */
    public STATUS_NOOV enviarDocumentoNoov(String xmlProc, String nomeArquivo) {
        STATUS_NOOV status = STATUS_NOOV.SUCESSO;
        try {
            if(StringUtils.isBlank(xmlProc)) {
                LOGGER.debug("Não é possível enviar um xml vazio para o Noov.");
                return STATUS_NOOV.FALHA;
            }

            byte[] xmlProcBytes = xmlProc.getBytes(StandardCharsets.UTF_8);
            // The normalised name replaces the parameter, so the error log below shows the name in
            // the form that was sent.
            nomeArquivo = getNomeArquivo(nomeArquivo);
            LOGGER.debug("Enviando arquivo ["+nomeArquivo+"] para o Noov.");
            // The XML is sent as UTF-8 bytes; only isFalha on the upload result decides the
            // status.
            status = (uploadService.upload(xmlProcBytes, nomeArquivo).isFalha()) ? STATUS_NOOV.FALHA : STATUS_NOOV.SUCESSO;
        } catch (Exception e) {
            status = STATUS_NOOV.FALHA;
            LOGGER.error(String.format("Falha ao enviar DFe %s pro Noov.", nomeArquivo), e);
        }
        return status;
    }

    private String getNomeArquivo(String nomeArquivo) {
        if(StringUtils.isBlank(nomeArquivo)) return "xml-enviado-pelo-motor";

        // The dot is escaped because replaceAll takes a regex; an unescaped "." would replace
        // every character. Example: "nota.v1.xml" becomes "nota_v1_xml".
        return nomeArquivo.replaceAll("\\.","_");
    }

    @Override
    public boolean enviarDocumento(String xmlProc) {
        // The plain interface call always uses the engine queue and service name.
        return enviarDocumentoComum(xmlProc, FILA_MOTOR, NOME_SERVICO_MOTOR);
    }

    public boolean enviarDocumento(String xmlProc, String nomeFila, String nomeServico) {
        return enviarDocumentoComum(xmlProc, nomeFila, nomeServico);
    }

    @Override
    public boolean enviarEventoFilaEspecifica(String xmlProc, EEventoDFe evento) {
        // The panel pair is the default, used when the event has no file origin or an origin other
        // than the two listed.
        String nomeFila, nomeServico;
        nomeFila = FILA_PAINEL;
        nomeServico = NOME_SERVICO_PAINEL;
        // Switching on a null enum throws NullPointerException, so a null origin skips the switch
        // and keeps the panel defaults.
        if(evento.getOrigemArquivo()!=null) {
            switch (evento.getOrigemArquivo()) {
                case DOWNLOAD_SEFAZ:
                    nomeFila = FILA_MDE;
                    nomeServico = NOME_SERVICO_MDE;
                    break;
                case EMISSAO_MOTOR:
                    nomeFila = FILA_MOTOR;
                    nomeServico = NOME_SERVICO_MOTOR;
                    break;
                default:
                    nomeFila = FILA_PAINEL;
                    nomeServico = NOME_SERVICO_PAINEL;
                    break;
            }
        }
        return enviarDocumentoComum(xmlProc, nomeFila, nomeServico);
    }

    /**
     * True means a proc DF-e or proc event was recognised and enqueueing was attempted; enqueue
     * and parse failures inside are only logged. Blank XML or any other type gives false.
     */
    private boolean enviarDocumentoComum(String xmlProc, String nomeFila, String nomeServico) {
        if (StringUtils.isNotBlank(xmlProc)) {
            TIPO_DOCUMENTO tpDoc = TIPO_DOCUMENTO.identificaTipoDocumento(xmlProc);

            if (tpDoc.isProcDFe()) {
                enviarProcDFeParaNoov(xmlProc, nomeFila, nomeServico);
                return true;
            } else if (tpDoc.isProcEventoDFe()) {
                enviarProcEventoParaNoov(xmlProc, nomeFila, nomeServico);
                return true;
            }
        }
        return false;
    }

    public boolean validaIntegracaoNoovAtivo(UCpfCnpj cnpjInteressado) {
        if(cnpjInteressado==null) {
            LOGGER.info("Nao foi possivel determinar a necessidade de enviar para o Noov pois o CNPJ do interessado esta nulo.");
            return false;
        }

        // The setting is read from the configuration for this specific CNPJ, unlike the global
        // check in isIntegracaoNoovAtiva.
        boolean taConfigurado = EmpresaConfig.getInstance(cnpjInteressado, true).getBoolean(MEConfig.ME_KEYS.INTEGRACAO_NOOV_ATIVA);
        if(taConfigurado) return true;
        else LOGGER.info("Modulo de Integracao com o Noov nao habilitado para o CNPJ "+cnpjInteressado.getNoMask());

        return false;
    }

    /**
     * Writes the history row first, then updates both the emitted and the received record for the
     * same key, since either may exist. Exceptions from the received-record update are not caught
     * here.
     */
    public void salvaHistoricoEntregaDFe(STATUS_NOOV statusNoov, ChaveAcesso chaveAcesso, TIPO_AMBIENTE tipoAmbiente, String nomeServico) {
        salvarHistoricoEntregaNoov(statusNoov, chaveAcesso, tipoAmbiente, nomeServico, TIPO_DOCUMENTO_DEFAULT);
        updateStatusNoovDFeEmitido(chaveAcesso, tipoAmbiente, statusNoov);
        updateStatusNoovDFeRecebido(chaveAcesso, tipoAmbiente, statusNoov);
    }

    /**
     * CF-e history always uses the engine service name, and only the emitted CF-e record is
     * updated.
     */
    public void salvaHistoricoEntregaCFe(STATUS_NOOV statusNoov, ChaveAcesso chaveAcesso, TIPO_AMBIENTE tipoAmbiente) {
        salvarHistoricoEntregaNoov(statusNoov, chaveAcesso, tipoAmbiente, NOME_SERVICO_MOTOR, TIPO_DOCUMENTO_DEFAULT);
        updateStatusNoovCFeEmitido(chaveAcesso, statusNoov);
    }

    public void salvaHistoricoEntregaEventoDFe(STATUS_NOOV statusNoov, ChaveAcesso chaveAcesso, TIPO_AMBIENTE tipoAmbiente,
                                               String nomeServico, String tipoDocumento, String xmlProc) {
        try {
            // The event XML is parsed to get the author, sequence, event type and issuing body
            // that identify the stored event. A parse failure skips both the history row and the
            // status update, and is only logged.
            ProcEventoDFe procEventoDFe = ProcEventoDFeFactory.getInstance().getProcEventoDFe(xmlProc);

            UCpfCnpj cnpjAutor = procEventoDFe.getDocEmissor();
            Integer numSequencial   = procEventoDFe.getNSeqEvento();
            TIPO_EVENTO_DFE tipoEvento = procEventoDFe.getTpEvento();
            UF codOrgao = procEventoDFe.getCOrgao();

            salvarHistoricoEntregaNoov(statusNoov, chaveAcesso, tipoAmbiente, nomeServico, tipoDocumento);

            updateStatusNoovEvento(chaveAcesso, tipoAmbiente, cnpjAutor, numSequencial, tipoEvento, codOrgao, statusNoov);
        } catch (Exception e) {
            LOGGER.error(e.getMessage(), e);
        }
    }

    public ValueList<ENoovIntegracao> listar(ChaveAcesso chaveAcesso, TIPO_AMBIENTE ambiente) {
        // Both arguments must be non-null, because they are dereferenced for this log line.
        LOGGER.debug(String.format("Consultando chave de acesso '%s' e tipo de ambiente '%s'", chaveAcesso.toString(), ambiente.getValue()));
        // A new entity holding only the key and environment is passed to the DAO as the filter.
        ENoovIntegracao noovIntegracao = new ENoovIntegracao();
        noovIntegracao.setChaveAcesso(chaveAcesso);
        noovIntegracao.setTpAmb(ambiente);

        ValueListInfo valueListInfo = new ValueListInfo();
        // Newest deliveries come first, using the send time set in salvarHistoricoEntregaNoov.
        valueListInfo.addSort(new Sort("dhEnvio", SortDirection.DESCENDING));

        return getDaoService().listar(noovIntegracao, valueListInfo);
    }

    @Override
    public boolean deveEnviar(String xmlProc) {
        // MDF-e is rejected before any parsing. Events are checked next, then proc DF-e; a type
        // matching neither gives false.
        TIPO_DOCUMENTO tpDoc = TIPO_DOCUMENTO.identificaTipoDocumento(xmlProc);
        if(tpDoc.getModelo().isMdfe()) return false;
        else if(validarDeveEnviarPorEvento(xmlProc, tpDoc)) return true;
        else if(validarDeveEnviarPorDfe(xmlProc, tpDoc)) return true;

        return false;
    }

    private boolean validarDeveEnviarPorEvento(String xmlProc, TIPO_DOCUMENTO tpDoc) {
        if(tpDoc.isEvento()) {
            ProcEventoDFe procEventoDFe = null;
            try {
                procEventoDFe = ProcEventoDFeFactory.getInstance().getProcEventoDFe(xmlProc);
                // An unparseable event returns false; parse exceptions are also caught and give
                // false.
                if(procEventoDFe==null) return false;
                return validaIntegracaoNoovAtivo(procEventoDFe.getDocEmissor());
            } catch (Exception e) {
                LOGGER.error("Erro ao converter proc evento.", e);
                return false;
            }
        }
        return false;
    }

    private boolean validarDeveEnviarPorDfe(String xmlProc, TIPO_DOCUMENTO tpDoc) {
        if(tpDoc.isProcDFe()) {
            // Unlike the event path, parse errors here are not caught and reach the caller of
            // deveEnviar.
            ProcDFe procDFe = ProcDFeFactory.getInstance().getProcDFe(xmlProc);
            if(procDFe!=null) {
                // Sends if either side has the integration on. Example: emitter off and recipient
                // on gives true; the recipient is checked only when the document implements
                // IDestinatario.
                boolean podeEnviarEmit = validaIntegracaoNoovAtivo(procDFe.getDFe().getCnpjEmit());
                boolean podeEnviarDest = false;
                if(procDFe.getDFe() instanceof IDestinatario) podeEnviarDest = validaIntegracaoNoovAtivo(((IDestinatario)procDFe.getDFe()).getCnpjDest());
                if(!podeEnviarDest && !podeEnviarEmit) return false;
                else return true;
            }
        }
        return false;
    }

    private void enviarProcDFeParaNoov(String xmlProcDFe, String nomeFila, String nomeServico) {
        // No per-CNPJ check is made here, unlike the event path below.
        ProcDFe procDFe = ProcDFeFactory.getInstance().getProcDFe(xmlProcDFe);
        enfileirarProcDFe(procDFe, nomeFila, nomeServico);
    }

    private void enviarProcEventoParaNoov(String xmlProcEvento, String nomeFila, String nomeServico) {
        boolean podeEnviarEmit;
        try {
            ProcEventoDFe procEventoDFe = ProcEventoDFeFactory.getInstance().getProcEventoDFe(xmlProcEvento);
            // For events only the issuer's CNPJ is checked; if it is off, nothing is queued and
            // nothing is logged.
            podeEnviarEmit = validaIntegracaoNoovAtivo(procEventoDFe.getDocEmissor());
            if(podeEnviarEmit) enfileirarProcEventoDFe(procEventoDFe, nomeFila, nomeServico);
        } catch (Exception e) {
            LOGGER.error(e.getMessage(), e);
        }
    }

    private void enfileirarProcDFe(ProcDFe procDFe, String nomeFila, String nomeServico) {
        try {
            LOGGER.info("Enfileirando ProcDFe para ser enviado para o noov de chave de acesso: "+procDFe.getDFe().getChaveAcesso().getNoMask());
            // A new enqueuer is created for each message, using the chosen queue name and a fixed
            // prefix; the service name travels with the message.
            EnfileiradorIntegracaoJMS enfileirador = new EnfileiradorIntegracaoJMS(nomeFila, "oobj_noov_integracao_");
            enfileirador.enfileirarProcDFe(procDFe, nomeServico);
        } catch (EnfileiramentoException e) {
            LOGGER.error("Houve um problema ao enfileirar a mensagem do Noov: ", e);
        }
    }

    private void enfileirarProcEventoDFe(ProcEventoDFe procEventoDFe, String nomeFila, String nomeServico) {
        try {
            LOGGER.info("Enfileirando ProcEventoDFe para ser enviado para o noov de chave de acesso: "
                    + procEventoDFe.getChaveAcesso().getNoMask()+" - "+procEventoDFe.getTpEvento().getDescricao());
            EnfileiradorIntegracaoJMS enfileirador = new EnfileiradorIntegracaoJMS(nomeFila, "oobj_noov_integracao_");
            enfileirador.enfileirarProcEventoDFe(procEventoDFe, nomeServico);
        } catch (EnfileiramentoException e) {
            LOGGER.error("Houve um problema ao enfileirar a mensagem do Noov: ", e);
        }
    }

    private void salvarHistoricoEntregaNoov(STATUS_NOOV statusNoov, ChaveAcesso chaveAcesso, TIPO_AMBIENTE tipoAmbiente,
                                            String nomeServico, String tipoDocumento) {
        // The entity gets a send time of now, which listar sorts by.
        ENoovIntegracao noovIntegracao = new ENoovIntegracao();
        noovIntegracao.setChaveAcesso(chaveAcesso);
        noovIntegracao.setTpAmb(tipoAmbiente);
        noovIntegracao.setDhEnvio(new Date());
        noovIntegracao.setNomeServico(nomeServico);

        noovIntegracao.setNoovStatus(statusNoov);
        noovIntegracao.setTipoDocumento(tipoDocumento);

        try {
            // Insert failures are logged and swallowed, so the status updates in the calling
            // methods still run.
            this.incluir(noovIntegracao);
            LOGGER.info("Historico de entrega de envio ao Noov salvo com sucesso para a chave: "+chaveAcesso+" - "+tipoDocumento);
        } catch (BaseException | ValidacaoException e) {
            LOGGER.error("Houve uma falha na insercao dos dados de entrega do documento ao Noov: ", e);
        }
    }

    private void updateStatusNoovDFeEmitido(ChaveAcesso chaveAcesso, TIPO_AMBIENTE tipoAmbiente, STATUS_NOOV statusNoov) {
        // Lookup uses both key and environment; if no emitted document matches, nothing changes.
        EMensagemEletronicaPojo dfeEmitido = mensagemEmitidaService.consultarPorChaveAcesso(chaveAcesso, tipoAmbiente);
        if(dfeEmitido != null) {
            dfeEmitido.setNoovStatus(statusNoov);
            try {
                mensagemEmitidaService.alterar(dfeEmitido);
                // Reached only after alterar succeeds, so the current lot is synchronised only
                // when the status change was saved.
                sincronizarStatusNooV(dfeEmitido.getLoteMeVigente());
            } catch (Exception e) {
                // Update failures are logged only at debug level and do not stop the
                // received-record update that follows.
                LOGGER.debug(e.getMessage(), e);
            }
        }
    }

    @Sincronizar
    private void sincronizarStatusNooV(ELoteMensagemEletronicaPojo loteMeVigente) {
        // a sincronizacao do lote e feita pelo aspecto de @Sincronizar
    }

    private void updateStatusNoovCFeEmitido(ChaveAcesso chaveAcesso, STATUS_NOOV statusNoov) {
        // The CF-e lookup uses only the access key, with no environment.
        CFe cfe = mensagemEmitidaCFeSatService.pesquisarChaveAcesso(chaveAcesso);
        if(cfe != null) {
            // The CF-e stores the status's numeric code rather than the enum itself.
            cfe.setNoovStatus(statusNoov.getCodigo());
            try {
                mensagemEmitidaCFeSatService.alterar(cfe);
            } catch (Exception e) {
                LOGGER.debug(e.getMessage(), e);
            }
        }
    }

    private void updateStatusNoovDFeRecebido(ChaveAcesso chaveAcesso, TIPO_AMBIENTE tipoAmbiente, STATUS_NOOV statusNoov) {
        // No try block here, so a failure in the lookup or in saveOrUpdate propagates to
        // salvaHistoricoEntregaDFe's caller.
        EMeRecebida dfeRecebido = mensagemRecebidaService.consultarPorChaveAcesso(chaveAcesso, tipoAmbiente);
        if(dfeRecebido != null) {
            dfeRecebido.setNoovStatus(statusNoov);
            mensagemRecebidaService.saveOrUpdate(dfeRecebido);
        }
    }

    private void updateStatusNoovEvento(ChaveAcesso chaveAcesso, TIPO_AMBIENTE tipoAmbiente, UCpfCnpj cnpjAutor, Integer numSequencial,
                                        TIPO_EVENTO_DFE tipoEvento, UF codOrgao, STATUS_NOOV statusNoov) {
        // A stored event is matched on all six identifying fields taken from the parsed event XML;
        // no match means no update.
        EEventoDFe eventoDFe = mensagemEventoService.consultarEventoDFe(chaveAcesso, tipoAmbiente, cnpjAutor, numSequencial, tipoEvento, codOrgao);
        if(eventoDFe != null) {
            eventoDFe.setNoovStatus(statusNoov);
            mensagemEventoService.saveOrUpdate(eventoDFe);
        }
    }

    /**
     * Both the document status and the authorisation-file status must allow the deliverer to run;
     * the record and both statuses must be non-null.
     */
    public boolean permiteExecutarEntregaNoov(EMeRecebida meRecebida) {
        if(meRecebida.getStatusDocumento().permiteExecutarEntregador()
                && meRecebida.getStatusArquivoAutorizacao().permiteExecutarEntregador()) {
            return true;
        }
        return false;
    }
}
