/*
 * Stores, as an abstract JPA entity with joined inheritance, one electronic message's slot inside
 * a lote. Each slot carries its authorisation, cancellation, denial, DPEC and fisco-return data,
 * and the code moves the slot through a status machine. The nested STATUS_ME enum defines 25
 * statuses. Each has a three-letter code that reaches the database through getStatusString and
 * setStatusString, plus predicates and cached lists that classify it; STATUS_GRUPO_ME folds the
 * statuses into five coarser groups. Each atualizarStatusOnX method asks the matching
 * nextStatusOnX for a successor and stores it; the successor is computed from the current status
 * and, for some events, from the emission type of the linked mensagem eletronica. A transition the
 * machine does not allow keeps the current status, usually after a log warning, and newInstance
 * and getClass choose the concrete subclass for a MODELO_ME.
 */
package br.com.zenmeren.me.entidade;

import br.com.zenmeren.cte.entidade.ECTeLoteCTe;
import br.com.zenmeren.dfeholder.enums.MODELO_ME;
import br.com.zenmeren.dfeholder.enums.OPERACAO;
import br.com.zenmeren.dfeholder.enums.STATUS_DFE;
import br.com.zenmeren.dfeholder.enums.STATUS_DOCUMENTO;
import br.com.zenmeren.dfeholder.enums.TIPO_EMISSAO;
import br.com.zenmeren.mensagem.Mensagem;
import br.com.zenmeren.mensagem.MensagemBuilder;
import br.com.zenmeren.mensagem.cstat.internal.CstatImpl;
import br.com.zenmeren.mensagem.descricao.LinkBaseConhecimentoStrategyFactory;

import java.util.ArrayList;
import java.util.Date;
import java.util.List;

import javax.persistence.Column;
import javax.persistence.Entity;
import javax.persistence.GeneratedValue;
import javax.persistence.GenerationType;
import javax.persistence.Id;
import javax.persistence.Inheritance;
import javax.persistence.InheritanceType;
import javax.persistence.Lob;
import javax.persistence.SequenceGenerator;
import javax.persistence.Table;
import javax.persistence.Temporal;
import javax.persistence.TemporalType;
import javax.persistence.Transient;

import org.apache.commons.lang3.StringUtils;
import org.apache.log4j.Logger;
import org.hibernate.annotations.Cache;
import org.hibernate.annotations.CacheConcurrencyStrategy;
import org.utils.core.domain.base.TransferObject;

@Entity
@Table(name = "eng_lote_mensagem_eletronica")
@Inheritance(strategy = InheritanceType.JOINED)
@Cache(usage = CacheConcurrencyStrategy.READ_WRITE)
public abstract class ELoteMensagemEletronicaPojo extends TransferObject<Long> {

    private static final long serialVersionUID = 537432179867467717L;

    /**
     * Shared by the entity and by the static and instance methods of the nested enum, which log
     * through it when a tipo de emissao or status falls outside their switches.
     */
    static Logger log = Logger.getLogger(ELoteMensagemEletronicaPojo.class);

    /**
     * Each constant pairs the code persisted in status_nfe with a display text and a coarse group.
     * Lookups go through the code in fromValue, so two constants must never share a code.
     */
    public static enum STATUS_ME {
        NAO_PROCESSADA("NPR", "Não processada", STATUS_GRUPO_ME.NAO_PROCESSADA),
        AUTORIZADA("AUT", "Autorizada", STATUS_GRUPO_ME.AUTORIZADA),
        ENCERRADA("ECR", "Encerrada", STATUS_GRUPO_ME.AUTORIZADA),
        IMPRESSA("IMP", "Impressa", STATUS_GRUPO_ME.IMPRESSA),
        REIMPRESSA("RIM", "Reimpressa", STATUS_GRUPO_ME.IMPRESSA),
        CANCELADA("CAN", "Cancelada", STATUS_GRUPO_ME.CANCELADA),
        DENEGADA("DEN", "Denegada", STATUS_GRUPO_ME.CANCELADA),
        REJEITADA("REJ", "Rejeitada", STATUS_GRUPO_ME.REJEITADA),
        INUTILIZADA("INU", "Inutilizada", STATUS_GRUPO_ME.CANCELADA),
        IMPRESSA_FS("IFS", "Impressa FS", STATUS_GRUPO_ME.IMPRESSA),
        AUTORIZADA_FS("AFS", "Autorizada FS", STATUS_GRUPO_ME.AUTORIZADA),
        REJEITADA_FS("RFS", "Rejeitada FS", STATUS_GRUPO_ME.REJEITADA),
        SUBSTITUIDA("SUB", "Substituída", STATUS_GRUPO_ME.NAO_PROCESSADA),
        AUTORIZADA_SUBS("AUS", "Autorizada Subs.", STATUS_GRUPO_ME.AUTORIZADA),
        IMPRESSA_EPC("IDP", "Impressa EPC", STATUS_GRUPO_ME.IMPRESSA),
        AUTORIZADA_EPC("ADP", "Autorizada EPC", STATUS_GRUPO_ME.AUTORIZADA),
        REJEITADA_EPC("RDP", "Rejeitada EPC", STATUS_GRUPO_ME.REJEITADA),
        IMPRESSA_OFF("OFF", "Impressa OFF", STATUS_GRUPO_ME.IMPRESSA),
        AUTORIZADA_OFF("AOF", "Autorizada Offline", STATUS_GRUPO_ME.AUTORIZADA),
        REJEITADA_OFF("ROF", "Rejeitada Offline", STATUS_GRUPO_ME.REJEITADA),
        FALHA_IMPRESSAO("FIM", "Falha Impressão", STATUS_GRUPO_ME.IMPRESSA),
        IMPRESSAO_SOLICITADA("IMS", "Impressão Solicitada", STATUS_GRUPO_ME.IMPRESSA),
        REJEITADA_LIMITE_SEGURANCA("RLS", "Rejeitada Limite Segurança", STATUS_GRUPO_ME.REJEITADA),
        REJEITADA_LIMITE_MAXIMO("RLM", "Rejeitada Limite Máximo", STATUS_GRUPO_ME.REJEITADA),
        PROCESSAMENTO_INTERROMPIDO("INT", "Processamento Interrompido", STATUS_GRUPO_ME.REJEITADA);

        /**
         * The three-letter code written by getStatusString and resolved back by fromValue when an
         * entity is loaded.
         */
        private final String value;
        /**
         * Lazily built caches, filled once per class by the two getList methods below and never
         * rebuilt afterwards.
         */
        private static List<STATUS_ME> listaStatusDameLiberado;
        private static List<STATUS_ME> listaStatusAutorizada;
        private final String descricao;
        /**
         * Only the STATUS_GRUPO_ME helpers read the group; the isStatus predicates use their own
         * case lists. So FALHA_IMPRESSAO, whose group is IMPRESSA, still makes isStatusAutorizada
         * return true, and ENCERRADA sits in group AUTORIZADA.
         */
        private final STATUS_GRUPO_ME statusGrupoME;

        private STATUS_ME(String value, String descricao, STATUS_GRUPO_ME statusGrupoME) {
            this.value = value;
            this.descricao = descricao;
            this.statusGrupoME = statusGrupoME;
        }

        public String getDescricao() {
            return descricao;
        }

        public String getValue() {
            return value;
        }

        public STATUS_GRUPO_ME getStatusGrupoME() {
            return statusGrupoME;
        }

        /**
         * True for the three EPC variants (impressa, autorizada, rejeitada) and false for every
         * other constant, including the FS and OFF contingency statuses.
         */
        public boolean isStatusEPC() {

            switch (this) {

                case IMPRESSA_EPC:

                case AUTORIZADA_EPC:

                case REJEITADA_EPC:

                    return true;

                default:

                    return false;
            }
        }

        public boolean isStatusImpressaEPC() {

            if (this == STATUS_ME.IMPRESSA_EPC) {
                return true;
            }
            return false;
        }

        public boolean isStatusAutorizadaEPC() {

            if (this == STATUS_ME.AUTORIZADA_EPC) {
                return true;
            }
            return false;
        }

        /**
         * The switch has a single matching case, so this is equivalent to comparing with
         * REJEITADA_EPC.
         */
        public boolean isStatusRejeitadaEPC() {

            switch (this) {

                case REJEITADA_EPC:

                    return true;

                default:

                    return false;
            }
        }

        /**
         * Scans all 25 constants in declaration order and compares codes exactly,
         * case-sensitively. A null, blank or unknown code matches nothing and yields null, which
         * setStatusString then stores as the entity status.
         */
        public static STATUS_ME fromValue(String value) {

            STATUS_ME[] values = STATUS_ME.values();

            for (int i = 0; i < values.length; i++) {

                if (values[i].value.equals(value)) {

                    return values[i];
                }
            }
            return null;
        }

        public boolean isStatusCancelada() {

            if (this == CANCELADA) {
                return true;
            }
            return false;
        }

        /**
         * True for the ten statuses isStatusAutorizada accepts plus CANCELADA; DENEGADA and
         * INUTILIZADA are not included.
         */
        public boolean isStatusPermiteGeracaoProc() {

            if (isStatusAutorizada() || isStatusCancelada()) {
                return true;
            }
            return false;
        }

        /**
         * Only documents not yet successfully handled qualify: never processed, substituted, or
         * with a failed print.
         */
        public boolean isStatusPermiteContingencia() {

            switch (this) {

                case NAO_PROCESSADA:

                case SUBSTITUIDA:

                case FALHA_IMPRESSAO:

                    return true;

                default:

                    return false;
            }
        }

        /**
         * Lists NAO_PROCESSADA, SUBSTITUIDA and the rejected statuses; REJEITADA_OFF is not among
         * them, so an offline rejection returns false here.
         */
        public boolean isStatusPermiteAlteracaoTpEmis() {

            switch (this) {

                case NAO_PROCESSADA:

                case REJEITADA:

                case REJEITADA_FS:

                case SUBSTITUIDA:

                case REJEITADA_EPC:

                case REJEITADA_LIMITE_SEGURANCA:

                case REJEITADA_LIMITE_MAXIMO:

                    return true;

                default:

                    return false;
            }
        }

        /**
         * True only for the three statuses in group CANCELADA: cancelled, denied and made
         * unusable.
         */
        public boolean isStatusInvalida() {

            switch (this) {

                case CANCELADA:

                case DENEGADA:

                case INUTILIZADA:

                    return true;

                default:

                    return false;
            }
        }

        /**
         * Combines isStatusAutorizada with isStatusImpressaContingencia. Ten authorised-like
         * statuses plus IMPRESSA_FS, IMPRESSA_EPC and IMPRESSA_OFF give 13 constants that return
         * true, and the same 13 fill getListStatusDameLiberado.
         */
        public boolean isStatusDameLiberado() {

            if (isStatusAutorizada() || isStatusImpressaContingencia()) {
                return true;
            }
            return false;
        }

        /**
         * Accepts the authorised, printed and contingency-printed statuses together with
         * FALHA_IMPRESSAO and IMPRESSAO_SOLICITADA. ENCERRADA and every rejected, cancelled or
         * unprocessed status return false.
         */
        public boolean isStatusHabilitadoParaImpressaoLote() {

            switch (this) {

                case AUTORIZADA:

                case IMPRESSA:

                case REIMPRESSA:

                case IMPRESSA_FS:

                case AUTORIZADA_FS:

                case AUTORIZADA_SUBS:

                case IMPRESSA_EPC:

                case AUTORIZADA_EPC:

                case IMPRESSA_OFF:

                case AUTORIZADA_OFF:

                case FALHA_IMPRESSAO:

                case IMPRESSAO_SOLICITADA:

                    return true;

                default:

                    return false;
            }
        }

        /**
         * Besides the AUTORIZADA variants, this also counts ENCERRADA, the printed statuses
         * IMPRESSA and REIMPRESSA, and the print-in-progress statuses FALHA_IMPRESSAO and
         * IMPRESSAO_SOLICITADA as authorised. It drives isStatusPermiteGeracaoProc,
         * isStatusDameLiberado, asStatusDocumento and getListStatusAutorizada.
         */
        public boolean isStatusAutorizada() {

            switch (this) {

                case AUTORIZADA:

                case ENCERRADA:

                case IMPRESSA:

                case REIMPRESSA:

                case AUTORIZADA_FS:

                case AUTORIZADA_SUBS:

                case AUTORIZADA_EPC:

                case AUTORIZADA_OFF:

                case FALHA_IMPRESSAO:

                case IMPRESSAO_SOLICITADA:

                    return true;

                default:

                    return false;
            }
        }

        /**
         * Extends isStatusAutorizada with CANCELADA only. A cancelled document counts as
         * previously authorised, but a denied one does not.
         */
        public boolean isStatusAutorizadaAnteriormente() {

            if (isStatusAutorizada() || this == CANCELADA) {
                return true;
            }
            return false;
        }

        /**
         * Counts a status as printed when printing has happened or is pending, including
         * AUTORIZADA_FS, REJEITADA_FS, AUTORIZADA_EPC and REJEITADA_EPC. FALHA_IMPRESSAO is
         * excluded, as are the plain AUTORIZADA and REJEITADA.
         */
        public boolean isStatusImpressa() {

            switch (this) {

                case IMPRESSA:

                case REIMPRESSA:

                case IMPRESSA_FS:

                case AUTORIZADA_FS:

                case REJEITADA_FS:

                case AUTORIZADA_SUBS:

                case IMPRESSA_EPC:

                case AUTORIZADA_EPC:

                case REJEITADA_EPC:

                case IMPRESSA_OFF:

                case AUTORIZADA_OFF:

                case IMPRESSAO_SOLICITADA:

                    return true;

                default:

                    return false;
            }
        }

        /**
         * True only for the three IMPRESSA_ statuses tied to a contingency emission (FS, EPC,
         * OFF).
         */
        public boolean isStatusImpressaContingencia() {

            switch (this) {

                case IMPRESSA_FS:

                case IMPRESSA_EPC:

                case IMPRESSA_OFF:

                    return true;

                default:

                    return false;
            }
        }

        /**
         * The document may be replaced while it is unprocessed, rejected or printed in
         * contingency; REJEITADA_LIMITE_SEGURANCA and REJEITADA_LIMITE_MAXIMO are not listed here.
         */
        public boolean isStatusPermiteSubstituicao() {

            switch (this) {

                case NAO_PROCESSADA:

                case REJEITADA:

                case IMPRESSA_FS:

                case REJEITADA_FS:

                case SUBSTITUIDA:

                case IMPRESSA_EPC:

                case REJEITADA_EPC:

                case IMPRESSA_OFF:

                case REJEITADA_OFF:

                    return true;

                default:

                    return false;
            }
        }

        /**
         * Covers the six REJEITADA statuses. PROCESSAMENTO_INTERROMPIDO belongs to group REJEITADA
         * but returns false here, so asStatusDocumento maps it to NAO_CONSULTADO.
         */
        public boolean isStatusRejeitada() {

            switch (this) {

                case REJEITADA:

                case REJEITADA_FS:

                case REJEITADA_EPC:

                case REJEITADA_OFF:

                case REJEITADA_LIMITE_SEGURANCA:

                case REJEITADA_LIMITE_MAXIMO:

                    return true;

                default:

                    return false;
            }
        }

        public boolean isStatusDenegada() {

            if (this == DENEGADA) {
                return true;
            }
            return false;
        }

        /**
         * False only for NAO_PROCESSADA, SUBSTITUIDA and the three contingency-printed statuses,
         * meaning no fisco return has been recorded for them yet; the other 20 constants return
         * true.
         */
        public boolean isStatusRetornoGerado() {

            switch (this) {

                case AUTORIZADA:

                case IMPRESSA:

                case REIMPRESSA:

                case CANCELADA:

                case DENEGADA:

                case REJEITADA:

                case INUTILIZADA:

                case AUTORIZADA_FS:

                case REJEITADA_FS:

                case AUTORIZADA_SUBS:

                case AUTORIZADA_EPC:

                case REJEITADA_EPC:

                case AUTORIZADA_OFF:

                case FALHA_IMPRESSAO:

                case IMPRESSAO_SOLICITADA:

                case REJEITADA_LIMITE_SEGURANCA:

                case REJEITADA_LIMITE_MAXIMO:

                case PROCESSAMENTO_INTERROMPIDO:

                    return true;

                default:

                    return false;
            }
        }

        /**
         * Double-checked lazy build under the enum's class lock, so the filter loop runs once.
         * Callers receive the cached list object itself, so anything they add or remove changes
         * what every later caller gets.
         */
        public static List<STATUS_ME> getListStatusDameLiberado() {

            if (listaStatusDameLiberado == null) {

                synchronized (STATUS_ME.class) {

                    if (listaStatusDameLiberado == null) {

                        listaStatusDameLiberado = new ArrayList<STATUS_ME>();

                        for (STATUS_ME st : STATUS_ME.values()) {

                            if (st.isStatusDameLiberado()) {

                                listaStatusDameLiberado.add(st);
                            }
                        }
                    }
                }
            }

            return listaStatusDameLiberado;
        }

        /**
         * Same lazy build as getListStatusDameLiberado, using isStatusAutorizada.
         */
        public static List<STATUS_ME> getListStatusAutorizada() {

            if (listaStatusAutorizada == null) {

                synchronized (STATUS_ME.class) {

                    if (listaStatusAutorizada == null) {

                        listaStatusAutorizada = new ArrayList<STATUS_ME>();

                        for (STATUS_ME st : STATUS_ME.values()) {

                            if (st.isStatusAutorizada()) {

                                listaStatusAutorizada.add(st);
                            }
                        }
                    }
                }
            }

            // Returns a fresh copy on each call, so callers may modify the returned list without
            // touching the shared cache.
            List<STATUS_ME> l = new ArrayList<STATUS_ME>();
            l.addAll(listaStatusAutorizada);
            return l;
        }

        /**
         * Chooses the rejected status to record for an emission type. A null type is treated like
         * SEFAZ_NORMAL and gives REJEITADA, and FS, FSDA and OFF_NFCE all give REJEITADA_FS.
         * SVC_AN is not listed, so it reaches the default branch, logs a warning and also gives
         * REJEITADA.
         */
        public static STATUS_ME getStatusRejeitada(TIPO_EMISSAO tpEmis) {

            if (tpEmis == null) {
                return REJEITADA;
            }
            switch (tpEmis) {

                case SEFAZ_NORMAL:

                    return REJEITADA;

                case FS:

                case FSDA:

                case OFF_NFCE:

                    return REJEITADA_FS;

                case EPC:

                    return REJEITADA_EPC;

                case SVC_RS:

                case SVC_SP:

                    return REJEITADA;

                default:

                    log.warn("Tipo emissao nao previsto: " + tpEmis.toString());
                    return REJEITADA;
            }
        }

        /**
         * Printed counterpart of getStatusRejeitada. FS, FSDA and OFF_NFCE all give IMPRESSA_OFF
         * here, not IMPRESSA_FS. The SVC types are not listed, so they log a warning and fall back
         * to IMPRESSA.
         */
        public static STATUS_ME getStatusImpressa(TIPO_EMISSAO tpEmis) {

            if (tpEmis == null) {
                return IMPRESSA;
            }
            switch (tpEmis) {

                case SEFAZ_NORMAL:

                    return IMPRESSA;

                case FS:

                case FSDA:

                case OFF_NFCE:

                    return IMPRESSA_OFF;

                case EPC:

                    return IMPRESSA_EPC;

                default:

                    log.warn("Tipo emissao nao previsto: " + tpEmis.toString());
                    return IMPRESSA;
            }
        }

        /**
         * The order of the checks decides the result, and the authorised test comes first.
         * IMPRESSA therefore maps to AUTORIZADO, while INUTILIZADA, PROCESSAMENTO_INTERROMPIDO,
         * NAO_PROCESSADA and the contingency-printed statuses fall through to NAO_CONSULTADO.
         */
        public static STATUS_DOCUMENTO asStatusDocumento(STATUS_ME statusme) {

            if (statusme == null) {
                return null;
            }

            if (statusme.isStatusAutorizada()) {

                return STATUS_DOCUMENTO.AUTORIZADO;

            } else if (statusme.isStatusCancelada()) {

                return STATUS_DOCUMENTO.CANCELADO;

            } else if (statusme.isStatusDenegada()) {

                return STATUS_DOCUMENTO.DENEGADO;

            } else if (statusme.isStatusRejeitada()) {

                return STATUS_DOCUMENTO.REJEITADA;

            } else {

                return STATUS_DOCUMENTO.NAO_CONSULTADO;
            }
        }

        public boolean isStatusEncerrado() {

            if (this == ENCERRADA) {
                return true;
            }
            return false;
        }

        public boolean isNaoProcessado() {

            if (this == NAO_PROCESSADA) {
                return true;
            }
            return false;
        }

        public boolean isProcessamentoInterrompido() {

            if (this == PROCESSAMENTO_INTERROMPIDO) {
                return true;
            }
            return false;
        }

        /**
         * Returns null for every printing-related status (IMPRESSA, REIMPRESSA, the contingency
         * IMPRESSA_ variants, FALHA_IMPRESSAO, IMPRESSAO_SOLICITADA) and for
         * PROCESSAMENTO_INTERROMPIDO. Callers must handle a null result.
         */
        public STATUS_DFE getStatusDFe() {

            switch (this) {

                case NAO_PROCESSADA:

                    return STATUS_DFE.NAO_PROCESSADA;

                case AUTORIZADA:

                case AUTORIZADA_FS:

                case AUTORIZADA_SUBS:

                case AUTORIZADA_EPC:

                case AUTORIZADA_OFF:

                    return STATUS_DFE.AUTORIZADA;

                case ENCERRADA:

                    return STATUS_DFE.ENCERRADA;

                case CANCELADA:

                    return STATUS_DFE.CANCELADA;

                case DENEGADA:

                    return STATUS_DFE.DENEGADA;

                case REJEITADA:

                case REJEITADA_FS:

                case REJEITADA_EPC:

                case REJEITADA_OFF:

                case REJEITADA_LIMITE_SEGURANCA:

                case REJEITADA_LIMITE_MAXIMO:

                    return STATUS_DFE.REJEITADA;

                case INUTILIZADA:

                    return STATUS_DFE.INUTILIZADA;

                case SUBSTITUIDA:

                    return STATUS_DFE.SUBSTITUIDA;

                default:

                    return null;
            }
        }

        public boolean isRejeitadaLimiteSeguranca() {

            if (this == REJEITADA_LIMITE_SEGURANCA) {
                return true;
            }
            return false;
        }

        public boolean isRejeitadaLimiteMaximo() {

            if (this == REJEITADA_LIMITE_MAXIMO) {
                return true;
            }
            return false;
        }

        /**
         * True for either limit rejection, security or maximum, which the two
         * nextStatusOnRejeitadaLimite transitions produce.
         */
        public boolean isRejeitadaLimiteRejeicao() {

            if (isRejeitadaLimiteSeguranca() || isRejeitadaLimiteMaximo()) {
                return true;
            }
            return false;
        }
    }

    /**
     * Coarse grouping referenced by each STATUS_ME constant. Its codes reuse five STATUS_ME codes,
     * so a group code such as "REJ" is also a valid status code.
     */
    public static enum STATUS_GRUPO_ME {
        NAO_PROCESSADA("NPR", "Não processada"),
        REJEITADA("REJ", "Rejeitada"),
        IMPRESSA("IMP", "Impressa"),
        AUTORIZADA("AUT", "Autorizada"),
        CANCELADA("CAN", "Cancelada");

        private final String value;
        private final String descricao;

        private STATUS_GRUPO_ME(String value, String descricao) {
            this.value = value;
            this.descricao = descricao;
        }

        public String getValue() {
            return value;
        }

        public String getDescricao() {
            return descricao;
        }
        /**
         * Filters all STATUS_ME constants by group and yields NAO_PROCESSADA and SUBSTITUIDA.
         * Unlike its siblings it returns a new List rather than an array.
         */
        public static List<STATUS_ME> values_NaoProcessada(){

            List<STATUS_ME> lista = new ArrayList<STATUS_ME>();
            for (STATUS_ME statusME : STATUS_ME.values()) {
                if (statusME.getStatusGrupoME() == NAO_PROCESSADA) {
                    lista.add(statusME);
                }
            }
            return lista;
        }
         /**
          * List.toArray reuses the supplied one-element array only when the list fits in it. This
          * group has seven members, so a new array of length seven is returned and the seeded
          * AUTORIZADA never appears in the result.
          */
         public static STATUS_ME[] values_Rejeitada(){

            List<STATUS_ME> lista = new ArrayList<STATUS_ME>();
            for (STATUS_ME statusME : STATUS_ME.values()) {
                if (statusME.getStatusGrupoME().equals(REJEITADA)){
                     lista.add(statusME);
                }
            }
            // Serves as the element-type template for toArray. If the filtered list were empty,
            // toArray would return this array with its only slot set to null.
            STATUS_ME[] arrTeste = new STATUS_ME[]{STATUS_ME.AUTORIZADA};
            return lista.toArray(arrTeste);
        }
          public static STATUS_ME[] values_Impressa(){

            List<STATUS_ME> lista = new ArrayList<STATUS_ME>();
            for (STATUS_ME statusME : STATUS_ME.values()) {
                if (statusME.getStatusGrupoME().equals(IMPRESSA)){
                     lista.add(statusME);
                }
            }
            STATUS_ME[] arrTeste = new STATUS_ME[]{STATUS_ME.AUTORIZADA};
            return lista.toArray(arrTeste);
        }

        /**
         * Six members fall in this group (AUTORIZADA, ENCERRADA, AUTORIZADA_FS, AUTORIZADA_SUBS,
         * AUTORIZADA_EPC, AUTORIZADA_OFF), so toArray again allocates a fresh six-element array.
         */
        public static STATUS_ME[] values_Autorizada(){

            List<STATUS_ME> lista = new ArrayList<STATUS_ME>();
            for (STATUS_ME statusME : STATUS_ME.values()) {
                if (statusME.getStatusGrupoME().equals(AUTORIZADA)){
                     lista.add(statusME);
                }
            }
            STATUS_ME[] arrTeste = new STATUS_ME[]{STATUS_ME.AUTORIZADA};
            return lista.toArray(arrTeste);
        }
         /**
          * Yields CANCELADA, DENEGADA and INUTILIZADA in a new three-element array, for the same
          * toArray reason as the siblings above.
          */
         public static STATUS_ME[] values_Cancelada(){

            List<STATUS_ME> lista = new ArrayList<STATUS_ME>();
            for (STATUS_ME statusME : STATUS_ME.values()) {
                if (statusME.getStatusGrupoME().equals(CANCELADA)){
                     lista.add(statusME);
                }
            }
            STATUS_ME[] arrTeste = new STATUS_ME[]{STATUS_ME.AUTORIZADA};
            return lista.toArray(arrTeste);
        }
    

    }

    
    /**
     * NFE and NFCE share the ENFeLoteNFePojo subclass. Any other model throws
     * IllegalArgumentException, and a null model makes the switch throw NullPointerException.
     */
    public static ELoteMensagemEletronicaPojo newInstance(MODELO_ME modelo) {

        switch (modelo) {

            case NFE:

            case NFCE:

                return new ENFeLoteNFePojo();


            case CTE:

                return new ECTeLoteCTe();

            case MDFE:

                return new EMDFeLoteMDFe();

            default:

                throw new IllegalArgumentException("Modelo nao reconhecido: " + modelo);
        }
    }

    /**
     * Static overload taking a MODELO_ME, separate from Object.getClass(). It keeps the same
     * model-to-subclass mapping as newInstance, so the two switches must change together.
     */
    public static Class<?> getClass(MODELO_ME modelo) {

        switch (modelo) {

            case NFE:

            case NFCE:

                return ENFeLoteNFePojo.class;


            case CTE:

                return ECTeLoteCTe.class;

            case MDFE:

                return EMDFeLoteMDFe.class;

            default:

                throw new IllegalArgumentException("Modelo nao reconhecido: " + modelo);
        }
    }
    
    /**
     * Protected so subclasses can back their abstract getters with them. The nextStatusOn methods
     * read mensagemEletronica directly, so setMensagemEletronica must have been called before any
     * status transition.
     */
    protected ELotePojo lote;
    protected EMensagemEletronicaPojo mensagemEletronica;
    /**
     * Order of this message inside its lote; the column is declared non-nullable.
     */
    private Integer posicaoMeLote;
    private Long nProtAutorizacao;
    private Integer codigoRetornoProcessamentoSefaz;
    
    /**
     * New instances start unprocessed; setStatusString can later replace this with null when the
     * stored code is blank or unknown.
     */
    private STATUS_ME status = STATUS_ME.NAO_PROCESSADA;
    private Integer codigoRetornoCancelamento;
    private Date dataEnvioCancelamento;
    private Date dataCancelamento;
    private Long nProtCancelamento;
    private String justificaticaCancelamento;
    private String xmlCancelamentoString;
    private Long nProtDenegacao;
    private Date dataEnvioDpec;
    private Long nRegDpec;
    private transient String XMotivoRetornoSefaz;
    private String xmlCancelamentoPrimeiroEnvio;
    private String mensagemFisco;
    private String codigoMensagemFisco;
    private transient String urlBaseConhecimento;

    /**
     * Uses a dedicated sequence with allocationSize 1, so each insert fetches the next value from
     * the database. The value lives in the inherited id field.
     */
    @Override
    @Id
    @GeneratedValue(strategy = GenerationType.AUTO, generator = "seq_id_lote_msg_eletronica")
    @SequenceGenerator(name = "seq_id_lote_msg_eletronica", allocationSize = 1, sequenceName = "seq_id_lote_msg_eletronica")
    @Column(name = "id_lote_mensagem_eletronica")
    public Long getId() {
        return super.id;
    }

    @Temporal(TemporalType.TIMESTAMP)
    @Column(name = "data_cancelamento")
    public Date getDataCancelamento() {
        return dataCancelamento;
    }

    @Temporal(TemporalType.TIMESTAMP)
    @Column(name = "data_envio_cancelamento")
    public Date getDataEnvioCancelamento() {
        return dataEnvioCancelamento;
    }

    @Column(name = "justificativa_cancelamento")
    public String getJustificaticaCancelamento() {
        return justificaticaCancelamento;
    }

    @Column(name = "numr_protocolo_autorizacao")
    public Long getNProtAutorizacao() {
        return nProtAutorizacao;
    }

    @Column(name = "numr_protocolo_cancelamento")
    public Long getNProtCancelamento() {
        return nProtCancelamento;
    }

    @Column(name = "numr_protocolo_denegacao")
    public Long getNProtDenegacao() {
        return nProtDenegacao;
    }

    @Column(name = "posicao_me_lote", nullable = false)
    public Integer getPosicaoMeLote() {
        return posicaoMeLote;
    }

    /**
     * Only the integer code is stored. The Mensagem is rebuilt from that code and the message's
     * model on each call, so equal codes under different models can yield different messages.
     */
    @Transient
    public Mensagem getRetornoCancelamento() {
         if(getCodigoRetornoCancelamento() != null) {
             return MensagemBuilder.mensagem(getCodigoRetornoCancelamento(),getModelo());
         }else{
             return null;
         }
    }
    /**
     * Goes through the abstract getMensagemEletronica; a subclass returning null there makes every
     * retorno getter and getUrlBaseConhecimento throw.
     */
    @Transient
    protected MODELO_ME getModelo(){
        return getMensagemEletronica().getModelo();
    }

    @Column(name = "retorno_cancelamento_nfe")
    public Integer getCodigoRetornoCancelamento() {
        return codigoRetornoCancelamento;
    }

     @Transient
    public Mensagem getRetornoProcessamentoSefaz() {
        return getRetornoProcessamentoSefaz(true);
         
    }
    /**
     * acentuado is passed straight to MensagemBuilder. The no-argument overload above always asks
     * for true.
     */
    @Transient
    public Mensagem getRetornoProcessamentoSefaz(boolean acentuado) {
        if (getCodigoRetornoProcessamentoSefaz() != null) {
            return MensagemBuilder.mensagem(getCodigoRetornoProcessamentoSefaz(), getModelo(), acentuado);
        } else {
            return null;
        }
    }

    @Column(name = "retorno_nfe")
    public Integer getCodigoRetornoProcessamentoSefaz() {
        return codigoRetornoProcessamentoSefaz;
    }

    @Transient
    public STATUS_ME getStatus() {
        return status;
    }

    /**
     * This string column, not the transient getStatus, is what gets persisted; a null status is
     * written as null.
     */
    @Column(name = "status_nfe", nullable = false)
    public String getStatusString() {
        STATUS_ME s = getStatus();
        return s == null ? null : s.getValue();
    }

    @Lob
    @Column(name = "xml_cancelamento")
    public String getXmlCancelamentoString() {
        return xmlCancelamentoString;
    }

    /**
     * Looks up, once and caches, the knowledge-base description for the current processing return
     * code. A null code returns null without caching. A blank description is normalised to null,
     * so the lookup is repeated on every later call.
     */
    @Transient
    public String getUrlBaseConhecimento() {
       if(urlBaseConhecimento == null){
            Integer cstat = getCodigoRetornoProcessamentoSefaz();
            if(cstat != null){
                // Resolved through the strategy for the message's model and the ENVIO operation.
                // Once a value is cached, later changes to the return code are not reflected
                // unless setUrlBaseConhecimento resets it.
                String descricao = LinkBaseConhecimentoStrategyFactory.getFactory(getModelo(), OPERACAO.ENVIO)
                    .getStrategy().getDescricao(CstatImpl.fromCodigo(cstat));
                urlBaseConhecimento = StringUtils.isNotBlank(descricao) ? descricao : null;
            }
        }
        return urlBaseConhecimento;
    }

    public void setDataCancelamento(Date dhCancelamento) {
        this.dataCancelamento = dhCancelamento;
    }

    public void setDataEnvioCancelamento(Date dhEnvioCancelamento) {
        this.dataEnvioCancelamento = dhEnvioCancelamento;
    }

    public void setJustificaticaCancelamento(String justificaticaCancelamento) {
        this.justificaticaCancelamento = justificaticaCancelamento;
    }

    public void setLote(ELotePojo lote) {
        this.lote = lote;
    }

    public void setMensagemEletronica(EMensagemEletronicaPojo mensagemEletronica) {
        this.mensagemEletronica = mensagemEletronica;
    }

    public void setNProtAutorizacao(Long protAutorizacao) {
        this.nProtAutorizacao = protAutorizacao;
    }

    public void setNProtCancelamento(Long protCancelamento) {
        this.nProtCancelamento = protCancelamento;
    }

    public void setNProtDenegacao(Long nProtDenegacao) {
        this.nProtDenegacao = nProtDenegacao;
    }

    public void setPosicaoMeLote(Integer posicaoMeLote) {
        this.posicaoMeLote = posicaoMeLote;
    }

    /**
     * Keeps only getCodigo() from the message; passing null clears the stored code.
     */
    public void setRetornoCancelamento(Mensagem retornoCancelamento) {
        if(retornoCancelamento != null){
            this.codigoRetornoCancelamento = retornoCancelamento.getCodigo();
        }else{
            codigoRetornoCancelamento = null;
        }
    }

    public void setRetornoProcessamentoSefaz(Mensagem retornoProcessamentoSefaz) {
        if (retornoProcessamentoSefaz != null) {
            this.codigoRetornoProcessamentoSefaz = retornoProcessamentoSefaz.getCodigo();
        } else {
            this.codigoRetornoProcessamentoSefaz = null;
        }
    }

    public void setCodigoRetornoProcessamentoSefaz(Integer cod){
        this.codigoRetornoProcessamentoSefaz = cod;
    }

    public void setCodigoRetornoCancelamento(Integer cod){
        this.codigoRetornoCancelamento = cod;
    }

    /**
     * Public escape hatch that sets any status, or null, with no transition check and no log,
     * bypassing the nextStatusOn rules.
     */
    public void forcarStatusNaTora(STATUS_ME status){
        setStatus(status);
    }
    
    /**
     * Private, so outside code changes the status only through the atualizar methods,
     * forcarStatusNaTora or setStatusString.
     */
    private void setStatus(STATUS_ME status) {
        this.status = status;
    }

    /**
     * Called by JPA when loading status_nfe. For example, "AUT" restores AUTORIZADA, while "" or
     * an unknown code like "XYZ" leaves status null, and the next nextStatusOn call would then
     * throw NullPointerException on its switch.
     */
    public void setStatusString(String status) {
        if (StringUtils.isBlank(status)) {
            setStatus(null);
        } else {
            setStatus(STATUS_ME.fromValue(status));
        }
    }

    public void setXmlCancelamentoString(String xmlCancelamentoString) {
        this.xmlCancelamentoString = xmlCancelamentoString;
    }

    @Transient
    public abstract ELotePojo getLote();

    @Transient
    public abstract EMensagemEletronicaPojo getMensagemEletronica();

    @Column(name = "data_envio_dpec")
    public Date getDataEnvioDpec() {
        return dataEnvioDpec;
    }

    @Column(name = "numero_reg_dpec")
    public Long getNRegDpec() {
        return nRegDpec;
    }

    public void setDataEnvioDpec(Date dataEnvioDpec) {
        this.dataEnvioDpec = dataEnvioDpec;
    }

    public void setNRegDpec(Long regDpec) {
        this.nRegDpec = regDpec;
    }

    public void setXMotivoRetornoSefaz(String xMotivoRetornoSefaz) {
        XMotivoRetornoSefaz = xMotivoRetornoSefaz;
    }

    @Column(name = "xmotivo_retorno_sefaz")
    public String getXMotivoRetornoSefaz() {
        return XMotivoRetornoSefaz;
    }
    public void setXmlCancelamentoPrimeiroEnvio(String xmlCancelamentoPrimeiroEnvio) {
        this.xmlCancelamentoPrimeiroEnvio = xmlCancelamentoPrimeiroEnvio;
    }
    @Column(name="xml_canc_primeiro_envio")
    public String getXmlCancelamentoPrimeiroEnvio() {
        return xmlCancelamentoPrimeiroEnvio;
    }
    public void setUrlBaseConhecimento(String url){
        urlBaseConhecimento = url;
    }

    @Column(name = "mensagem_fisco")
    public String getMensagemFisco() {
        return mensagemFisco;
    }

    public void setMensagemFisco(String mensagemFisco) {
        this.mensagemFisco = mensagemFisco;
    }

    @Column(name = "codigo_mensagem_fisco")
    public String getCodigoMensagemFisco() {
        return codigoMensagemFisco;
    }

    public void setCodigoMensagemFisco(String codigoMensagemFisco) {
        this.codigoMensagemFisco = codigoMensagemFisco;
    }
    
    
    /**
     * Every atualizar method follows the same two steps: compute the successor with the matching
     * nextStatusOn method, then store it. A refused transition therefore stores the unchanged
     * status and returns it.
     */
    public STATUS_ME atualizarStatusOnAutorizacao() {

        STATUS_ME newstatus = nextStatusOnAutorizacao();
        setStatus(newstatus);
        return this.status;
    }

    public STATUS_ME atualizarStatusOnCancelamento() {
        return atualizarStatusOnCancelamento(false);
    }
    /**
     * With forcar true, cancellation is applied even from states that would otherwise keep their
     * status; the no-argument overload passes false.
     */
    public STATUS_ME atualizarStatusOnCancelamento(boolean forcar) {
        STATUS_ME newstatus = nextStatusOnCancelamento(forcar);
        setStatus(newstatus);
        return this.status;
    }
    public STATUS_ME atualizarStatusOnDenegacao() {
        return atualizarStatusOnDenegacao(false);
    }
    public STATUS_ME atualizarStatusOnDenegacao(boolean forcar) {
        STATUS_ME newstatus = nextStatusOnDenegacao(forcar);
        setStatus(newstatus);
        return this.status;
    }

    public STATUS_ME atualizarStatusOnSucessoImpressao() {

        STATUS_ME newstatus = nextStatusOnSucessoImpressao();
        setStatus(newstatus);
        return this.status;
    }

    public STATUS_ME atualizarStatusOnInutilizacao() {

        STATUS_ME newstatus = nextStatusOnInutilizacao();
        setStatus(newstatus);
        return this.status;
    }

    public STATUS_ME atualizarStatusOnRejeicao() {

        STATUS_ME newstatus = nextStatusOnRejeicao();
        setStatus(newstatus);
        return this.status;
    }

    public STATUS_ME atualizarStatusOnSubstituicao() {

        STATUS_ME newstatus = nextStatusOnSubstituicao();
        setStatus(newstatus);
        return this.status;
    }

    public STATUS_ME atualizarStatusOnFalhaImpressao() {

        STATUS_ME newstatus = nextStatusOnFalhaImpressao();
        setStatus(newstatus);
        return this.status;
    }

    public STATUS_ME atualizarStatusOnSolicitacaoImpressao() {

        STATUS_ME newstatus = nextStatusOnSolicitacaoImpressao();
        setStatus(newstatus);
        return this.status;
    }

    public STATUS_ME atualizarStatusOnSolicitacaoProcessamentoInterrompido() {

        STATUS_ME newStatus = nextStatusOnProcessamentoInterrompido();
        setStatus(newStatus);
        return this.status;
    }

    public STATUS_ME atualizarStatusOnRejeitadaLimiteSeguranca() {

        STATUS_ME newStatus = nextStatusOnRejeitadaLimiteSeguranca();
        setStatus(newStatus);
        return this.status;
    }

    public STATUS_ME atualizarStatusOnRejeitadaLimiteMaximo() {

        STATUS_ME newStatus = nextStatusOnRejeitadaLimiteMaximo();
        setStatus(newStatus);
        return this.status;
    }

    /**
     * Computes the status that follows a successful authorisation. Every one of the 25 constants
     * appears in a case, so the default branch runs only for a constant added to STATUS_ME without
     * updating this switch.
     */
    public STATUS_ME nextStatusOnAutorizacao() {

        // Read before the switch even though some branches ignore it. A null mensagemEletronica
        // field throws NullPointerException here, and a null tipo de emissao throws only in the
        // branches that switch on it.
        TIPO_EMISSAO tpEmis = this.mensagemEletronica.getTipoEmissao();

        switch (status) {

            case NAO_PROCESSADA:

            case FALHA_IMPRESSAO:

            case IMPRESSAO_SOLICITADA:

            case REJEITADA_LIMITE_SEGURANCA:

            case REJEITADA_LIMITE_MAXIMO:

                // Types not listed here, SEFAZ_NORMAL and the SVC types, fall to the default and
                // become plain AUTORIZADA without logging. For example, NAO_PROCESSADA with EPC
                // becomes AUTORIZADA_EPC, and REJEITADA_LIMITE_MAXIMO with SVC_RS becomes
                // AUTORIZADA.
                switch (tpEmis) {

                    case FS:

                    case FSDA:

                        return STATUS_ME.AUTORIZADA_FS;

                    case EPC:

                        return STATUS_ME.AUTORIZADA_EPC;

                    case OFF_NFCE:

                        return STATUS_ME.AUTORIZADA_OFF;

                    default:

                        return STATUS_ME.AUTORIZADA;
                }

            case AUTORIZADA:

            case ENCERRADA:

            case IMPRESSA:

            case REIMPRESSA:

            case CANCELADA:

            case DENEGADA:

            case INUTILIZADA:

            case AUTORIZADA_FS:

            case AUTORIZADA_SUBS:

            case AUTORIZADA_EPC:

            case AUTORIZADA_OFF:

            case PROCESSAMENTO_INTERROMPIDO:

                // Final or already authorised states keep their status, and so does
                // PROCESSAMENTO_INTERROMPIDO; only a warning records the ignored event.
                log.warn(String.format("Documento com status %s nao permite autorizacao subsequente", status));
                return status;

            // A plain rejection always becomes AUTORIZADA, whatever the current emission type.
            case REJEITADA:

                return STATUS_ME.AUTORIZADA;

            case IMPRESSA_FS:

                return STATUS_ME.AUTORIZADA_FS;

            case REJEITADA_FS:

                return STATUS_ME.AUTORIZADA_FS;

            // A substituted document is authorised according to the emission type of its
            // replacement. SEFAZ_NORMAL or an SVC type gives AUTORIZADA_SUBS, while FS or FSDA
            // gives AUTORIZADA_FS. A type missing from the list logs an error and keeps
            // SUBSTITUIDA.
            case SUBSTITUIDA:

                switch (tpEmis) {

                    case SEFAZ_NORMAL:

                    case SVC_AN:

                    case SVC_RS:

                    case SVC_SP:

                        return STATUS_ME.AUTORIZADA_SUBS;

                    case FS:

                    case FSDA:

                        return STATUS_ME.AUTORIZADA_FS;

                    case EPC:

                        return STATUS_ME.AUTORIZADA_EPC;

                    case OFF_NFCE:

                        return STATUS_ME.AUTORIZADA_OFF;

                    default:

                        log.error(String.format("Tipo de emissao %s nao mapeado na aplicacao. Contate a sustentacao!", tpEmis));
                        return status;
                }

            case IMPRESSA_EPC:

                return STATUS_ME.AUTORIZADA_EPC;

            case REJEITADA_EPC:

                return STATUS_ME.AUTORIZADA_EPC;

            case IMPRESSA_OFF:

                return STATUS_ME.AUTORIZADA_OFF;

            case REJEITADA_OFF:

                return STATUS_ME.AUTORIZADA_OFF;

            default:

                log.error(String.format("Status da ME %s nao mapeado. Contate a sustentacao!", status));
                return status;
        }
    }

    /**
     * Computes the status after a print succeeds; printing before authorisation is only accepted
     * for contingency emission types.
     */
    public STATUS_ME nextStatusOnSucessoImpressao() {

        TIPO_EMISSAO tpEmis = this.mensagemEletronica.getTipoEmissao();

        switch (status) {

            case NAO_PROCESSADA:

            case SUBSTITUIDA:

                // For NAO_PROCESSADA under SEFAZ_NORMAL, the default branch warns and keeps
                // NAO_PROCESSADA. Under FSDA the same document becomes IMPRESSA_FS.
                switch (tpEmis) {

                    case FS:

                    case FSDA:

                        return STATUS_ME.IMPRESSA_FS;

                    case EPC:

                        return STATUS_ME.IMPRESSA_EPC;

                    case OFF_NFCE:

                        return STATUS_ME.IMPRESSA_OFF;

                    default:

                        log.warn(String.format("Documento com status %s nao permite impressao antes de ser autorizado.", status));
                        return status;
                }

            // FALHA_IMPRESSAO always becomes IMPRESSA, even for contingency types, unlike
            // IMPRESSAO_SOLICITADA below.
            case AUTORIZADA:

            case AUTORIZADA_SUBS:

            case FALHA_IMPRESSAO:

                return STATUS_ME.IMPRESSA;

            case ENCERRADA:

            case CANCELADA:

            case DENEGADA:

            case INUTILIZADA:

            case PROCESSAMENTO_INTERROMPIDO:

                log.warn(String.format("Documento com status %s nao permite impressao.", status));
                return status;

            // A second successful print of an IMPRESSA document becomes REIMPRESSA, and further
            // prints keep it there.
            case IMPRESSA:

                return STATUS_ME.REIMPRESSA;

            case REIMPRESSA:

                return STATUS_ME.REIMPRESSA;

            case REJEITADA:

            case REJEITADA_FS:

            case REJEITADA_EPC:

            case REJEITADA_OFF:

            case REJEITADA_LIMITE_SEGURANCA:

            case REJEITADA_LIMITE_MAXIMO:

                log.warn(String.format("Documento com status %s nao permite impressao antes de ser substituido.", status));
                return status;

            // A contingency-printed document stays as it is on a repeat print; no reprint status
            // exists for these variants.
            case IMPRESSA_FS:

            case IMPRESSA_EPC:

            case IMPRESSA_OFF:

                return status;

            case AUTORIZADA_FS:

                return STATUS_ME.IMPRESSA_FS;

            case AUTORIZADA_EPC:

                return STATUS_ME.IMPRESSA_EPC;

            case AUTORIZADA_OFF:

                return STATUS_ME.IMPRESSA_OFF;

            // A requested print is resolved by emission type. EPC gives IMPRESSA_EPC, and
            // SEFAZ_NORMAL or any type not listed gives IMPRESSA.
            case IMPRESSAO_SOLICITADA:

                switch (tpEmis) {

                    case FS:

                    case FSDA:

                        return STATUS_ME.IMPRESSA_FS;

                    case EPC:

                        return STATUS_ME.IMPRESSA_EPC;

                    case OFF_NFCE:

                        return STATUS_ME.IMPRESSA_OFF;

                    default:

                        return STATUS_ME.IMPRESSA;
                }

            default:

                log.error(String.format("Status da ME %s nao mapeado. Contate a sustentacao!", status));
                return status;
        }
    }

    /**
     * Marks a print as requested. Every authorised or already printed status, including
     * FALHA_IMPRESSAO and IMPRESSAO_SOLICITADA itself, moves to IMPRESSAO_SOLICITADA.
     */
    public STATUS_ME nextStatusOnSolicitacaoImpressao() {

        TIPO_EMISSAO tpEmis = this.mensagemEletronica.getTipoEmissao();

        switch (status) {

            case NAO_PROCESSADA:

            case SUBSTITUIDA:

                // Before authorisation only the four contingency types may request a print;
                // SEFAZ_NORMAL and the SVC types warn and keep the current status.
                switch (tpEmis) {

                    case EPC:

                    case FS:

                    case FSDA:

                    case OFF_NFCE:

                        return STATUS_ME.IMPRESSAO_SOLICITADA;

                    default:

                        log.warn(String.format("Documento com status %s nao permite impressao antes de ser autorizado.", status));
                        return status;
                }

            case AUTORIZADA:

            case IMPRESSA:

            case REIMPRESSA:

            case IMPRESSA_FS:

            case AUTORIZADA_FS:

            case AUTORIZADA_SUBS:

            case IMPRESSA_EPC:

            case AUTORIZADA_EPC:

            case IMPRESSA_OFF:

            case AUTORIZADA_OFF:

            case FALHA_IMPRESSAO:

            case IMPRESSAO_SOLICITADA:

                return STATUS_ME.IMPRESSAO_SOLICITADA;

            case ENCERRADA:

            case CANCELADA:

            case DENEGADA:

            case INUTILIZADA:

            case PROCESSAMENTO_INTERROMPIDO:

                log.warn(String.format("Documento com status %s nao permite impressao.", status));
                return status;

            case REJEITADA:

            case REJEITADA_FS:

            case REJEITADA_EPC:

            case REJEITADA_OFF:

            case REJEITADA_LIMITE_SEGURANCA:

            case REJEITADA_LIMITE_MAXIMO:

                log.warn(String.format("Documento com status %s nao permite impressao antes de ser substituido.", status));
                return status;

            default:

                log.error(String.format("Status da ME %s nao mapeado. Contate a sustentacao!", status));
                return status;
        }
    }

    /**
     * Records a failed print without consulting the emission type. From NAO_PROCESSADA or
     * SUBSTITUIDA this moves to FALHA_IMPRESSAO, a status isStatusAutorizada counts as authorised,
     * so that predicate flips from false to true.
     */
    public STATUS_ME nextStatusOnFalhaImpressao() {

        switch (status) {

            case NAO_PROCESSADA:

            case AUTORIZADA:

            case IMPRESSA:

            case REIMPRESSA:

            case IMPRESSA_FS:

            case AUTORIZADA_FS:

            case SUBSTITUIDA:

            case AUTORIZADA_SUBS:

            case IMPRESSA_EPC:

            case AUTORIZADA_EPC:

            case IMPRESSA_OFF:

            case AUTORIZADA_OFF:

            case FALHA_IMPRESSAO:

            case IMPRESSAO_SOLICITADA:

                return STATUS_ME.FALHA_IMPRESSAO;

            case ENCERRADA:

            case CANCELADA:

            case DENEGADA:

            case INUTILIZADA:

            case PROCESSAMENTO_INTERROMPIDO:

                log.warn(String.format("Documento com status %s nao permite impressao.", status));
                return status;

            case REJEITADA:

            case REJEITADA_FS:

            case REJEITADA_EPC:

            case REJEITADA_OFF:

            case REJEITADA_LIMITE_SEGURANCA:

            case REJEITADA_LIMITE_MAXIMO:

                log.warn(String.format("Documento com status %s nao permite impressao antes de ser substituido.", status));
                return status;

            default:

                log.error(String.format("Status da ME %s nao mapeado. Contate a sustentacao!", status));
                return status;
        }
    }

    /**
     * Computes the status after the fisco rejects the document. Authorised and final states keep
     * their status with a warning. PROCESSAMENTO_INTERROMPIDO is not listed, so it reaches the
     * default branch, which logs an error.
     */
    public STATUS_ME nextStatusOnRejeicao() {

        TIPO_EMISSAO tpEmis = this.mensagemEletronica.getTipoEmissao();

        switch (status) {

            case NAO_PROCESSADA:

            case SUBSTITUIDA:

            case FALHA_IMPRESSAO:

            case IMPRESSAO_SOLICITADA:

            case REJEITADA_LIMITE_SEGURANCA:

            case REJEITADA_LIMITE_MAXIMO:

                // Pending states, including a previous limit rejection, take the rejection
                // matching the emission type. For example, REJEITADA_LIMITE_SEGURANCA under
                // SEFAZ_NORMAL becomes plain REJEITADA, and IMPRESSAO_SOLICITADA under OFF_NFCE
                // becomes REJEITADA_OFF.
                switch (tpEmis) {

                    case SEFAZ_NORMAL:

                    case SVC_AN:

                    case SVC_RS:

                    case SVC_SP:

                        return STATUS_ME.REJEITADA;

                    case FS:

                    case FSDA:

                        return STATUS_ME.REJEITADA_FS;

                    case EPC:

                        return STATUS_ME.REJEITADA_EPC;

                    case OFF_NFCE:

                        return STATUS_ME.REJEITADA_OFF;

                    default:

                        // An unmapped emission type still yields REJEITADA rather than the current
                        // status, unlike the equivalent branch in nextStatusOnAutorizacao.
                        log.error(String.format("Tipo de emissao %s nao mapeado na aplicacao. Contate a sustentacao!", tpEmis));
                        return STATUS_ME.REJEITADA;
                }

            case AUTORIZADA:

            case ENCERRADA:

            case IMPRESSA:

            case REIMPRESSA:

            case CANCELADA:

            case DENEGADA:

            case INUTILIZADA:

            case AUTORIZADA_FS:

            case AUTORIZADA_SUBS:

            case AUTORIZADA_EPC:

            case AUTORIZADA_OFF:

                log.warn(String.format("Documento com status %s nao permite rejeicao.", status));

                return status;

            // A repeated rejection keeps the existing rejected variant silently, even if the
            // emission type has changed since.
            case REJEITADA:

            case REJEITADA_FS:

            case REJEITADA_EPC:

            case REJEITADA_OFF:

                return status;

            case IMPRESSA_FS:

                return STATUS_ME.REJEITADA_FS;

            // This case needs codigoRetornoProcessamentoSefaz to be set. Otherwise
            // getRetornoProcessamentoSefaz returns null and calling isRejeicaoConsumoIndevido on
            // it throws NullPointerException.
            case IMPRESSA_EPC:
                // rejeicao por consumo indevido mantem o documento como impresso em EPC
                if (getRetornoProcessamentoSefaz().isRejeicaoConsumoIndevido()) {
                    return status;
                } else {
                    return STATUS_ME.REJEITADA_EPC;
                }
            // Offline-printed documents become REJEITADA_OFF, while FS-printed ones above become
            // REJEITADA_FS.
            case IMPRESSA_OFF:

                return STATUS_ME.REJEITADA_OFF;

            default:

                log.error(String.format("Status da ME %s nao mapeado. Contate a sustentacao!", status));
                return status;
        }
    }

    /**
     * Computes the status after the document is replaced by a new one.
     */
    public STATUS_ME nextStatusOnSubstituicao() {

        TIPO_EMISSAO tpEmis = this.mensagemEletronica.getTipoEmissao();

        switch (status) {

            case NAO_PROCESSADA:

            case REJEITADA:

            case REJEITADA_FS:

            case REJEITADA_EPC:

            case SUBSTITUIDA:

            case REJEITADA_OFF:

            case REJEITADA_LIMITE_SEGURANCA:

            case REJEITADA_LIMITE_MAXIMO:

            case FALHA_IMPRESSAO:

            case IMPRESSAO_SOLICITADA:

                // Unprocessed, rejected and print-pending states, including the two limit
                // rejections, all become SUBSTITUIDA.
                return STATUS_ME.SUBSTITUIDA;

            case AUTORIZADA:

            case ENCERRADA:

            case IMPRESSA:

            case REIMPRESSA:

            case CANCELADA:

            case DENEGADA:

            case INUTILIZADA:

            case AUTORIZADA_FS:

            case AUTORIZADA_SUBS:

            case AUTORIZADA_EPC:

            case AUTORIZADA_OFF:

            case PROCESSAMENTO_INTERROMPIDO:

                log.warn(String.format("Documento com status %s nao pode mais ser substituido.", status));
                return status;

            // Keeps IMPRESSA_FS only when the current emission type reports
            // isTipoEmissaoPapelEspecial; any other type turns the document into SUBSTITUIDA.
            case IMPRESSA_FS:

                if (tpEmis.isTipoEmissaoPapelEspecial()) {

                    return STATUS_ME.IMPRESSA_FS;

                } else {

                    return STATUS_ME.SUBSTITUIDA;
                }

            // Uses a direct comparison with EPC instead of the paper-type check used for FS and
            // OFF. So IMPRESSA_EPC survives only while the type is still EPC.
            case IMPRESSA_EPC:

                if (tpEmis == TIPO_EMISSAO.EPC) {

                    return STATUS_ME.IMPRESSA_EPC;

                } else {

                    return STATUS_ME.SUBSTITUIDA;
                }

            case IMPRESSA_OFF:

                if (tpEmis.isTipoEmissaoPapelEspecial()) {

                    return STATUS_ME.IMPRESSA_OFF;

                } else {

                    return STATUS_ME.SUBSTITUIDA;
                }

            default:

                log.error(String.format("Status da ME %s nao mapeado. Contate a sustentacao!", status));
                return status;
        }
    }

    /**
     * Computes the status after a cancellation. Only the nine authorised or printing statuses
     * cancel normally, and the other statuses need forcar. For example, REJEITADA with forcar
     * false warns and stays REJEITADA, while with forcar true it becomes CANCELADA.
     */
    public STATUS_ME nextStatusOnCancelamento(boolean forcar) {

        switch (status) {

            case NAO_PROCESSADA:

            case REJEITADA:

            case IMPRESSA_FS:

            case SUBSTITUIDA:

            case REJEITADA_FS:

            case REJEITADA_EPC:

            case IMPRESSA_EPC:

            case IMPRESSA_OFF:

            case REJEITADA_OFF:

            case REJEITADA_LIMITE_SEGURANCA:

            case REJEITADA_LIMITE_MAXIMO:

            case PROCESSAMENTO_INTERROMPIDO:

                log.warn(String.format("Documento com status %s nao pode ser cancelado antes de ser autorizado.", status));
                // Cancelling before authorisation is refused unless forced; the warning is logged
                // even when forcar applies the cancellation.
                return forcar ? STATUS_ME.CANCELADA : status;

            case AUTORIZADA:

            case IMPRESSA:

            case REIMPRESSA:

            case AUTORIZADA_FS:

            case AUTORIZADA_SUBS:

            case AUTORIZADA_EPC:

            case AUTORIZADA_OFF:

            case FALHA_IMPRESSAO:

            case IMPRESSAO_SOLICITADA:

                return STATUS_ME.CANCELADA;

            case ENCERRADA:

            case CANCELADA:

            case DENEGADA:

            case INUTILIZADA:

                log.warn(String.format("Documento com status %s nao pode mais ser cancelado.", status));
                // Already final states, ENCERRADA included, become CANCELADA only when forced; an
                // already cancelled document stays CANCELADA either way.
                return forcar ? STATUS_ME.CANCELADA : status;

            default:

                log.error(String.format("Status da ME %s nao mapeado. Contate a sustentacao!", status));
                return status;
        }
    }

    /**
     * Computes the status after a denial. Unauthorised states are denied directly, while
     * authorised or final states are denied only when forcar is true.
     */
    public STATUS_ME nextStatusOnDenegacao(boolean forcar) {

        switch (status) {

            case NAO_PROCESSADA:

            case IMPRESSA_FS:

            case SUBSTITUIDA:

            case IMPRESSA_EPC:

            case IMPRESSA_OFF:

            case PROCESSAMENTO_INTERROMPIDO:

                return STATUS_ME.DENEGADA;

            case AUTORIZADA:

            case ENCERRADA:

            case IMPRESSA:

            case REIMPRESSA:

            case CANCELADA:

            case DENEGADA:

            case INUTILIZADA:

            case AUTORIZADA_FS:

            case AUTORIZADA_SUBS:

            case AUTORIZADA_EPC:

            case AUTORIZADA_OFF:

            case FALHA_IMPRESSAO:

            case IMPRESSAO_SOLICITADA:

                log.warn(String.format("Documento com status %s nao pode mais ser denegado.", status));
                return forcar ? STATUS_ME.DENEGADA : status;

            case REJEITADA:

            case REJEITADA_FS:

            case REJEITADA_EPC:

            case REJEITADA_OFF:

            case REJEITADA_LIMITE_SEGURANCA:

            case REJEITADA_LIMITE_MAXIMO:
                // Rejected states are denied even without forcar. The warning only records that a
                // substitution was expected first.
                log.warn(String.format("Documento com status %s deveria ser substituido antes de ser denegado.", status));
                return STATUS_ME.DENEGADA;

            default:

                log.error(String.format("Status da ME %s nao mapeado. Contate a sustentacao!", status));
                return status;
        }
    }

    /**
     * Makes the number unusable. Every status without authorisation moves to INUTILIZADA, and
     * authorised or final states keep theirs with a warning; no forcar option exists here.
     */
    public STATUS_ME nextStatusOnInutilizacao() {

        switch (status) {

            case NAO_PROCESSADA:

            case REJEITADA:

            case IMPRESSA_FS:

            case SUBSTITUIDA:

            case REJEITADA_FS:

            case IMPRESSA_EPC:

            case REJEITADA_EPC:

            case IMPRESSA_OFF:

            case REJEITADA_OFF:

            case FALHA_IMPRESSAO:

            case IMPRESSAO_SOLICITADA:

            case REJEITADA_LIMITE_SEGURANCA:

            case REJEITADA_LIMITE_MAXIMO:

            case PROCESSAMENTO_INTERROMPIDO:

                return STATUS_ME.INUTILIZADA;

            case AUTORIZADA:

            case ENCERRADA:

            case IMPRESSA:

            case REIMPRESSA:

            case CANCELADA:

            case DENEGADA:

            case AUTORIZADA_FS:

            case INUTILIZADA:

            case AUTORIZADA_SUBS:

            case AUTORIZADA_EPC:

            case AUTORIZADA_OFF:

                log.warn(String.format("Documento com status %s nao pode mais ser inutilizado.", status));
                return status;

            default:

                log.error(String.format("Status da ME %s nao mapeado. Contate a sustentacao!", status));
                return status;
        }
    }

    /**
     * Only NAO_PROCESSADA and SUBSTITUIDA can become PROCESSAMENTO_INTERROMPIDO. Every other
     * status is returned unchanged without any log.
     */
    public STATUS_ME nextStatusOnProcessamentoInterrompido() {

        switch (status) {

            case NAO_PROCESSADA:

            case SUBSTITUIDA:

                return STATUS_ME.PROCESSAMENTO_INTERROMPIDO;

            case AUTORIZADA:

            case ENCERRADA:

            case IMPRESSA:

            case REIMPRESSA:

            case CANCELADA:

            case DENEGADA:

            case REJEITADA:

            case INUTILIZADA:

            case IMPRESSA_FS:

            case AUTORIZADA_FS:

            case REJEITADA_FS:

            case AUTORIZADA_SUBS:

            case IMPRESSA_EPC:

            case AUTORIZADA_EPC:

            case REJEITADA_EPC:

            case IMPRESSA_OFF:

            case AUTORIZADA_OFF:

            case REJEITADA_OFF:

            case FALHA_IMPRESSAO:

            case IMPRESSAO_SOLICITADA:

            case REJEITADA_LIMITE_SEGURANCA:

            case REJEITADA_LIMITE_MAXIMO:

                return status;
            default:

                log.error(String.format("Status da ME %s nao mapeado. Contate a sustentacao!", status));
                return status;
        }
    }

    /**
     * Only REJEITADA, SUBSTITUIDA and REJEITADA_EPC move to REJEITADA_LIMITE_SEGURANCA, while
     * REJEITADA_FS and REJEITADA_OFF stay as they are. PROCESSAMENTO_INTERROMPIDO is not listed
     * and reaches the default error log.
     */
    public STATUS_ME nextStatusOnRejeitadaLimiteSeguranca() {

        switch (status) {

            case NAO_PROCESSADA:

            case AUTORIZADA:

            case ENCERRADA:

            case IMPRESSA:

            case REIMPRESSA:

            case CANCELADA:

            case DENEGADA:

            case INUTILIZADA:

            case IMPRESSA_FS:

            case AUTORIZADA_FS:

            case REJEITADA_FS:

            case AUTORIZADA_SUBS:

            case IMPRESSA_EPC:

            case AUTORIZADA_EPC:

            case IMPRESSA_OFF:

            case REJEITADA_OFF:

            case AUTORIZADA_OFF:

            case FALHA_IMPRESSAO:

            case IMPRESSAO_SOLICITADA:

            case REJEITADA_LIMITE_SEGURANCA:

            case REJEITADA_LIMITE_MAXIMO:

                return status;

            case REJEITADA:

            case SUBSTITUIDA:

            case REJEITADA_EPC:
                return STATUS_ME.REJEITADA_LIMITE_SEGURANCA;

            default:

                log.error(String.format("Status da ME %s nao mapeado. Contate a sustentacao!", status));
                return status;
        }
    }

    /**
     * Escalation step after the security limit: REJEITADA_LIMITE_SEGURANCA, REJEITADA, SUBSTITUIDA
     * and REJEITADA_EPC all become REJEITADA_LIMITE_MAXIMO, and a document already at the maximum
     * stays there. PROCESSAMENTO_INTERROMPIDO again falls to the default branch.
     */
    public STATUS_ME nextStatusOnRejeitadaLimiteMaximo() {

        switch (status) {

            case NAO_PROCESSADA:

            case AUTORIZADA:

            case ENCERRADA:

            case IMPRESSA:

            case REIMPRESSA:

            case CANCELADA:

            case DENEGADA:

            case INUTILIZADA:

            case IMPRESSA_FS:

            case AUTORIZADA_FS:

            case REJEITADA_FS:

            case AUTORIZADA_SUBS:

            case IMPRESSA_EPC:

            case AUTORIZADA_EPC:

            case IMPRESSA_OFF:

            case REJEITADA_OFF:

            case AUTORIZADA_OFF:

            case FALHA_IMPRESSAO:

            case IMPRESSAO_SOLICITADA:

            case REJEITADA_LIMITE_MAXIMO:

                return status;

            case REJEITADA:

            case SUBSTITUIDA:

            case REJEITADA_EPC:

            case REJEITADA_LIMITE_SEGURANCA:
                return STATUS_ME.REJEITADA_LIMITE_MAXIMO;

            default:

                log.error(String.format("Status da ME %s nao mapeado. Contate a sustentacao!", status));
                return status;
        }
    }
}
