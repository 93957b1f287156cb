/*
 * Decides whether an electronic document (an ME lot or a CFe) may be printed. If the issuing
 * company enables printing by the print engine, it builds a print envelope, binds it to XML and
 * enqueues it on a queue named by ImpressaoUtil from a suffix the subclass chooses. Once the
 * checks pass, a print response is enqueued on the default response enqueuer and true is returned,
 * whether or not a print was enqueued. The shorter distribuir overloads only fill in defaults and
 * delegate. Subclasses supply the queue suffix and the message attributes, and enqueuers are
 * cached per thread by getEnfileirador.
 */
package br.com.zenmeren.me.impressao.distribuicao;

import br.com.zenmeren.dfeholder.enums.TIPO_EMISSAO;
import br.com.zenmeren.me.entidade.ELoteMensagemEletronicaPojo;
import br.com.zenmeren.me.entidade.EMensagemEletronicaPojo;
import br.com.zenmeren.me.entidade.ENFe;
import br.com.zenmeren.me.entidade.envelope.EEnvelopeEnvioImpressao;
import br.com.zenmeren.me.entidade.envelope.EEnvelopeImpressao;
import br.com.zenmeren.me.entidade.envelope.EEnvelopeLoteImpressao;
import br.com.zenmeren.me.entidade.envelope.EMetaMensagem;
import br.com.zenmeren.me.entidade.envelope.xmlbind.EnvelopeEnvioImpressaoXmlBind;
import br.com.zenmeren.me.entidade.envelope.xmlbind.EnvelopeImpressaoXmlBind;
import br.com.zenmeren.me.entidade.envelope.xmlbind.EnvelopeLoteImpressaoXmlBind;
import br.com.zenmeren.me.impressao.ImpressaoUtil;
import br.com.zenmeren.me.processamento.ContextoProcessamento;
import br.com.zenmeren.me.util.MOTOR_KEYS;
import br.com.zenmeren.me.util.MotorUtil;
import br.com.zenmeren.metric.Metric;
import br.com.zenmeren.metric.categoria.Categoria;
import br.com.zenmeren.model.entidades.cfe.CFe;
import br.com.zenmeren.nfe.EmpresaConfig;
import br.com.zenmeren.util.exception.BindingException;
import br.com.zenmeren.util.fila.Enfileirador;
import br.com.zenmeren.util.fila.EnfileiradorInsistente;
import br.com.zenmeren.util.fila.EnfileiramentoException;

import java.io.Serializable;
import java.util.HashMap;
import java.util.List;
import java.util.Map;

import org.apache.commons.lang3.StringUtils;
import org.dom4j.Element;
import org.slf4j.Logger;
import org.slf4j.LoggerFactory;

/**
 * Implementacao abstrata do distribuidor de impressao.
 * Possui um cache de filas para evitar reinstanciacao das
 * mesmas.
 * 
 */
public abstract class AbstractDistribuidorImpressao implements Serializable, DistribuidorImpressao {

    private static final long serialVersionUID = -4526869470103600588L;
    private static final Logger LOG = LoggerFactory.getLogger(AbstractDistribuidorImpressao.class);
    /**
     * Attribute keys added to print messages when a printer or a panel request is given; their
     * values are the trimmed printer name and the string "true".
     */
    private static final String PROP_IMPRESSORA_INFORMADA_PAINEL = "IMPRESSORA_INFORMADA_PAINEL";
    private static final String PROP_IMPRESSAO_SOLICITADA_PAINEL = "IMPRESSAO_PAINEL";
    /**
     * Each thread keeps its own map of enqueuers keyed by queue name; it is created lazily in
     * getEnfileirador.
     */
    private final ThreadLocal<Map<String, Enfileirador>> filas = new ThreadLocal<>();
    private String mecanismo;
    
    /**
     * The mechanism name read here from the distribution config element is passed to every
     * enqueuer this instance creates.
     */
    public AbstractDistribuidorImpressao(Element xdistimp) {
        mecanismo = MotorUtil.getArg(xdistimp, "mecanismo", null);
    }

    @Override
    public boolean distribuir(EMetaMensagem meta, ELoteMensagemEletronicaPojo lme, boolean forcar)
        throws EnfileiramentoException, BindingException {
        
        // Treated as a first print: reimpressao is false, so the marking and contingency checks
        // apply.
        return distribuir(meta, lme, forcar, false);
    }

    @Override
    public boolean distribuir(EMetaMensagem meta, ELoteMensagemEletronicaPojo lme, boolean forcar, boolean reimpressao)
            throws EnfileiramentoException, BindingException {
        
        // No printer and no panel request, so the attribute map is left entirely to
        // determinarAtributosMensagem.
        return distribuir(meta, lme, forcar, reimpressao, null, false);
    }

    @Override
    public boolean distribuir(List<EMensagemEletronicaPojo> meList, String impressora, Map<String, String> props) throws EnfileiramentoException, BindingException {
        
        // Batch path: the lot envelope gets none of the per-document checks of the single-document
        // overload, and the queue name comes from determinarFilaLote with a null argument instead
        // of from determinarSufixoFila.
        EEnvelopeLoteImpressao env = EEnvelopeLoteImpressao.newEEnvelopeLoteImpressaoString(meList, true, impressora);
        String nomeFila = ImpressaoUtil.determinarFilaLote(null);
        Enfileirador fila = getEnfileirador(nomeFila);
        // props is null when this is reached through the two-argument overload.
        fila.enfileirar(EnvelopeLoteImpressaoXmlBind.bind(env), props);
        LOG.debug("Enfileirado lote de impressao na fila '{}'", nomeFila);
        
        return true;
    }

    @Override
    public boolean distribuir(List<EMensagemEletronicaPojo> meList, String impressora)
            throws EnfileiramentoException, BindingException {
        
        return distribuir(meList, impressora, null);
    }

    @Override
    @Metric(categoria = Categoria.ENFILEIRAMENTO)
    public boolean distribuir(EMetaMensagem meta, ELoteMensagemEletronicaPojo lme, boolean forcar, boolean reimpressao, String impressora, boolean impressaoSolicitadaPainel) throws EnfileiramentoException, BindingException {
        EMensagemEletronicaPojo eme = lme.getMensagemEletronica();
        TIPO_EMISSAO tpemis = eme.getTipoEmissao();
        
        // Both checks below are skipped on a reprint, so a reprint ignores NAO_IMPRIMIR and
        // earlier contingency printing.
        if (!reimpressao) { // Verifica se pode imprimir...
            // A panel-print marking overrides NAO_IMPRIMIR; only NAO_IMPRIMIR without
            // IMPRESSAO_PAINEL stops the print.
            if (eme.hasMarcacao(EMensagemEletronicaPojo.MARCACAO.NAO_IMPRIMIR) &&
                    !eme.hasMarcacao(EMensagemEletronicaPojo.MARCACAO.IMPRESSAO_PAINEL)) {
                
                LOG.info("Documento esta com marcacao de 'NAO_IMPRESSAO' e SEM marca\u00e7\u00e3o de IMPRESSAO_PAINEL");
                return false;
            }
            
            // forcar lifts only this already-printed-in-contingency check, not the marking check
            // above.
            if (tpemis.isContingenciaImpressaoPrevia() && (!(forcar))) {
                LOG.debug("ME {} ja foi impressa anteriormente.", lme.getMensagemEletronica().getChaveAcessoString());
                return false;
            }
        }

        // This status check runs even on reprints and with forcar, so rejected or denied documents
        // are never printed here.
        if (lme.getStatus().isStatusRejeitada() || lme.getStatus().isStatusDenegada()) {
            LOG.info("DFe [ch: {}] com status {} nao pode ser impresso",
                eme.getChaveAcessoString(),
                lme.getStatus().getDescricao());
            return false;
        }
        
        // Liga a mensagem ao xml durante a impressao, se ainda nao estiver ligada.
        boolean xmlJaLigado = eme.isXmlLinked();
        // The XML is linked only if it was not linked already, and unlinked at the end only in
        // that case, so a caller that linked it keeps it linked.
        if (!xmlJaLigado) {
            eme.ligarAoXml(true);
        }
        
        EmpresaConfig empresaConfig = EmpresaConfig.getInstance(eme.getCnpjEmit(), true);
        // With the flag off, nothing is enqueued for printing, yet the response below is still
        // enqueued and true returned.
        if (empresaConfig.getBoolean(MOTOR_KEYS.IMPRIMIR_PELO_MOTOR_IMPRESSAO)) {
            String qrCode = null;
            // Only NFC-e carries a QR code; for that model the message is cast to ENFe to read it.
            if (eme.getModelo().isNfce()) {
                qrCode = ((ENFe) eme).getQRCode();
            }
            
            EEnvelopeImpressao env = EEnvelopeImpressao.newEEnvelopeImpressao(eme, reimpressao, impressora, qrCode);
            // The queue name is derived from the subclass suffix; with the CNPJ subclass that
            // gives one print queue per emitter CNPJ.
            String nomeFila = ImpressaoUtil.determinarFila(determinarSufixoFila(lme));
            Map<String, Object> props = preencherAtributosMensagemImpressao(meta, lme, impressora, impressaoSolicitadaPainel, env);
            Enfileirador fila = getEnfileirador(nomeFila);
            LOG.debug("Enfileirando impressao da ME {} na fila '{}' props '{}'", new Object[] { eme.getChaveAcessoString(), nomeFila, props });
            fila.enfileirar(EnvelopeImpressaoXmlBind.bind(env), props);
        }
        
        enfileirarRespostaImpressao(meta, eme);
        
        if (!xmlJaLigado) {
            eme.ligarAoXml(false);
        }
        return true;
    }
    
    /**
     * Preenche os atributos na mensagem de impressao.
     */
    private Map<String, Object> preencherAtributosMensagemImpressao(EMetaMensagem meta, ELoteMensagemEletronicaPojo lme, String impressora, 
        boolean impressaoSolicitadaPainel, EEnvelopeImpressao env) {
        
        // determinarAtributosMensagem may return null, as the CNPJ-based subclass does; an empty
        // map is then created when the panel flag or a printer is given.
        Map<String, Object> props = (Map<String, Object>) determinarAtributosMensagem(env, lme, meta);
        // Example: the subclass returns null, impressora is " HP1 " and there is no panel request,
        // so a new map gets only IMPRESSORA_INFORMADA_PAINEL = "HP1". With a blank printer and no
        // panel request, props stays null and is passed on as null.
        if (props == null && (impressaoSolicitadaPainel || StringUtils.isNotBlank(impressora))) {
            props = new HashMap<String, Object>();
        }
        if (impressaoSolicitadaPainel) {
            props.put(PROP_IMPRESSAO_SOLICITADA_PAINEL, "true");
        }
        
        // Informa a impressora escolhida no painel, se houver.
        if (StringUtils.isNotBlank(impressora)) {
            props.put(PROP_IMPRESSORA_INFORMADA_PAINEL, impressora.trim());
        }
        
        return props;
    }

    @Override
    @Metric(categoria = Categoria.ENFILEIRAMENTO)
    public boolean distribuir(EMetaMensagem meta, CFe cfe, boolean forcar, String impressora, boolean impressaoSolicitadaPainel)
        throws EnfileiramentoException, BindingException {
        
        // Only an invalid CFe with SEFAZ_NORMAL emission is refused; an invalid CFe under any
        // other emission type goes on to print.
        TIPO_EMISSAO tpemis = TIPO_EMISSAO.fromValue(cfe.getTipoEmissao());
        // Se o CFe estiver invalido e a emissão for online,
        // provavelmente é um erro de logica de aplicação.
        if (cfe.getStatusArquivoType().isInvalido() && tpemis == TIPO_EMISSAO.SEFAZ_NORMAL) {
            LOG.debug("CFe {} INVALIDO NAO PODE SER IMPRESSO (VERIFICAR POIS \u00c9 INDICIO DE ERRO DE LOGICA).", cfe.getChaveAcesso());
            return false;
        }
        
        EmpresaConfig empresaConfig = EmpresaConfig.getInstance(cfe.getDocumentoEmitenteType(), true);
        if (empresaConfig.getBoolean(MOTOR_KEYS.IMPRIMIR_PELO_MOTOR_IMPRESSAO)) {
            EEnvelopeImpressao env = EEnvelopeImpressao.newEEnvelopeImpressao(cfe, impressora);
            String nomeFila = ImpressaoUtil.determinarFila(determinarSufixoFila(cfe));
            Map<String, ? extends Object> props = determinarAtributosMensagem(env, cfe, meta);
            // Same attribute rules as preencherAtributosMensagemImpressao, written inline with
            // casts because the map type here is a wildcard.
            if (props == null && (impressaoSolicitadaPainel || StringUtils.isNotBlank(impressora))) {
                props = new HashMap<String, Object>();
            }
            // Marca a impressao como solicitada pelo painel.
            if (impressaoSolicitadaPainel) {
                ((Map<String, Object>)props).put(PROP_IMPRESSAO_SOLICITADA_PAINEL, "true");
            }

            // Informa a impressora escolhida no painel, se houver.
            if (StringUtils.isNotBlank(impressora)) {
                ((Map<String, Object>)props).put(PROP_IMPRESSORA_INFORMADA_PAINEL, impressora.trim());
            }
            Enfileirador fila = getEnfileirador(nomeFila);
            LOG.debug("Enfileirando impressao da CFE {} na fila '{}' props '{}'", new Object[] { cfe.getChaveAcesso(), nomeFila, props });
            fila.enfileirar(EnvelopeImpressaoXmlBind.bind(env), props);
        }
        
        // The response is enqueued even when the company flag kept the CFe from being sent to a
        // print queue.
        enfileirarRespostaImpressao(meta, cfe);
        return true;
    }
    
    /**
     * Enfileira mensagem de resposta de impressao.
     */
    @Metric
    protected void enfileirarRespostaImpressao(EMetaMensagem meta, EMensagemEletronicaPojo eme) throws EnfileiramentoException, BindingException {
        // The response attributes use a null envelope and the message's current lot from
        // getLoteMeVigente, not the lot passed to distribuir.
        EEnvelopeEnvioImpressao env = EEnvelopeEnvioImpressao.newEEnvioImpressao(eme, meta);
        // The response enqueuer is chosen by the default response context from the envelope, not
        // taken from this class's per-thread cache.
        ContextoProcessamento.getEnfileiradorRespostaDefault().getEnfileirador(env)
                .enfileirar(EnvelopeEnvioImpressaoXmlBind.bind(env), determinarAtributosMensagem(null, eme.getLoteMeVigente(), meta));
    }
    
    /**
     * Enfileira mensagem de resposta de impressao.
     */
    @Metric
    protected void enfileirarRespostaImpressao(EMetaMensagem meta, CFe cfe) throws EnfileiramentoException, BindingException {
        EEnvelopeEnvioImpressao env = EEnvelopeEnvioImpressao.newEEnvioImpressao(cfe, meta);
        ContextoProcessamento.getEnfileiradorRespostaDefault().getEnfileirador(env)
                .enfileirar(EnvelopeEnvioImpressaoXmlBind.bind(env), determinarAtributosMensagem(null, cfe, meta));
    }
    
    /**
     * Obtem ou cria uma fila de impressao de acordo com o nome.
     */
    public Enfileirador getEnfileirador(String idfila) {
        // The map is created on the first call in each thread, with initial capacity 64.
        Map<String, Enfileirador> map = filas.get();
        if (map == null) {
            map = new HashMap<>(64);
            filas.set(map);
        }
        Enfileirador fila = map.get(idfila);
        if (fila == null) {
            // On a cache miss an EnfileiradorInsistente is built with this instance's mecanismo;
            // later calls on the same thread with the same name reuse it.
            fila = new EnfileiradorInsistente(mecanismo, idfila);
            map.put(idfila, fila);
        }
        return fila;
    }    
}
