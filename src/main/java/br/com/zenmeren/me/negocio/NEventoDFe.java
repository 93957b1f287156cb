/*
 * Persists and looks up electronic fiscal document events, derives from them the next sequence
 * number, the latest manifestation or correction letter and file maps of event XML for download,
 * and emails alerts for received cancellations and correction letters. Almost every lookup
 * overload funnels into the list method that takes a list of keys. That method builds a filter
 * entity from EEventoDFeFactory, adds a JPQL "in" clause when several keys are given, and lists
 * through the inherited DAO, asking for newest first. Unless all CCe are requested, the result is
 * cut down to the non-CCe events plus one homologated CCe per access key. Alert emails go from
 * enviarEmailEventoRecebido through the recipient and parameter builders to a MailManager held in
 * a static field, which is created on first use and reused by every instance.
 */
package br.com.zenmeren.me.negocio;

import br.com.zenmeren.afp.FactoryUtil;
import br.com.zenmeren.commons.util.DeterminadorSmtp;
import br.com.zenmeren.dfeholder.enums.MODELO_ME;
import br.com.zenmeren.dfeholder.enums.STATUS_EVENTO;
import br.com.zenmeren.dfeholder.enums.TIPO_AMBIENTE;
import br.com.zenmeren.dfeholder.enums.TIPO_EMISSAO;
import br.com.zenmeren.dfeholder.enums.TIPO_EVENTO_DFE;
import br.com.zenmeren.dfeholder.util.ChaveAcesso;
import br.com.zenmeren.dfeholder.util.IChaveAcesso;
import br.com.zenmeren.exception.FalhaEmailException;
import br.com.zenmeren.exception.FalhaEmailRuntimeException;
import br.com.zenmeren.me.entidade.EMensagemEletronicaPojo;
import br.com.zenmeren.me.entidade.ModeloEntidadeAntigaUtils;
import br.com.zenmeren.me.entidade.consulta.MANIFESTO_DESTINATARIO;
import br.com.zenmeren.me.entidade.evento.EEventoDFe;
import br.com.zenmeren.me.entidade.evento.EEventoDFeFactory;
import br.com.zenmeren.me.entidade.evento.comparators.EEventoDFeSortByNSeq;
import br.com.zenmeren.me.entidade.evento.exception.EEventoDFeNaoReconhecidoException;
import br.com.zenmeren.me.entidade.evento.filters.EEventoDFeIsCartaDeCorrecaoHomologadaFilter;
import br.com.zenmeren.me.entidade.evento.filters.EEventoDFeIsNotCartaDeCorrecaoFilter;
import br.com.zenmeren.me.entidade.evento.filters.EEventoDFeTipoEventoFilter;
import br.com.zenmeren.me.processamento.evento.mailer.MailerEventoDfeFactory;
import br.com.zenmeren.me.reader.ModeloEntidadeUtils;
import br.com.zenmeren.me.util.converter.OrigemEmailConverter;
import br.com.zenmeren.model.entidades.dfe.EventoDFe;
import br.com.zenmeren.nfe.negocio.NCliente;
import br.com.zenmeren.nfe.negocio.NUsuario;
import br.com.zenmeren.nfe.negocio.ObjetoNegocio;
import br.com.zenmeren.nfe.util.ContextoME;
import br.com.zenmeren.recebe.entidade.EMeRecebida;
import br.com.zenmeren.recebe.negocio.NMeRecebidaBase;
import br.com.zenmeren.util.Data;
import br.com.zenmeren.util.UCpfCnpj;
import br.com.zenmeren.util.UF;
import br.com.zenmeren.util.email.IEmail;
import br.com.zenmeren.util.email.IEmailAdapter;
import br.com.zenmeren.util.email.MailManager;
import br.com.zenmeren.util.enuns.ModoEnvioEmail;
import br.com.zenmeren.util.exception.ValidacaoException;

import com.google.common.base.Function;
import com.google.common.collect.Collections2;
import com.google.common.collect.Lists;

import java.util.ArrayList;
import java.util.Collection;
import java.util.Collections;
import java.util.HashMap;
import java.util.HashSet;
import java.util.List;
import java.util.Map;
import java.util.Set;

import org.apache.commons.collections.CollectionUtils;
import org.apache.commons.lang3.StringUtils;
import org.slf4j.Logger;
import org.slf4j.LoggerFactory;
import org.utils.core.dao.transaction.aop.Transacional;
import org.utils.core.listagem.Sort;
import org.utils.core.listagem.SortDirection;
import org.utils.core.listagem.ValueList;
import org.utils.core.listagem.ValueListInfo;

/**
 * Business object for EEventoDFe; incluir, alterar and getDaoService come from ObjetoNegocio and
 * are the only way this class reaches the database.
 */
public class NEventoDFe extends ObjetoNegocio<EEventoDFe> {

    private static final long serialVersionUID = 2762755519713087613L;
    private static final Logger LOGGER = LoggerFactory.getLogger(NEventoDFe.class);

    private static final String NAO_INFORMADO = "NÃO INFORMADO";

    private static final String TP_EVENTO = "tipoEvento";
    private static final String TP_AMBIENTE = "tipoAmbiente";
    private static final String CHAVES_ACESSO = "chavesAcesso";

    /**
     * Filled lazily by getMailManager on the first email sent and then reused, because it is
     * static, by every instance of this class.
     */
    private static MailManager mailManagerService;

    /**
     * Instances come from the application factory keyed by this class, not from a constructor
     * call.
     */
    public static NEventoDFe getInstance() {
        return FactoryUtil.getFactory().get(NEventoDFe.class);
    }

    /**
     * A null id means the entity was never stored, so it is inserted; any other id is updated. A
     * ValidacaoException is only logged as a warning, so the caller gets no sign that nothing was
     * saved.
     */
    @Transacional
    public void saveOrUpdate(EEventoDFe eventoDFe) {
        LOGGER.debug("Sincronizando evento-dfe com o banco de dados");
        try {
            if (eventoDFe.getId() != null) {
                this.alterar(eventoDFe);
            } else {
                this.incluir(eventoDFe);
            }
        } catch (ValidacaoException e) {
            // Nao deveria ter ocorrido, mas protela e deixa correr!
            LOGGER.warn("Falha de validacao: Nao deveria ter ocorrido, mas protela e deixa correr!");
        }
    }

    /**
     * Same lookup with a null status passed through to the filter.
     */
    public EEventoDFe consultarEventoDFe(ChaveAcesso chaveAcesso, TIPO_AMBIENTE ambiente, UCpfCnpj cnpjAutor, 
            Integer numSequencial, TIPO_EVENTO_DFE tipoEvento, UF codOrgao) {
        return consultarEventoDFe(chaveAcesso, ambiente, cnpjAutor, numSequencial, tipoEvento, codOrgao, null);
    }

    /**
     * Builds a filter entity of the concrete event class that the factory picks for this key. A
     * key the factory does not recognise yields null instead of an exception. Every criterion is
     * set on the filter, nulls included, and consultarObjeto returns a single matching event.
     */
    public EEventoDFe consultarEventoDFe(IChaveAcesso chaveAcesso, TIPO_AMBIENTE ambiente, UCpfCnpj cnpjAutor,
            Integer numSequencial, TIPO_EVENTO_DFE tipoEvento, UF codOrgao, STATUS_EVENTO statusEvento) {
        EEventoDFe eventoFiltro;
        try {
            eventoFiltro = EEventoDFeFactory.create(chaveAcesso);
        } catch (EEventoDFeNaoReconhecidoException e) {
            return null;
        }
        eventoFiltro.setChaveAcesso(chaveAcesso);
        eventoFiltro.setTpAmb(ambiente);
        eventoFiltro.setCnpjAutor(cnpjAutor);
        eventoFiltro.setNumSeqEvento(numSequencial);
        eventoFiltro.setTipoEvento(tipoEvento);
        eventoFiltro.setCodOrgao(codOrgao);
        eventoFiltro.setStatus(statusEvento);

        return getDaoService().consultarObjeto(eventoFiltro, true);
    }

    /**
     * Goes to the four-argument IChaveAcesso overload with null status and type, so it ends in the
     * main list method with todasCCe false: at most one CCe per key comes back.
     */
    public List<EEventoDFe> listarEventos(ChaveAcesso chaveAcesso, TIPO_AMBIENTE tpAmb) {
        return listarEventos(chaveAcesso, null, null, tpAmb);
    }

    /**
     * Like the overload above, but with a status; todasCCe also ends up false here.
     */
    public List<EEventoDFe> listarEventos(ChaveAcesso chaveAcesso, STATUS_EVENTO statusEvento, TIPO_AMBIENTE tpAmb) {
        return listarEventos(chaveAcesso, statusEvento, null, tpAmb);
    }

    /**
     * Lets the caller keep every CCe by passing todasCCe true; the event type stays null.
     */
    public List<EEventoDFe> listarEventos(ChaveAcesso chaveAcesso, STATUS_EVENTO statusEvento, TIPO_AMBIENTE tpAmb, boolean todasCCe) {
        return listarEventos(chaveAcesso, statusEvento, null, tpAmb, todasCCe);
    }

    /**
     * Wraps the single key in a list so the multi-key method does the work; numProt and sequence
     * are left null.
     */
    public List<EEventoDFe> listarEventos(ChaveAcesso chaveAcesso, STATUS_EVENTO statusEvento, TIPO_EVENTO_DFE tipo, TIPO_AMBIENTE tpAmb, boolean todasCCe) {
        ArrayList<IChaveAcesso> listaChaves = new ArrayList<IChaveAcesso>();
        listaChaves.add(chaveAcesso);
        return listarEventos(listaChaves, statusEvento, tipo, tpAmb, null, null, todasCCe);
    }

    /**
     * Passes a null status on; the chain ends with todasCCe false.
     */
    public List<EEventoDFe> listarEventos(IChaveAcesso chaveAcesso, TIPO_EVENTO_DFE tipoEvento, TIPO_AMBIENTE tpAmb) {
        return listarEventos(chaveAcesso, null, tipoEvento, tpAmb);
    }

    public List<EEventoDFe> listarEventos(IChaveAcesso chaveAcesso, STATUS_EVENTO statusEvento, TIPO_EVENTO_DFE tipoEvento, TIPO_AMBIENTE tpAmb) {
        // The cast only makes it clear that the null fills the Integer sequence parameter, which
        // no other five-argument overload can take.
        return listarEventos(chaveAcesso, statusEvento, tipoEvento, tpAmb, (Integer) null);
    }

    public List<EEventoDFe> listarEventos(IChaveAcesso chaveAcesso, STATUS_EVENTO statusEvento, TIPO_EVENTO_DFE tipoEvento, TIPO_AMBIENTE tpAmb,
            Integer sequencial) {
        // Leaves the protocol number null and keeps the sequence.
        return listarEventos(chaveAcesso, statusEvento, tipoEvento, tpAmb, null, sequencial);
    }

    /**
     * The primitive protocol number is boxed to Long by the six-argument overload it calls, so it
     * can never be null on this path.
     */
    public List<EEventoDFe> listarEventos(IChaveAcesso chaveAcesso, STATUS_EVENTO statusEvento, TIPO_EVENTO_DFE tipoEvento, TIPO_AMBIENTE tpAmb,
            long numProt) {
        return listarEventos(chaveAcesso, statusEvento, tipoEvento, tpAmb, numProt, (Integer) null);
    }

    /**
     * Wraps the single key in a list for the multi-key method.
     */
    public List<EEventoDFe> listarEventos(IChaveAcesso chaveAcesso, STATUS_EVENTO statusEvento, TIPO_EVENTO_DFE tipoEvento, TIPO_AMBIENTE tpAmb,
            Long numProt, Integer sequencial) {
        ArrayList<IChaveAcesso> listaChaves = new ArrayList<IChaveAcesso>();
        listaChaves.add(chaveAcesso);
        return listarEventos(listaChaves, statusEvento, tipoEvento, tpAmb, numProt, sequencial);
    }

    /**
     * Fixes todasCCe to false, so CCe are reduced by normalizaListaEventos.
     */
    public List<EEventoDFe> listarEventos(List<IChaveAcesso> listaChaves, STATUS_EVENTO statusEvento, TIPO_EVENTO_DFE tipoEvento, TIPO_AMBIENTE tpAmb,
                                Long numProt, Integer sequencial) {
    	return listarEventos(listaChaves, statusEvento, tipoEvento, tpAmb, numProt, sequencial, false);
    }
    
    /**
     * @param listaChaves lista de chaves de acesso
     * @param todasCCe True se deve retornar todas as CCe, false caso contrário
     *          (mantém apenas a última CCe homologada de cada chave de acesso).
     */
    public List<EEventoDFe> listarEventos(List<? extends IChaveAcesso> listaChaves, STATUS_EVENTO statusEvento, TIPO_EVENTO_DFE tipoEvento, TIPO_AMBIENTE tpAmb,
            Long numProt, Integer sequencial, boolean todasCCe) {
        // A null or empty key list logs an error and returns an empty list. Otherwise only the
        // first key's model picks the filter entity class, so every key is queried against that
        // one entity type.
        if (CollectionUtils.isNotEmpty(listaChaves)) {
            IChaveAcesso chaveAcesso = listaChaves.get(0);
            EEventoDFe eventoFiltro;
            try {
                eventoFiltro = EEventoDFeFactory.create(chaveAcesso.getModelo());
            } catch (EEventoDFeNaoReconhecidoException e) {
                LOGGER.error(String.format("Evento do modelo %s nao existe", chaveAcesso.getModelo()), e);
                // An unknown model returns null rather than an empty list. getUltimoEventoPorTipo
                // and getUltimoEventoMD treat null as empty, but other callers must check for it.
                return null;
            }
            eventoFiltro.setStatus(statusEvento);
            eventoFiltro.setTipoEvento(tipoEvento);
            eventoFiltro.setTpAmb(tpAmb);
            eventoFiltro.setNProt(numProt);
            eventoFiltro.setNumSeqEvento(sequencial);

            StringBuilder jpql = new StringBuilder();
            Map<String, Object> params = new HashMap<String, Object>();
            // A single key is matched through the filter entity. Several keys are matched through
            // an extra JPQL clause on the unmasked key strings instead, and Lists.transform gives
            // a view that converts each key as it is read.
            if (listaChaves.size() == 1) {
                eventoFiltro.setChaveAcesso(chaveAcesso);
            } else {
                List<String> listaChavesString = Lists.transform(listaChaves, new Function<IChaveAcesso, String>() {

                    @Override
                    public String apply(IChaveAcesso input) {
                        return input.getNoMask();
                    }
                });

                jpql.append(" and bean.chaveAcessoString in (:listaChaveAcesso)");
                params.put("listaChaveAcesso", listaChavesString);
            }

            ValueListInfo valueListInfo = new ValueListInfo();
            valueListInfo.addSort(new Sort("dhRegEvento", SortDirection.DESCENDING));
            valueListInfo.addSort(new Sort("dhEvento", SortDirection.DESCENDING));
            // Asks for newest registration time first, then newest event time; the remaining flags
            // are passed as they are.
            ValueList<EEventoDFe> valueList = getDaoService().listar(eventoFiltro, valueListInfo, 1L, true, jpql.toString(), params, false, null);
            List<EEventoDFe> eventoDFes = valueList.getList();
            LOGGER.debug("Retornando eventos quantidade: {}", eventoDFes.size());
            // Example: for one key holding a cancellation, a homologated CCe with sequence 1 and
            // one with sequence 2, the normalised result is the cancellation plus only the greater
            // of the two CCe under EEventoDFeSortByNSeq.
            return todasCCe ? eventoDFes : normalizaListaEventos(eventoDFes);
        } else {
            LOGGER.error("Solicitado uma consulta de Eventos-DFe sem passar a chave de acesso!");
            return Collections.emptyList();
        }
    }

    /**
     * The result lists the non-CCe events first, in input order, then at most one homologated CCe
     * per key. The CCe come in HashMap iteration order, so their order between keys is not fixed.
     */
    private List<EEventoDFe> normalizaListaEventos(List<EEventoDFe> eventoDFes) {

        List<EEventoDFe> result = new ArrayList<EEventoDFe>();
        if (CollectionUtils.isEmpty(eventoDFes)) {
            return result;
        }
        // adiciona todos os eventos que nao sao carta de correção
        List<EEventoDFe> novaLista = removeTodosEventosDoTipoCartaDeCorrecao(eventoDFes);
        if (CollectionUtils.isNotEmpty(novaLista)) {
            result.addAll(novaLista);
        }
        // agrupa eventos por chave de acesso
        for (List<EEventoDFe> listEventosDFe : agrupaEventosPorChave(eventoDFes).values()) {
            // adiciona o último evento do tipo Carta de correção homologada à lista
            EEventoDFe eventoCCe = getUltimoEventoPorTipo(new ArrayList<EEventoDFe>(Collections2.filter(listEventosDFe, EEventoDFeIsCartaDeCorrecaoHomologadaFilter.create())),
                    TIPO_EVENTO_DFE.CARTA_CORRECAO);
            if (eventoCCe != null) {
                result.add(eventoCCe);
            }
        }
        return result;
    }

    /**
     * Groups by the key string, so the same document seen through two key objects still lands in
     * one group; each group keeps the input order.
     */
    private Map<String, List<EEventoDFe>> agrupaEventosPorChave(List<EEventoDFe> eventos) {
        Map<String, List<EEventoDFe>> mapChaveEventos = new HashMap<String, List<EEventoDFe>>();
        List<EEventoDFe> eventosDFe;
        for (EEventoDFe ev : eventos) {
            eventosDFe = mapChaveEventos.computeIfAbsent(ev.getChaveAcessoString(), k -> new ArrayList<>());
            eventosDFe.add(ev);
        }
        return mapChaveEventos;
    }

    /**
     * Issued cancellations are looked up as sequence 1, homologated, authored by the issuer's CNPJ
     * and registered at the receiving UF.
     */
    public EEventoDFe getEventoCancelamento(EMensagemEletronicaPojo me) {
        return consultarEventoDFe(me.getChaveAcesso(), me.getAmbiente(), me.getCnpjEmit(), Integer.valueOf(1),
                TIPO_EVENTO_DFE.CANCELAMENTO, me.getUfReceptora(), STATUS_EVENTO.HOMOLOGADO);
    }

    /**
     * For received documents the sequence is left null and the issuer's UF and document are used
     * as the organ and author.
     */
    public EEventoDFe getEventoCancelamento(EMeRecebida me) {
        return consultarEventoDFe(me.getChaveAcesso(), me.getTipoAmbiente(), me.getDocumentoEmitente(), null, TIPO_EVENTO_DFE.CANCELAMENTO, me.getUfEmitente(),
                STATUS_EVENTO.HOMOLOGADO);
    }

    /**
     * Works on a new key object built from the unmasked text, so the message's own key is not
     * changed. The emission type becomes EPC and the check digit is recalculated, because an EPEC
     * event is stored under that altered key.
     */
    public EEventoDFe getEventoEPEC(EMensagemEletronicaPojo me) {
        ChaveAcesso chEpec = new ChaveAcesso(me.getChaveAcesso().getNoMask());
        // Contingencia EPEC eh sempre pra nacional (91)
        chEpec.setTipoEmissao(TIPO_EMISSAO.EPC);
        chEpec.recalculaDigitoVerificador(true);

        return consultarEventoDFe(chEpec, me.getAmbiente(), me.getCnpjEmit(), Integer.valueOf(1), TIPO_EVENTO_DFE.EPEC_NFE, UF.AMBIENTE_NACIONAL_91,
                STATUS_EVENTO.HOMOLOGADO);
    }

    /**
     * Lists homologated CCe with todasCCe false, so at most one CCe per key is left before the
     * greatest one is picked.
     */
    public EEventoDFe getUltimaCCe(IChaveAcesso chaveAcesso, TIPO_AMBIENTE tpAmb) {
        List<EEventoDFe> cces = listarEventos(chaveAcesso, STATUS_EVENTO.HOMOLOGADO, TIPO_EVENTO_DFE.CARTA_CORRECAO, tpAmb);
        return getUltimoEventoPorTipo(cces, TIPO_EVENTO_DFE.CARTA_CORRECAO);
    }

    /**
     * Passes todasCCe true so every homologated event of the type counts. Example: if the greatest
     * event found has sequence 3, the result is 4; if none is found, including when the model is
     * unknown and the list is null, the result is 1.
     */
    private long getUltimoNSeq(ChaveAcesso chaveAcesso, TIPO_EVENTO_DFE tipoEvento, TIPO_AMBIENTE ambiente) {
        List<EEventoDFe> eventos = this.listarEventos(chaveAcesso, STATUS_EVENTO.HOMOLOGADO, tipoEvento, ambiente, true);
        EEventoDFe evtMaiorNseq = this.getUltimoEventoPorTipo(eventos, tipoEvento);
        if (evtMaiorNseq != null) {
            LOGGER.info("Sequencial do evento obtido '{}', atribuindo mais 1 conforme ultimo evento emitido e autorizado pelo sistema.", evtMaiorNseq.getNumSeqEvento());
            return evtMaiorNseq.getNumSeqEvento().intValue() + 1L;
        }
        LOGGER.info("Nao encontrado no banco. Configurado como 1 conforme definido no schema Oobj");
        return 1L;
    }

    /**
     * Types whose sequence is always one skip the database entirely; every other type goes through
     * getNSeq.
     */
    public String ultimoNSeqParaSerConfigurado(final ChaveAcesso chaveAcesso, final TIPO_EVENTO_DFE tipoEvento, final TIPO_AMBIENTE tpAmb, final boolean isPeriferico,
            final String nSeqDefault) {
        if (tipoEvento.isNumeroSequencialSempreUm()) {
            return "1";
        }
        return getNSeq(chaveAcesso, tipoEvento, tpAmb, isPeriferico, nSeqDefault);
    }

    /**
     * A numeric default such as "5" wins. A null or non-numeric default on a peripheral gives an
     * empty string; otherwise the next sequence is read from the database.
     */
    private String getNSeq(ChaveAcesso chaveAcesso, TIPO_EVENTO_DFE tipoEvento, TIPO_AMBIENTE ambiente, boolean isPeriferico, String nSeqDefault) {
        // usa o sequencial padrao informado, se for numerico
        if (StringUtils.isNumeric(nSeqDefault)) {
            return nSeqDefault;
        }
        return isPeriferico ? "" : String.valueOf(getUltimoNSeq(chaveAcesso, tipoEvento, ambiente));
    }

    /**
     * No homologated event for the key means no manifestation; otherwise the type of the latest
     * event picked by getUltimoEventoMD is mapped to a manifest status.
     */
    public MANIFESTO_DESTINATARIO getUltimoStatusManifesto(ChaveAcesso chaveAcesso, TIPO_AMBIENTE ambiente) {
        EEventoDFe ultimoEvento = getUltimoEventoManifesto(chaveAcesso, ambiente);
        if (ultimoEvento == null) {
            return MANIFESTO_DESTINATARIO.SEM_MANIFESTACAO;
        }
        return MANIFESTO_DESTINATARIO.fromTipoEvento(ultimoEvento.getTipoEvento());
    }
    
    /**
     * Lists homologated events of every type for the key; getUltimoEventoMD then chooses among
     * them.
     */
    public EEventoDFe getUltimoEventoManifesto(ChaveAcesso chaveAcesso, TIPO_AMBIENTE ambiente) {
        List<EEventoDFe> eventos = this.listarEventos(chaveAcesso, STATUS_EVENTO.HOMOLOGADO, ambiente);
        return getUltimoEventoMD(eventos);
    }
    
    /**
     * @param chaveAcesso
     * @param tipoAmbiente
     * @param separarPorPasta -> <b>"true"</b> separa por pasta<br>
     * <b>"false"</b> não separa por pasta
     * @return um chave valor com nome do arquivo e xml a ser salvo
     */
    public Map<String, String> downloadXmlEventos(ChaveAcesso chaveAcesso, TIPO_AMBIENTE tipoAmbiente, boolean separarPorPasta) {
        List<EEventoDFe> eventos = this.listarEventos(chaveAcesso, tipoAmbiente);
        return prepararListaEventosParaDownloadDeXml(eventos, separarPorPasta);
    }
    
    /**
     * Starts from the first event and replaces it while the one held is not a manifestation, or
     * when a later manifestation by registration time appears. Example: [CCe, Ciência at t1,
     * Confirmação at t2 > t1] gives Confirmação. If the list holds no manifestation event at all,
     * the last element is returned.
     */
    private EEventoDFe getUltimoEventoMD(List<EEventoDFe> eventos) {
        if (eventos == null || eventos.isEmpty()) {
            return null;
        }
        EEventoDFe ultimo = eventos.get(0);
        for (EEventoDFe evento : eventos) {
            if (!ultimo.getTipoEvento().isEventoManifestacao()
                    || (evento.getTipoEvento().isEventoManifestacao() && evento.getDhRegEvento().compareTo(ultimo.getDhRegEvento()) > 0)) {
                ultimo = evento;
            }
        }
        return ultimo;
    }
    
    /**
     * @param eventos
     * @param separarPorPasta -> <b>"true"</b> separa por pasta<br>
     * <b>"false"</b> não separa por pasta
     * @return um chave valor com nome do arquivo e xml a ser salvo
     */
    private Map<String, String> prepararListaEventosParaDownloadDeXml(List<EEventoDFe> eventos, boolean separarPorPasta) {
        Map<String, String> eventosDownload = new HashMap<String, String>();
        List<EEventoDFe> eventosCopy;
        if (eventos != null && !eventos.isEmpty()) {
            eventosCopy = new ArrayList<EEventoDFe>(eventos);
        } else {
            return eventosDownload;
        }

        // Procura por cartas de correção (Apenas HOMOLOGADAS)
        List<EEventoDFe> soCartasDeCorrecao = new ArrayList<EEventoDFe>(Collections2.filter(eventosCopy, EEventoDFeIsCartaDeCorrecaoHomologadaFilter.create()));
        // Only homologated CCe take part in choosing the one to keep.
        EEventoDFe aCartaDeCorrecao = getUltimoEventoPorTipo(soCartasDeCorrecao, TIPO_EVENTO_DFE.CARTA_CORRECAO);
        // If no homologated CCe exists, no CCe is removed, so non-homologated ones also get files.
        if (aCartaDeCorrecao != null) {
            // remover da lista original de eventos todas as CCe
            eventosCopy = removeTodosEventosDoTipoCartaDeCorrecao(eventosCopy);
            /*
             * adiciona a ultima CCe somente se a lista de eventos nao estiver vazia,
             * isto é, se existir um evento diferente de uma CCe
             */
            if (CollectionUtils.isNotEmpty(eventosCopy)) {
                // A list made only of CCe ends up empty here, so the map comes back empty.
                eventosCopy.add(aCartaDeCorrecao);
            }
        }
        // Names are procEvento plus the type code, the event time as yyyyMMddHHmmss and the key,
        // with year, month and issuer CNPJ folders in front when separarPorPasta is set. Two
        // events with the same name keep only the last one put into the map.
        String nomeArquivo;
        for (EEventoDFe evento : eventosCopy) {
        	if (separarPorPasta) {
        		nomeArquivo = String.format("%s/%s/%s/procEvento%s%s%s.xml", 
        				evento.getChaveAcesso().getAno4Digitos(),
        				evento.getChaveAcesso().getMes(),
        				evento.getChaveAcesso().getCnpjEmitente().getNoMask(),
        				evento.getTipoEventoLong(),
                        Data.formatar(evento.getDhEvento(), "yyyyMMddHHmmss"),
                        evento.getChaveAcessoString());
			} else {
				nomeArquivo = String.format("procEvento%s%s%s.xml", 
                        evento.getTipoEventoLong(),
                        Data.formatar(evento.getDhEvento(), "yyyyMMddHHmmss"),
                        evento.getChaveAcessoString());
			}
            eventosDownload.put(nomeArquivo, evento.getXmlEvento());
        }
        return eventosDownload;
    }
    
    /**
     * Este método prepara a lista de eventos para criação do arquivo a ser baixado.
     * @param eventos
     * @return um chave valor com nome do arquivo e xml a ser salvo
     */
    public Map<String, String> prepararListaEventosParaDownloadDeXml(List<EEventoDFe> eventos) {
    	// Public form with no folder split.
    	return prepararListaEventosParaDownloadDeXml(eventos, false);
    }

    /**
     * Null gives an immutable empty list; otherwise it returns a new, modifiable list without CCe.
     */
    private List<EEventoDFe> removeTodosEventosDoTipoCartaDeCorrecao(List<EEventoDFe> eventos) {
        if (eventos == null) {
            return Collections.emptyList();
        }
        return new ArrayList<EEventoDFe>(Collections2.filter(eventos, EEventoDFeIsNotCartaDeCorrecaoFilter.create()));
    }

    /**
     * A null type or an empty or null list gives null. Otherwise it keeps the events of that type
     * and returns the greatest under EEventoDFeSortByNSeq, or null if none has the type.
     */
    EEventoDFe getUltimoEventoPorTipo(List<EEventoDFe> eventos, TIPO_EVENTO_DFE tipoEvento) {

        if (tipoEvento == null || CollectionUtils.isEmpty(eventos)) {
            return null;
        }

        Collection eventosDoTipo = CollectionUtils.select(eventos, new EEventoDFeTipoEventoFilter(tipoEvento));
        if (eventosDoTipo.isEmpty()) {
            return null;
        }
        return Collections.max(eventosDoTipo, new EEventoDFeSortByNSeq());
    }

    /**
     * Only cancellations and correction letters of non-MDF-e models with a known recipient lead to
     * an email. It returns true only when sending succeeded, and a FalhaEmailRuntimeException from
     * the send propagates to the caller.
     */
    public boolean enviarEmailEventoRecebido(EEventoDFe eventoDFe) {
        if (eventoDFe.getTipoEvento().isCancelamento() || eventoDFe.getTipoEvento().isCartaCorrecao()) {
            if (!eventoDFe.getModelo().isMdfe()) {
                if (eventoDFe.getDestinatario() == null) {
                    LOGGER.warn("Nao sera realizado o processo de envio de email, nao foi possivel definir o destinatario");
                    return false;
                }
                LOGGER.debug("Iniciando o processo de envio de email do evento");
                boolean enviado = enviarEmailEventoAlertaDocumentosFiscaisRecebidos(eventoDFe);
                LOGGER.debug("Finalizando o processo de envio de email do evento");
                return enviado;
            } else {
                LOGGER.info("Nao sera realizado o processo de envio de email do evento para MDF-e");
            }
        } else {
            LOGGER.info("Nao sera realizado o processo de envio de email, o tipo de evento nao e CANCELAMENTO nem CARTA_CORRECAO");
        }
        return false;
    }

    /**
     * Queries the entity class mapped for the model by its full class name; events with a protocol
     * number count as homologated. Unless the ValueList reports hasNext, it returns an empty list.
     */
    public List<EEventoDFe> findEventosEpecHomologadosModeloAntigo(List<String> chavesAcesso, Integer tipoAmbiente, MODELO_ME modelo) {
        final StringBuilder jpaql = new StringBuilder();
        final Map<String, Object> params = new HashMap<String, Object>();

        jpaql.append(" SELECT e FROM ").append(ModeloEntidadeAntigaUtils.getClasseEventoFromModelo(modelo).getName()).append(" e WHERE e.NProt IS NOT NULL ");
        jpaql.append(" AND e.chaveAcessoString IN (:chavesAcesso) ");
        jpaql.append(" AND e.tpAmbInt = :tipoAmbiente ");
        jpaql.append(" AND e.tipoEventoLong = :tipoEvento ");

        params.put("chavesAcesso", chavesAcesso);
        params.put("tipoAmbiente", tipoAmbiente);
        params.put("tipoEvento", TIPO_EVENTO_DFE.getTipoEventoEpecConformeModelo(modelo).getTipoId());

        ValueList<EEventoDFe> eventos = getDaoService().executarJpaql(jpaql.toString(), params, false);
        if (eventos != null && eventos.getList() != null && eventos.hasNext()) {
            return eventos.getList();
        }

        return Collections.emptyList();
    }

    /**
     * Same query for the new entity model, using the simple class name and the new field names.
     */
    public List<EventoDFe> findEventosEpecHomologadosModeloNovo(List<String> chavesAcesso, Integer tipoAmbiente, MODELO_ME modelo) {
        final StringBuilder jpaql = new StringBuilder();
        final Map<String, Object> params = new HashMap<String, Object>();

        jpaql.append(" SELECT e FROM ").append(ModeloEntidadeUtils.getClasseEventoFromModelo(modelo).getSimpleName()).append(" e WHERE e.protocoloRegistro IS NOT NULL ");
        jpaql.append(" AND e.chaveAcesso IN (:chavesAcesso) ");
        jpaql.append(" AND e.tipoAmbiente = :tipoAmbiente ");
        jpaql.append(" AND e.tipoEvento = :tipoEvento ");

        params.put("chavesAcesso", chavesAcesso);
        params.put("tipoAmbiente", tipoAmbiente);
        params.put("tipoEvento", TIPO_EVENTO_DFE.getTipoEventoEpecConformeModelo(modelo).getTipoId());

        ValueList<EventoDFe> eventos = getDaoService().executarJpaql(jpaql.toString(), params, false);
        if (eventos != null && eventos.getList() != null && eventos.hasNext()) {
            return eventos.getList();
        }

        return Collections.emptyList();
    }

    /**
     * Client emails and users with the fiscal-document alert are merged into a set, so an address
     * given by both gets one copy. No address means no email and false.
     */
    private boolean enviarEmailEventoAlertaDocumentosFiscaisRecebidos(EEventoDFe evento) {
        NCliente clienteService = NCliente.getInstance();
        NUsuario usuarioService = NUsuario.getInstance();

        UCpfCnpj destinatario = evento.getDestinatario();

        Set<String> emailsList = new HashSet<String>(clienteService.getEmailsClientes(destinatario));
        emailsList.addAll(usuarioService.listarEmailsUsuariosComAlertaDocumentosFiscaisRecebidos(destinatario));

        if (emailsList.isEmpty()) {
            LOGGER.info("Nao existem destinatarios cadastrados");
            return false;
        }

        String[] array = emailsList.toArray(new String[] {});
        IEmailAdapter iemail = new IEmailAdapter();

        StringBuilder sb = new StringBuilder();
        MODELO_ME modelo = evento.getModelo();

        // Subject example: "Cancelamento Recebido - <model> <number> - Série <series>".
        if (evento.getTipoEvento() == TIPO_EVENTO_DFE.CARTA_CORRECAO) {
            sb.append("Carta de Correção Recebida - ").append(modelo).append(" ");
        } else if (evento.getTipoEvento() == TIPO_EVENTO_DFE.CANCELAMENTO) {
            sb.append("Cancelamento Recebido - ").append(modelo).append(" ");
        } else {
            sb.append("Evento Recebido - ").append(modelo).append(" ");
        }
        sb.append(evento.getChaveAcesso().getNumrDocFiscal());
        sb.append(" - Série ").append(evento.getChaveAcesso().getSerie());
        iemail.setAssunto(sb.toString());

        try {
            iemail.setTo(array);
            iemail.setTipo(IEmail.TipoEmail.HTML);
            Map<String, Object> params = preencherParametros(evento, iemail);
            String template = MailerEventoDfeFactory.getMailer(modelo).getEmailTemplateEvento();
            LOGGER.info("Tentando enviar email para {} destinatario(s) cadastrados. [CNPJ: {}, MODELO: {}, TEMPLATE: {}]", 
                        array.length, destinatario, modelo, template);
            // The SMTP setup for the recipient's company is applied to the message before it is
            // handed to the mail manager.
            DeterminadorSmtp.buscarEmpresaEDefinirSimpleMail(destinatario, iemail);
            getMailManager().enviarEmail(iemail, template, evento, params);
            LOGGER.info("Email enviado com sucesso");
            return true;
        } catch (FalhaEmailException e) {
            LOGGER.error("Ocorreu um erro ao tentar enviar o email");
            // The checked failure is wrapped so it passes through enviarEmailEventoRecebido
            // unchecked.
            throw new FalhaEmailRuntimeException(e);
        }
    }

    /**
     * Fills two maps: params feeds the template, while iemail's own params travel with the
     * message. The recipient is stored under cpfDest or cnpjDest according to its kind.
     */
    private Map<String, Object> preencherParametros(EEventoDFe evento, IEmailAdapter iemail) {
        Map<String, Object> params = new HashMap<String, Object>();

        String dest;
        if (evento.getDestinatario().isCpf()) {
            dest = "cpfDest";
        } else {
            dest = "cnpjDest";
        }
        setParametrosMeRecebida(iemail, evento, params);
        params.put("ufSigla", evento.getChaveAcesso().getUfEmitente().getSigla());
        params.put("cnpjEmit", evento.getCnpjAutor());
        params.put(dest, evento.getDestinatario());
        params.put("serie", evento.getChaveAcesso().getSerie());
        params.put("numeroNota", evento.getChaveAcesso().getNumrDocFiscal());
        params.put("chaveAcesso", evento.getChaveAcesso());
        params.put("descCorrecao", evento.getJustificativa());
        params.put("tipoEvento", evento.getTipoEvento().getDescricao());
        params.put("sequencial", evento.getNumSeqEvento());
        iemail.getParams().put("chaveAcesso", evento.getChaveAcesso());
        iemail.getParams().put("numDocFiscal", evento.getChaveAcesso().getNumrDocFiscal());
        iemail.getParams().put("serie", evento.getChaveAcesso().getSerie());
        iemail.setOrigemEnvio(OrigemEmailConverter.getOrigemEnvioEmail(evento.getOrigemArquivo()));
        return params;
    }

    /**
     * When the event carries no received message, it is looked up by key and environment; that
     * lookup may still find nothing, in which case placeholder texts are used.
     */
    private void setParametrosMeRecebida(IEmailAdapter iemail, EEventoDFe evento, Map<String, Object> params) {
        EMeRecebida me = evento.getMensagemRecebida();
        if (me == null) {
            NMeRecebidaBase recebeService = new NMeRecebidaMotor();
            me = recebeService.consultarPorChaveAcesso(evento.getChaveAcesso(), evento.getTpAmb());
            preencheDadosME(iemail, params, me);
        } else {
            preencheDadosME(iemail, params, me);
        }
    }

    /**
     * With no received message every value becomes a "not informed" text, so the template always
     * gets each key.
     */
    private void preencheDadosME(IEmailAdapter iemail, Map<String, Object> params, EMeRecebida me) {
        if (me != null) {
            params.put("valorTotal", me.getValorTotalDocumento());
            params.put("municipio", me.getMunicipioEmitente());
            params.put("razaoSocialEmit", me.getRazaoSocialEmitente());
            params.put("razaoSocialDest", me.getRazaoSocialDestinatario());
            iemail.getParams().put("cnpjEmitente", me.getDocumentoEmitente().getNoMask());
            iemail.getParams().put("cnpjDestinatario", me.getDocumentoDestinatario().getNoMask());
            iemail.getParams().put("nomeDestinatario", me.getRazaoSocialDestinatario());
        } else {
            params.put("valorTotal", "VALOR DOCUMENTO NÃO INFORMADO");
            params.put("municipio", "MUNICÍPIO NÃO INFORMADO");
            params.put("razaoSocialEmit", "RAZÃO SOCIAL NÃO INFORMADA");
            params.put("razaoSocialDest", "RAZÃO SOCIAL NÃO INFORMADA");
            iemail.getParams().put("cnpjEmitente", "NÃO INFORMADO");
            iemail.getParams().put("cnpjDestinatario", "NÃO INFORMADO");
            iemail.getParams().put("nomeDestinatario", "NÃO INFORMADO");
        }
    }

    /**
     * The first call borrows the manager from the context and sets asynchronous queued sending;
     * later calls return that same object.
     */
    private static MailManager getMailManager() {
        if (mailManagerService == null) {
            mailManagerService = ContextoME.borrowMailManager();
            mailManagerService.setModoEnvioEmail(ModoEnvioEmail.ASSINCRONO_FILA);
        }
        return mailManagerService;
    }
}
