/*
 * Consumes SAT return notifications and turns each one into a persisted CFe sale or cancellation
 * event, then optionally forwards the XML through NNoovIntegracao. executar unwraps the raw
 * message, unbinds the SAT return envelope from its content and dispatches on the command. Both
 * processing paths hold a lock keyed by chaveConsulta across the build, save and forward steps,
 * and release it in finally. Listed parsing and validation failures become ProcessamentoException,
 * while other exceptions reach the base class and send the message to the rejects queue.
 */
package br.com.zenmeren.me.processamento.sat;

import br.com.zenmeren.afp.FactoryUtil;
import br.com.zenmeren.dfeholder.enums.STATUS_ARQUIVO;
import br.com.zenmeren.dfeholder.enums.STATUS_DFE;
import br.com.zenmeren.dfeholder.enums.STATUS_NOOV;
import br.com.zenmeren.dfeholder.enums.TIPO_AMBIENTE;
import br.com.zenmeren.dfeholder.enums.TIPO_EVENTO_DFE;
import br.com.zenmeren.dfeholder.enums.TIPO_ORIGEM;
import br.com.zenmeren.dfeholder.enums.VERSAO_ME;
import br.com.zenmeren.dfeholder.util.ChaveAcesso;
import br.com.zenmeren.dfeholder.util.IChaveAcesso;
import br.com.zenmeren.lock.LockManager;
import br.com.zenmeren.lock.LockManagerFactory;
import br.com.zenmeren.me.entidade.envelope.EMensagemCrua;
import br.com.zenmeren.me.entidade.envelope.EMetaMensagem;
import br.com.zenmeren.me.entidade.envelope.sat.COMANDO_SAT;
import br.com.zenmeren.me.entidade.envelope.sat.EEnvelopeCFe;
import br.com.zenmeren.me.entidade.envelope.sat.EEnvelopeCFeCanc;
import br.com.zenmeren.me.entidade.envelope.sat.EEnvelopeRetornoSAT;
import br.com.zenmeren.me.entidade.envelope.xmlbind.MensagemCruaXmlBind;
import br.com.zenmeren.me.entidade.envelope.xmlbind.PagamentoCartaoMfeXmlBind;
import br.com.zenmeren.me.entidade.envelope.xmlbind.sat.CFeCancDocumentTransformer;
import br.com.zenmeren.me.entidade.envelope.xmlbind.sat.CFeDocumentTransformer;
import br.com.zenmeren.me.entidade.envelope.xmlbind.sat.EnvelopeRetornoSatXmlBind;
import br.com.zenmeren.me.integracao.NNoovIntegracao;
import br.com.zenmeren.me.negocio.NCFeSAT;
import br.com.zenmeren.me.processamento.exception.ProcessamentoException;
import br.com.zenmeren.me.reader.TIPO_DOCUMENTO;
import br.com.zenmeren.me.recepcao.exception.ConversaoException;
import br.com.zenmeren.model.entidades.cfe.CFe;
import br.com.zenmeren.model.entidades.cfe.DocumentoCFe;
import br.com.zenmeren.model.entidades.cfe.DocumentoEventoCFe;
import br.com.zenmeren.model.entidades.cfe.EventoCFe;
import br.com.zenmeren.model.entidades.cfe.PagamentoCartaoCFe;
import br.com.zenmeren.model.entidades.dfe.Origem;
import br.com.zenmeren.nfe.util.ChaveAcessoCFeUtil;
import br.com.zenmeren.util.Data;
import br.com.zenmeren.util.Timezone;
import br.com.zenmeren.util.UCpfCnpj;
import br.com.zenmeren.util.exception.BindingException;
import br.com.zenmeren.util.exception.ValidacaoException;

import java.nio.charset.StandardCharsets;
import java.util.Date;
import java.util.List;

import org.apache.commons.lang3.NotImplementedException;
import org.apache.commons.lang3.StringUtils;
import org.apache.commons.lang3.math.NumberUtils;
import org.apache.xmlbeans.XmlException;
import org.slf4j.Logger;
import org.slf4j.LoggerFactory;
import org.utils.core.exceptions.PersistenciaException;

public class ConsumidorCFeSatNotificacao extends ConsumidorCFeSat {

    private static final Logger LOG = LoggerFactory.getLogger(ConsumidorCFeSatNotificacao.class);
    
    // Numero de caixa usado quando o CFe nao informa um
    private static final int NUMERO_DE_CAIXA_AO_FALHAR_EMISSAO = 0;

    /**
     * Static, so every instance and thread locks through the same manager, using the chaveConsulta
     * as key.
     */
    private static final LockManager LOCK_MANAGER = LockManagerFactory.getDefaultFactory().getLockManager();
    
    // ------------------------------------------------------------------------------------
    // CONFIGURACAO
    // ------------------------------------------------------------------------------------
    private final NNoovIntegracao noovService;
    private final NCFeSAT negocioCfe;

    public ConsumidorCFeSatNotificacao() {
        super("oobj_cfe_sat_notificacao");
        noovService = FactoryUtil.getFactory().get(NNoovIntegracao.class);
        negocioCfe = FactoryUtil.getFactory().get(NCFeSAT.class);        
    }

    // ------------------------------------------------------------------------------------
    // MODELO
    // ------------------------------------------------------------------------------------

    @Override
    protected void executar(String msg) throws ProcessamentoException {
        LOG.debug("notificacao de mensagem SAT recebida para persistencia e atualizacao de status");
        try {
            // Two levels of unwrapping: the raw message supplies the metadata (nome, idOrigem,
            // numeroPedido) and a content string, and that content is the SAT return XML.
            EMensagemCrua mensagemCrua = MensagemCruaXmlBind.unbind(msg);
            EEnvelopeRetornoSAT envelopeSat = EnvelopeRetornoSatXmlBind.unbind(mensagemCrua.getConteudo());

            if (COMANDO_SAT.ENVIAR_VENDA.equals(envelopeSat.getComando())) {
                processarDadosVenda(envelopeSat, mensagemCrua.getMetaMensagem());            
            } else if (COMANDO_SAT.CANCELAR_ULTIMA_VENDA.equals(envelopeSat.getComando())) {
                processarDadosCancelamento(envelopeSat, mensagemCrua.getMetaMensagem());
            } else {
                // NotImplementedException is unchecked, so the base class routes this message to
                // the rejects queue instead of returning false.
                throw new NotImplementedException(String.format("Não ha implementacao disponivel para esse tipo de envelope [%s] ", envelopeSat.getClass()));
            }
        } catch (BindingException ex) {
            // Both unbind calls throw BindingException; as a ProcessamentoException it is logged
            // by the base class and not rejected.
            throw new ProcessamentoException("Falha na interpretacao da mensagem recebida.", ex);
        }
    }

    /**
     * Builds an EventoCFe and a DocumentoEventoCFe that point at each other, fills them from the
     * SAT envelope and the parsed CFe, saves them, then forwards the XML.
     */
    private void processarDadosCancelamento(EEnvelopeRetornoSAT envelopeSat, EMetaMensagem metaMensagem) throws ProcessamentoException {
        String chaveConsulta = envelopeSat.getChaveConsulta();
        try {
            // Taken before parsing so two notifications for the same chaveConsulta are processed
            // one at a time; the finally block releases it on every exit path.
            LOCK_MANAGER.lock(getLockValue(chaveConsulta));

            EEnvelopeCFeCanc envelopeCFe = CFeCancDocumentTransformer.getInstance().asEnvelope(envelopeSat.getConteudoSAT());
            CFe cfe = envelopeCFe.getCfe();

            EventoCFe eventoCFe = new EventoCFe();
            DocumentoEventoCFe documento = new DocumentoEventoCFe();

            eventoCFe.setChaveAcesso(envelopeCFe.getCfe().getChaveAcesso());
            // Every "CFe" substring is removed, so "CFe123" becomes "123".
            eventoCFe.setChaveCancelamento(chaveConsulta.replace("CFe", ""));
            eventoCFe.setDataEvento(Data.asDate(envelopeSat.getTimestamp()));
            eventoCFe.setDataRegistroEvento(new Date());
            eventoCFe.setTimezoneDataRegistroEvento(Timezone.getTimezoneSistema());
            eventoCFe.setDataTentativaEnvio(Data.asDate(envelopeSat.getTimestamp()));
            eventoCFe.setTipoEventoType(TIPO_EVENTO_DFE.CANCELAMENTO);
            // Integer.valueOf throws NumberFormatException for a null or non-numeric codSAT. That
            // exception is not in the catch list, so it reaches the base class and the message is
            // rejected.
            eventoCFe.setCstat(Integer.valueOf(envelopeSat.getCodSAT()));
            eventoCFe.setMotivo(envelopeSat.getMsgSAT());
            eventoCFe.setUfRecepcao(envelopeCFe.getCfe().getChaveAcessoType().getUfEmitente().getCodIbge());
            // Reads the emitter CNPJ without mask from the access key set on the event a few lines
            // above, so that line must run first.
            eventoCFe.setDocumentoAutor(eventoCFe.getChaveAcessoType().getCnpjEmitente().getNoMask());
            eventoCFe.setDocumentoDestinatario(envelopeSat.getCpfcnpj());
            eventoCFe.setProtocoloRegistro(null);
            eventoCFe.setSequencial(1);
            eventoCFe.setTipoAmbiente(cfe.getTipoAmbiente());
            eventoCFe.setNumeroCancelamento(envelopeCFe.getCfe().getNumero()); // Numero CFe a ser cancelado
            eventoCFe.setDocumento(documento);
            
            documento.setEventoDFe(eventoCFe);
            documento.setChaveAcesso(cfe.getChaveAcesso());
            documento.setDados(envelopeSat.getConteudoSAT());
            documento.setDataCriacao(new Date());
            documento.setTipoDocumentoType(TIPO_DOCUMENTO.CFE);
            documento.setNome(metaMensagem.getNome());
            // Size is the UTF-8 byte count of the stored XML.
            documento.setTamanho(documento.getDados().getBytes(StandardCharsets.UTF_8).length);
            documento.setTipoAmbiente(cfe.getTipoAmbiente());
            
            eventoCFe.setOrigem(new Origem());
            eventoCFe.getOrigem().setDataCriacao(documento.getDataCriacao());
            eventoCFe.getOrigem().setTipoType(TIPO_ORIGEM.OOBJ_MOTOR);
            eventoCFe.getOrigem().setIdentificacao(metaMensagem.getIdOrigem());                        
            // Replaces the null set earlier with the session number zero-padded to six digits, so
            // 42 becomes "000042".
            eventoCFe.setProtocoloRegistro(String.format("%06d", envelopeSat.getNumeroSessao()));
            eventoCFe.setVersao(VERSAO_ME.CFE_0_06.getVersao());

            // Copied only after the event type was set above.
            documento.setTipoEvento(eventoCFe.getTipoEvento());
            
            LOG.info("Salvando os dados de cancelamento da Chave de Acesso: {}", documento.getChaveAcesso());
            // The save receives the envelope's success flag. Forwarding happens only after the
            // save returns without an exception.
            this.negocioCfe.salvar(documento, envelopeSat.isSucesso());

            LOG.info("Dados de cancelamento salvos para a Chave de Acesso: {}", documento.getChaveAcesso());

            this.enviarCFeParaNoov(documento.getEventoDFe().getDocumentoAutorType(),
                    documento.getDados(),
                    documento.getChaveAcessoType(),
                    documento.getTipoAmbienteType());
        } catch (XmlException | ValidacaoException | ConversaoException e) {
            throw new ProcessamentoException(e);
        } finally {
            LOCK_MANAGER.unlock(getLockValue(chaveConsulta));
        }
    }

    /**
     * Builds a DocumentoCFe around the parsed CFe, sets status and unique key from the SAT
     * outcome, reuses the id of any current document with the same key, saves it, then forwards
     * the XML.
     */
    private void processarDadosVenda(EEnvelopeRetornoSAT envelopeSat, EMetaMensagem metaMensagem) throws ProcessamentoException {

        String chaveConsulta = envelopeSat.getChaveConsulta();
        try {
            LOCK_MANAGER.lock(getLockValue(chaveConsulta));

            EEnvelopeCFe envelopeCFe = CFeDocumentTransformer.getInstance().asEnvelope(envelopeSat.getConteudoSAT());

            CFe cfe = envelopeCFe.getCfe();
            String codigoSat = envelopeSat.getCodSAT();

            // A missing or non-numeric order number leaves numeroPedido unset instead of failing.
            if (NumberUtils.isCreatable(metaMensagem.getNumeroPedido())) {
                cfe.setNumeroPedido(Long.valueOf(metaMensagem.getNumeroPedido()));
            }
            cfe.setCstat(Integer.valueOf(codigoSat));
            cfe.setMotivo(envelopeSat.getMsgSAT());

            DocumentoCFe documento = new DocumentoCFe();
            documento.setDados(envelopeSat.getConteudoSAT());
            documento.setDataCriacao(new Date());
            documento.setDFe(cfe);
            documento.setTipoDocumentoType(TIPO_DOCUMENTO.CFE);
            documento.setNome(metaMensagem.getNome());
            // getBytes here uses the platform default charset.
            documento.setTamanho(documento.getDados().getBytes().length);
            documento.setTipoEmissao(cfe.getTipoEmissao());

            // The origin receives the same creation instant as the document.
            cfe.getOrigem().setDataCriacao(documento.getDataCriacao());
            cfe.getOrigem().setTipoType(TIPO_ORIGEM.OOBJ_MOTOR);
            cfe.getOrigem().setIdentificacao(metaMensagem.getIdOrigem());
            
            // Card payment parsing failures are swallowed inside, so the sale is still saved
            // without them.
            salvarPagamentosCartao(envelopeSat, cfe);            
            
            cfe.getDocumentos().add(documento);

            Long timestampProcessamento;
            // On success the SAT timestamp becomes the processing date and the CFe is authorized.
            // On failure the current time is used and the CFe is rejected; getTimestamp then falls
            // back to that same instant when the SAT timestamp is not all digits.
            if (envelopeSat.isSucesso()) {
                cfe.setDataProcessamento(Data.asDate(envelopeSat.getTimestamp()));
                cfe.setStatusArquivoType(STATUS_ARQUIVO.VALIDO);
                cfe.setStatusDFeType(STATUS_DFE.AUTORIZADA);                
                timestampProcessamento = getTimestamp(envelopeSat, null);
            } else {
                Date dataProcessamento = new Date();
                cfe.setDataProcessamento(dataProcessamento);
                cfe.setStatusArquivoType(STATUS_ARQUIVO.ERRO_DESCONHECIDO);
                cfe.setStatusDFeType(STATUS_DFE.REJEITADA);
                timestampProcessamento = getTimestamp(envelopeSat, dataProcessamento);
            }
            
            // The unique key combines recipient state, emitter document, cash register number (0
            // when absent), processing timestamp, session number and environment.
            cfe.setChaveUnica(ChaveAcessoCFeUtil.getChaveUnica(cfe.getUfDestinatarioType(), cfe.getDocumentoEmitenteType(),
                    getNumeroCaixa(cfe), timestampProcessamento, envelopeSat.getNumeroSessao(), cfe.getTipoAmbienteType()));

            // The key and environment must be set before trySetIdCfe, which looks up by both.
            documento.setChaveAcesso(cfe.getChaveAcesso());
            documento.setTipoAmbiente(cfe.getTipoAmbiente());
            
            // When a current document exists for this key and environment, the new document takes
            // its id; otherwise the id stays unset.
            trySetIdCfe(documento);

            negocioCfe.salvar(documento);

            this.enviarCFeParaNoov(documento.getDFe().getDocumentoEmitenteType(),
                    documento.getDados(),
                    documento.getChaveAcessoType(),
                    documento.getTipoAmbienteType());

        } catch (XmlException | ValidacaoException | ConversaoException e) {
            throw new ProcessamentoException(e);
        } finally {
            LOCK_MANAGER.unlock(getLockValue(chaveConsulta));
        }
    }

    /**
     * A PersistenciaException during lookup is only logged as a warning, so saving proceeds
     * without an id.
     */
    private void trySetIdCfe(DocumentoCFe documento) {
        try {
            DocumentoCFe documentoVigente = this.negocioCfe.pesquisarDocumentoVigenteByChaveAcesso(documento.getChaveAcessoType(), documento.getTipoAmbienteType());
            if (documentoVigente != null) {
                documento.setId(documentoVigente.getId());
            }
        } catch (PersistenciaException e) {
            LOG.warn("Não foi encontrado Documento CFe no banco para a chave acesso: {} e tipo ambiente: {}", documento.getChaveAcesso(), documento.getTipoAmbienteType());
        }
    }

    /**
     * A digit-only timestamp is parsed directly, so "12345" gives 12345. Otherwise the fallback
     * date's milliseconds are used, or the current time when no fallback was given, as on the
     * success path.
     */
    private Long getTimestamp(EEnvelopeRetornoSAT envelopeSat, Date dateFallback) {
        if (StringUtils.isNotBlank(envelopeSat.getTimestamp()) && NumberUtils.isDigits(envelopeSat.getTimestamp())) {
            return Long.valueOf(envelopeSat.getTimestamp());
        } else if (dateFallback != null) {
            return dateFallback.getTime();
        } else {
            return new Date().getTime();
        }
    }

    private Integer getNumeroCaixa(CFe cfe) {
        if (cfe.getNumeroCaixa() != null) {
            return cfe.getNumeroCaixa();
        } else {
            return NUMERO_DE_CAIXA_AO_FALHAR_EMISSAO;
        }
    }
    
    /**
     * Rejects any key that is not a concrete ChaveAcesso, because the delivery history needs that
     * type. Because this runs after saving, such a failure leaves the save in place. Sends the XML
     * only when integration is active for the emitter CNPJ, then records the returned status.
     */
    private void enviarCFeParaNoov(UCpfCnpj cnpjEmitente, String xml, IChaveAcesso chaveAcesso, TIPO_AMBIENTE tpAmb) {
        
        if (!(chaveAcesso instanceof ChaveAcesso)) {
            throw new IllegalArgumentException("Era esperada uma instância de chave de acesso");
        }
        
        if (this.noovService.validaIntegracaoNoovAtivo(cnpjEmitente)) {
            LOG.info("Enviando o CFe para o noov: {}", chaveAcesso.getNoMask());
            
            STATUS_NOOV statusNoov = this.noovService.enviarDocumentoNoov(xml, chaveAcesso.getNoMask());
            
            this.noovService.salvaHistoricoEntregaCFe(statusNoov, (ChaveAcesso) chaveAcesso, tpAmb);
        }
    }

    /**
     * Fails fast on a null or empty key, since no lock can be taken without it. It is called both
     * when locking and when unlocking.
     */
    private String getLockValue(String chaveConsulta) {
        if (StringUtils.isEmpty(chaveConsulta)) {
            throw new IllegalArgumentException("Chave de acesso veio branco/null, impossivel gerar lockValue.");
        } else {
            return chaveConsulta;
        }
    }

    /**
     * Parses the card payments from validacaoPagamento, gives each a back-reference to the CFe and
     * replaces the CFe's list. Any exception is logged and leaves the list untouched.
     */
    private void salvarPagamentosCartao(EEnvelopeRetornoSAT envelopeSat, CFe cfe) {
        try {
            List<PagamentoCartaoCFe> pagamentos = PagamentoCartaoMfeXmlBind.unbind(envelopeSat.getValidacaoPagamento());
            pagamentos.forEach(pagamentoCartaoCFe -> pagamentoCartaoCFe.setCfe(cfe));
            cfe.setPagamentosCartao(pagamentos);            
        } catch(Exception e) {
            LOG.error("Falha ao realizar unbind dos dados do pagamento do cfe: {}. Vou seguir com a persistencia do documento sem esse dado. :(", cfe.getChaveAcesso(), e);
        }
    }
}
