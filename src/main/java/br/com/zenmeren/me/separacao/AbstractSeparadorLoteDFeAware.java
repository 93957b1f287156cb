/*
 * Routes lot envelopes to queues named "prefix-identifier", where a subclass picks a key of type T
 * from the envelope and turns it into the identifier. One EnfileiradorInsistente per key is built
 * on first use and cached, in one map for normal queues and another for contingency queues.
 * Settings come from the constructors or from the separator's XML arg elements. separar builds
 * queue properties, picks the contingency queue when enabled and the first message is printed in
 * contingency, otherwise the normal one. It then enqueues the envelope serialized to XML, wrapping
 * queue and binding failures in SeparacaoException.
 */
package br.com.zenmeren.me.separacao;

import br.com.zenmeren.me.EnfileiramentoUtil;
import br.com.zenmeren.me.entidade.ELoteMensagemEletronicaPojo;
import br.com.zenmeren.me.entidade.ELotePojo;
import br.com.zenmeren.me.entidade.envelope.EEnvelopeLote;
import br.com.zenmeren.me.entidade.envelope.xmlbind.EnvelopeLoteXmlBind;
import br.com.zenmeren.me.separacao.exception.SeparacaoException;
import br.com.zenmeren.me.util.MotorUtil;
import br.com.zenmeren.util.exception.BindingException;
import br.com.zenmeren.util.fila.EnfileiradorInsistente;
import br.com.zenmeren.util.fila.EnfileiramentoException;

import java.text.MessageFormat;
import java.util.HashMap;
import java.util.List;
import java.util.Map;

import org.apache.commons.lang3.StringUtils;
import org.apache.log4j.Logger;
import org.dom4j.Element;

/**
 * Esta classe prove uma implementação genérica para separação de envelopes de Lotes baseado no atributo definido através
 * do tipo genérico da classe.
 *
 */
public abstract class AbstractSeparadorLoteDFeAware<T> implements Separador {

    /**
     * Fallback for limitadorIntervaloSeFilaCheiaMs when the XML omits it.
     */
    private static final int INTERVALO_ESPERA_SE_FILA_CHEIA_DEFAULT_MS = 10000;
    /**
     * Fallback for limitadorIntervaloExpiracaoConsultaMs when the XML omits it.
     */
    private static final int INTERVALO_EXPIRACAO_CONSULTA_QTDE_MSGS_DEFAULT_MS = 60000;
    private static Logger log = Logger.getLogger(AbstractSeparadorLoteDFeAware.class);
    /**
     * Keyed by T, so T's equals and hashCode decide which lots share an enfileirador.
     */
    private Map<T, EnfileiradorInsistente> enfileiradores = new HashMap<T, EnfileiradorInsistente>();
    /**
     * Names here are built with the same prefix and identifier as the normal queues; only the
     * mechanism differs.
     */
    private Map<T, EnfileiradorInsistente> enfileiradoresContingencia = new HashMap<T, EnfileiradorInsistente>();
    private String mecanismo = null;
    private String mecanismoContingencia = null;
    private boolean isContingenciaAware = false;
    private String prefixoFila = "oobj_nfe_proc_lote";
    /**
     * Zero or less means no message limit is set on created enfileiradores.
     */
    private int maxMensagens = 0;
    /**
     * Both intervals are set only by the XML constructor; elsewhere they stay 0 and are read only
     * when maxMensagens is positive, which only the XML constructor can set.
     */
    private int intervaloSeFilaCheiaMs;
    private int intervaloExpiracaoConsultaMs;

    public AbstractSeparadorLoteDFeAware() {
    }

    /**
     * Contingency routing stays off with this constructor.
     */
    public AbstractSeparadorLoteDFeAware(String prefixoFila, String mecanismo) {
        this.prefixoFila = prefixoFila;
        this.mecanismo = mecanismo;
    }

    public AbstractSeparadorLoteDFeAware(String prefixoFila, String mecanismo, String mecanismoContingencia, boolean isContingenciaAware) {
        this.prefixoFila = prefixoFila;
        this.mecanismo = mecanismo;
        this.mecanismoContingencia = mecanismoContingencia;
        this.isContingenciaAware = isContingenciaAware;
    }

    public AbstractSeparadorLoteDFeAware(Element xsep) {
        // Each arg is read by its nome and valor attributes.
        List<Element> elements = xsep.elements("arg");
        if (elements != null) {
            for (Element element : elements) {
                // A blank valor leaves the field unchanged, so the earlier value or the default
                // stays.
                if ("mecanismo".equals(element.attributeValue("nome")) && StringUtils.isNotBlank(element.attributeValue("valor"))) {
                    this.mecanismo = element.attributeValue("valor");
                } else if (element.attributeValue("nome") != null) {
                    if ("fila".equals(element.attributeValue("nome")) && StringUtils.isNotBlank(element.attributeValue("valor"))) {
                        this.prefixoFila = element.attributeValue("valor");
                    } else if ("mecanismoContingencia".equals(element.attributeValue("nome")) && StringUtils.isNotBlank(element
                            .attributeValue("valor"))) {
                        this.mecanismoContingencia = element.attributeValue("valor");
                    } else if ("contingenciaAware".equals(element.attributeValue("nome")) && StringUtils.isNotBlank(element
                            .attributeValue("valor"))) {
                        // Any value other than "true", ignoring case, turns contingency routing
                        // off.
                        this.isContingenciaAware = "true".equalsIgnoreCase(element.attributeValue("valor"));
                    } else if ("maxMensagens".equals(element.attributeValue("nome")) && StringUtils.isNotBlank(element.attributeValue("valor"))) {
                        // A non-numeric value throws NumberFormatException out of the constructor.
                        this.maxMensagens = Integer.parseInt(element.attributeValue("valor").trim());
                    }
                } else {
                    // Argumento sem nome define o prefixo da fila
                    this.prefixoFila = element.attributeValue("valor");
                }
            }
        }

        //Intervalo de tempo a ser aguardado caso a quantidade de mensagens na fila seja ultrapassada
        this.intervaloSeFilaCheiaMs = Integer.parseInt( MotorUtil.getArg(xsep, "limitadorIntervaloSeFilaCheiaMs", String.valueOf(INTERVALO_ESPERA_SE_FILA_CHEIA_DEFAULT_MS)) );
                
        //Intervalo de tempo para expiração do cache da consulta de quantidade de mensagens na fila
        this.intervaloExpiracaoConsultaMs = Integer.parseInt( MotorUtil.getArg(xsep, "limitadorIntervaloExpiracaoConsultaMs", String.valueOf(INTERVALO_EXPIRACAO_CONSULTA_QTDE_MSGS_DEFAULT_MS)) );
    }

    /**
     * Retorna o enfileirador responsável por uma determinada identificação.
     */
    private EnfileiradorInsistente getEnfileirador(T attribute) {
        return _getEnfileirador(attribute, this.enfileiradores, this.mecanismo, true);
    }

    private EnfileiradorInsistente getEnfileiradorContingencia(T attribute) {
        // If no contingency mechanism was configured this passes null as the mechanism.
        return _getEnfileirador(attribute, this.enfileiradoresContingencia, this.mecanismoContingencia, false);
    }

    private EnfileiradorInsistente _getEnfileirador(T attribute, Map<T, EnfileiradorInsistente> enfileiradores, String mecanismo, boolean limitar) {
        // Rechecking the map inside the lock on this keeps two threads from each creating an
        // enfileirador for the same key.
        EnfileiradorInsistente enfileirador = enfileiradores.get(attribute);
        if (enfileirador == null) {
            synchronized (this) {
                enfileirador = enfileiradores.get(attribute);
                if (enfileirador == null) {
                    // E.g. prefix "oobj_nfe_proc_lote" and identifier "ABC" give the queue
                    // "oobj_nfe_proc_lote-ABC".
                    enfileirador = new EnfileiradorInsistente(mecanismo, MessageFormat.format("{0}-{1}", this.prefixoFila
                            , getAttributeIdentifier(attribute)
                    ));
                    // The limit and both intervals are applied when the enfileirador is created,
                    // so later lots reuse them.
                    if (this.maxMensagens > 0) {
                        enfileirador.setLimiteMensagens(this.maxMensagens, this.intervaloSeFilaCheiaMs
                                , this.intervaloExpiracaoConsultaMs);
                    }
                    enfileiradores.put(attribute, enfileirador);
                }
            }
        }
        return enfileirador;
    }

    /**
     * Retorna o identificador do atributo, usado para compor o nome da fila após o prefixo.
     */
    protected abstract String getAttributeIdentifier(T attribute);

    /**
     * Retorna o atributo de acordo com o envelope lote recebido
     */
    protected abstract T getAttributeFromEnvelopeLote(EEnvelopeLote env);

    @Override
    public void separar(EEnvelopeLote env, Integer delaySegundos) throws SeparacaoException {
        if (log.isDebugEnabled()) {}
        try {
            // Properties are built from the envelope and delay before the queue is chosen.
            Map<String, Object> props = EnfileiramentoUtil.getPropsEnvelopeLote(env, delaySegundos);
            T attribute = getAttributeFromEnvelopeLote(env);
            EnfileiradorInsistente enfileirador = null;
            
            // Only lots whose processable object is an ELotePojo can go to contingency.
            if (this.isContingenciaAware && (env.getProcessavel() instanceof ELotePojo)) {
                ELotePojo elote = (ELotePojo) env.getProcessavel();
                // Reads the current lot entry of the first message; its status alone decides the
                // route.
                ELoteMensagemEletronicaPojo.STATUS_ME status = elote.getPrimeiraME().getLoteMeVigente().getStatus();
                if (status.isStatusImpressaContingencia()) {
                    // Aqui encaminhamos as mensagens que possuem situação impressa em contingência para uma fila
                    // específica.
                    enfileirador = getEnfileiradorContingencia(attribute);
                }
            }
            // Every lot not routed to contingency uses the normal queue for its key.
            if (enfileirador == null) {
                enfileirador = getEnfileirador(attribute);    
            }
                        
            enfileirador.enfileirar(EnvelopeLoteXmlBind.bind(env, false), props);
        } catch (EnfileiramentoException e) {
            // Queue and binding failures both surface as SeparacaoException.
            throw new SeparacaoException(e);
        } catch (BindingException e) {
            throw new SeparacaoException(e);
        }
    }

    @Override
    public void separar(EEnvelopeLote env) throws SeparacaoException {
        // A null delay is passed on to EnfileiramentoUtil unchanged.
        separar(env, null);
    }

}
