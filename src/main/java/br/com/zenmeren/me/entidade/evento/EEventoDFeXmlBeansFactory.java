/*
 * Turns parsed NFe or CTe event-process XML into EEventoDFe entities, and builds the XmlBeans
 * documents for CTe events (carta de correção, cancelamento, EPEC, registro multimodal) to send to
 * the Sefaz. Each detail document has a no-argument skeleton builder that sets only the fixed
 * description and creates the empty structure. A second overload calls that skeleton and then
 * copies values from an event entity. createEvCTeDocumentV200Sefaz is the entry point: it maps the
 * event type code to one of these builders and copies the result into the detEvento element of a
 * new EventoCTe document. All methods are static and keep no state between calls.
 */
package br.com.zenmeren.me.entidade.evento;

import br.com.zenmeren.me.entidade.evento.exception.EEventoDFeNaoReconhecidoException;
import br.com.zenmeren.model.xml.wrapper.support.XmlBeanUtil;
import br.inf.portalfiscal.cte2_00.EvCCeCTeDocument;
import br.inf.portalfiscal.cte2_00.EvCancCTeDocument;
import br.inf.portalfiscal.cte2_00.EvEPECCTeDocument;
import br.inf.portalfiscal.cte2_00.EvRegMultimodalDocument;
import br.inf.portalfiscal.cte2_00.EventoCTeDocument;
import br.inf.portalfiscal.cte2_00.ProcEventoCTeDocument;
import br.inf.portalfiscal.cte2_00.TEvento;
import br.inf.portalfiscal.cte2_00.TModTransp;
import br.inf.portalfiscal.cte2_00.TUf;
import br.inf.portalfiscal.nfe2_00.eventos.ProcEventoNFeDocument;

import java.lang.reflect.InvocationTargetException;
import java.util.List;

import org.apache.commons.lang3.StringUtils;
import org.apache.log4j.Logger;
import org.apache.xmlbeans.XmlObject;
import org.apache.xmlbeans.XmlOptions;

public class EEventoDFeXmlBeansFactory {

    private static final Logger LOG = Logger.getLogger(EEventoDFeXmlBeansFactory.class);

    /**
     * só converte para eventoDFe quando for processo de evento (NFe ou CTe);
     * qualquer outro tipo de XmlObject gera exceção.
     */
    public static EEventoDFe create(XmlObject xml) throws EEventoDFeNaoReconhecidoException {
        EEventoDFe evento = null;

        if (xml instanceof ProcEventoNFeDocument) {
            ProcEventoNFeDocument bean = ((ProcEventoNFeDocument) xml);
            evento = createEEventoDFeFromProcEventoNFe(bean);
        } else if (xml instanceof ProcEventoCTeDocument) {
            ProcEventoCTeDocument bean = ((ProcEventoCTeDocument) xml);
            evento = createEEventoDFeFromProcEventoCTe(bean);
        } else {
            // A null xml fails both instanceof checks and lands here, where xml.getClass() throws
            // NullPointerException before this exception is built.
            throw new EEventoDFeNaoReconhecidoException(new StringBuilder()
                    .append("Instancia de XmlObject relativa a um tipo de evento nao reconhecido")
                    .append(xml.getClass()).toString());
        }
        return evento;
    }

    private static EEventoDFe createEEventoDFeFromProcEventoNFe(ProcEventoNFeDocument bean) {
        // ainda não preenche o evento com os dados do bean
        return new EEventoNFe();
    }

    private static EEventoDFe createEEventoDFeFromProcEventoCTe(ProcEventoCTeDocument bean) {
        // ainda não preenche o evento com os dados do bean
        return new EEventoCTe();
    }

    /**
     * Creates exactly qtdeInfCorrecao empty InfCorrecao elements, so the caller can fill them by
     * index; zero or a negative count creates none.
     */
    public static EvCCeCTeDocument createEvCCeCTeDocumentV200Sefaz(int qtdeInfCorrecao) {
        EvCCeCTeDocument evCCDocument = EvCCeCTeDocument.Factory.newInstance(new XmlOptions().setDocumentType(EvCCeCTeDocument.type));
        EvCCeCTeDocument.EvCCeCTe evCC = evCCDocument.addNewEvCCeCTe();

        // fixos
        evCC.setDescEvento(EvCCeCTeDocument.EvCCeCTe.DescEvento.CARTA_DE_CORRECAO);
        evCC.setXCondUso(EvCCeCTeDocument.EvCCeCTe.XCondUso.A_CARTA_DE_CORRECAO_E_DISCIPLINADA_PELO_ART_58_B_DO_CONVENIO_SINIEF_06_89_FICA_PERMITIDA_A_UTILIZACAO_DE_CARTA_DE_CORRECAO_PARA_REGULARIZACAO_DE_ERRO_OCORRIDO_NA_EMISSAO_DE_DOCUMENTOS_FISCAIS_RELATIVOS_A_PRESTACAO_DE_SERVICO_DE_TRANSPORTE_DESDE_QUE_O_ERRO_NAO_ESTEJA_RELACIONADO_COM_I_AS_VARIAVEIS_QUE_DETERMINAM_O_VALOR_DO_IMPOSTO_TAIS_COMO_BASE_DE_CALCULO_ALIQUOTA_DIFERENCA_DE_PRECO_QUANTIDADE_VALOR_DA_PRESTACAO_II_A_CORRECAO_DE_DADOS_CADASTRAIS_QUE_IMPLIQUE_MUDANCA_DO_EMITENTE_TOMADOR_REMETENTE_OU_DO_DESTINATARIO_III_A_DATA_DE_EMISSAO_OU_DE_SAIDA);

        // infCorrecoes
        for (int i = 0; i < qtdeInfCorrecao; i++) {
            evCC.addNewInfCorrecao();
        }
        return evCCDocument;
    }

    /**
     * Fills the InfCorrecao elements built by the skeleton in order from the event's correction
     * list. The list must have at least qtdeInfCorrecao entries, or get(i) throws
     * IndexOutOfBoundsException; extra entries are ignored. For example, a count of 2 with a list
     * of 3 copies only the first two.
     */
    public static EvCCeCTeDocument createEvCCeCTeDocumentV200Sefaz(int qtdeInfCorrecao, EEventoCTe evento) {
        EvCCeCTeDocument evCCDocument = createEvCCeCTeDocumentV200Sefaz(qtdeInfCorrecao);
        EvCCeCTeDocument.EvCCeCTe evCC = evCCDocument.getEvCCeCTe();
        EvCCeCTeDocument.EvCCeCTe.InfCorrecao[] arInfCor = evCC.getInfCorrecaoArray();
        List<EEventoDFeInfCorrecao> listInfCor = evento.getEvCC().getInfCorrecaoCCEventos();
        for (int i = 0; i < arInfCor.length; i++) {
            EEventoDFeInfCorrecao evDFeInfCor = listInfCor.get(i);
            EvCCeCTeDocument.EvCCeCTe.InfCorrecao infCor = arInfCor[i];

            infCor.setCampoAlterado(evDFeInfCor.getCampoAlterado());
            infCor.setGrupoAlterado(evDFeInfCor.getGrupoAlterado());
            // A blank item number leaves NroItemAlterado absent from the element, instead of
            // writing an empty value.
            if (StringUtils.isNotBlank(evDFeInfCor.getNrItemAlterado())) {
                infCor.setNroItemAlterado(evDFeInfCor.getNrItemAlterado());
            }
            infCor.setValorAlterado(evDFeInfCor.getValorAlterado());
        }
        return evCCDocument;
    }

    public static EvCancCTeDocument createEvCancCTeDocumentV200Sefaz() {
        EvCancCTeDocument evCancDocument = EvCancCTeDocument.Factory.newInstance(new XmlOptions().setDocumentType(EvCancCTeDocument.type));
        EvCancCTeDocument.EvCancCTe evCancSefaz = evCancDocument.addNewEvCancCTe();

        // fixos
        evCancSefaz.setDescEvento(EvCancCTeDocument.EvCancCTe.DescEvento.CANCELAMENTO);

        return evCancDocument;
    }

    /**
     * Sets nProt only when the entity has a protocol number, converting it with toString; xJust
     * always comes from the justification.
     */
    public static EvCancCTeDocument createEvCancCTeDocumentV200Sefaz(EEventoDFe eEventoCTe) {
        EvCancCTeDocument evCancDoc = createEvCancCTeDocumentV200Sefaz();
        EvCancCTeDocument.EvCancCTe evCancSefaz = evCancDoc.getEvCancCTe();
        if (eEventoCTe.getNProtStatusDFe() != null) {
            evCancSefaz.setNProt(eEventoCTe.getNProtStatusDFe().toString());
        }
        evCancSefaz.setXJust(eEventoCTe.getJustificativa());
        return evCancDoc;
    }

    /**
     * Copies every EPEC field from eventoCTe.getEvEPEC(), so that detail and all the getters used
     * below must be non-null, or a NullPointerException is thrown. UFs are mapped by their sigla,
     * and numeric values are passed as their toString text.
     */
    public static EvEPECCTeDocument createEvEpecCTeDocumentV200Sefaz(EEventoCTe eventoCTe) {
        EvEPECCTeDocument evEpecDoc = createEvEpecCTeDocumentV200Sefaz();
        EvEPECCTeDocument.EvEPECCTe evEPECCTe = evEpecDoc.getEvEPECCTe();
        evEPECCTe.setModal(TModTransp.Enum.forString(eventoCTe.getEvEPEC().getModal().toString()));

        // 04
        EvEPECCTeDocument.EvEPECCTe.Toma04 toma04 = evEPECCTe.addNewToma04();
        evEPECCTe.setToma04(toma04);

        toma04.setToma(EvEPECCTeDocument.EvEPECCTe.Toma04.Toma.Enum.forString(eventoCTe.getEvEPEC().getTomadorCodigo().toString()));
        // A CPF tomador gets only the CPF; the IE is written only in the CNPJ branch.
        if (eventoCTe.getEvEPEC().getTomadorCpfCnpj().isCpf()) {
            toma04.setCPF(eventoCTe.getEvEPEC().getTomadorCpfCnpj().getNoMask());
        } else {
            toma04.setCNPJ(eventoCTe.getEvEPEC().getTomadorCpfCnpj().getNoMask());
            toma04.setIE(eventoCTe.getEvEPEC().getTomadorIE());
        }

        toma04.setUF(TUf.Enum.forString(eventoCTe.getEvEPEC().getTomadorUF().getSigla()));

        // champs finais
        evEPECCTe.setUFFim(TUf.Enum.forString(eventoCTe.getEvEPEC().getUfFim().getSigla()));
        evEPECCTe.setUFIni(TUf.Enum.forString(eventoCTe.getEvEPEC().getUfIni().getSigla()));
        evEPECCTe.setVCarga(eventoCTe.getEvEPEC().getvCarga().toString());
        evEPECCTe.setVICMS(eventoCTe.getEvEPEC().getvICMS().toString());
        // Prefixes the modal code with a zero, so a modal of 1 is passed to forString as "01";
        // this call replaces the modal set at the start of the method.
        evEPECCTe.setModal(TModTransp.Enum.forString("0" + eventoCTe.getEvEPEC().getModal().toString()));
        evEPECCTe.setVTPrest(eventoCTe.getEvEPEC().getVtPrest().toString());

        evEPECCTe.setXJust(eventoCTe.getEvEPEC().getXJust());

        // Decimal-fixing failures are only logged, and the document is still returned, so a later
        // schema check can reject it.
        try {
            XmlBeanUtil.corrigirDecimais(evEpecDoc);
        } catch (SecurityException | NoSuchMethodException | IllegalArgumentException | IllegalAccessException | InvocationTargetException e) {
            LOG.trace(e.getMessage(), e);
            LOG.warn("não foi possível tratar campos decimais! Não vou parar com o fluxo mas pode haver problemas de falha de schema!");
        }

        return evEpecDoc;
    }

    /**
     * Private skeleton that sets only the fixed EPEC description; the public overload fills the
     * remaining fields.
     */
    private static EvEPECCTeDocument createEvEpecCTeDocumentV200Sefaz() {
        EvEPECCTeDocument evEpecDoc = EvEPECCTeDocument.Factory.newInstance(new XmlOptions().setDocumentType(EvEPECCTeDocument.type));
        EvEPECCTeDocument.EvEPECCTe evEPECCTe = evEpecDoc.addNewEvEPECCTe();

        // fixos
        evEPECCTe.setDescEvento(EvEPECCTeDocument.EvEPECCTe.DescEvento.EPEC);

        return evEpecDoc;
    }

    public static EvRegMultimodalDocument createEvRegMultimodalDocumentV200Sefaz() {
        EvRegMultimodalDocument evRegMultiDocument = EvRegMultimodalDocument.Factory.newInstance(new XmlOptions().setDocumentType(EvRegMultimodalDocument.type));
        EvRegMultimodalDocument.EvRegMultimodal evRegMultimodal = evRegMultiDocument.addNewEvRegMultimodal();

        // fixos
        evRegMultimodal.setDescEvento(EvRegMultimodalDocument.EvRegMultimodal.DescEvento.REGISTRO_MULTIMODAL);

        return evRegMultiDocument;
    }

    /**
     * Casts to EEventoCTe, so any other EEventoDFe subtype throws ClassCastException. The
     * justification becomes xRegistro, and NDoc is written only when the multimodal document
     * number is non-null.
     */
    public static EvRegMultimodalDocument createEvRegMultimodalDocumentV200Sefaz(EEventoDFe evento) {
        EEventoCTe evCTe = (EEventoCTe) evento;
        EvRegMultimodalDocument evRegMultiDocument = createEvRegMultimodalDocumentV200Sefaz();
        evRegMultiDocument.getEvRegMultimodal().setXRegistro(evCTe.getJustificativa());
        if(evCTe.getNrDocEventoMultimodal() != null){
            evRegMultiDocument.getEvRegMultimodal().setNDoc(String.valueOf(evCTe.getNrDocEventoMultimodal()));
        }
        return evRegMultiDocument;
    }

    /**
     * Builds an EventoCTe with an empty infEvento; only detEvento is filled here, so the caller
     * must set the other infEvento fields. With a null evento, each case copies in the bare
     * skeleton. Any type code outside the four handled ones leaves infEvento without detEvento.
     */
    public static EventoCTeDocument createEvCTeDocumentV200Sefaz(int tpEvento, EEventoDFe evento) {
        EventoCTeDocument evCTeSefaz = EventoCTeDocument.Factory.newInstance();
        TEvento tEvSefaz = evCTeSefaz.addNewEventoCTe();
        TEvento.InfEvento infEvCTeSefaz = tEvSefaz.addNewInfEvento();

        boolean isPreencherDetEvento = true;
        if(evento == null) {
            isPreencherDetEvento = false;
        }

        switch (tpEvento) {

        // carta de correção
        case 110110:

            if (isPreencherDetEvento) {
                // Both the cast and getEvCC() must succeed; the correction count passed is the
                // list size, so the fill loop never indexes past the list.
                EEventoCTe evCTe = (EEventoCTe) evento;
                // XmlObject.set replaces the new detEvento's contents with a copy of the built
                // document, so later changes to that document do not reach this one.
                infEvCTeSefaz.addNewDetEvento()
                .set(EEventoDFeXmlBeansFactory.createEvCCeCTeDocumentV200Sefaz(evCTe.getEvCC().getInfCorrecaoCCEventos().size(), evCTe));
            } else {
                infEvCTeSefaz.addNewDetEvento()
                .set(EEventoDFeXmlBeansFactory.createEvCCeCTeDocumentV200Sefaz(0));
            }

            break;

        // cancelamento
        case 110111:
            if (isPreencherDetEvento) {
                infEvCTeSefaz.addNewDetEvento()
                .set(EEventoDFeXmlBeansFactory.createEvCancCTeDocumentV200Sefaz(evento));
            } else {
                infEvCTeSefaz.addNewDetEvento()
                .set(EEventoDFeXmlBeansFactory.createEvCancCTeDocumentV200Sefaz());
            }

            break;
        // EPEC
        case 110113:
            if (isPreencherDetEvento) {
                infEvCTeSefaz.addNewDetEvento()
                .set(EEventoDFeXmlBeansFactory.createEvEpecCTeDocumentV200Sefaz((EEventoCTe) evento));
            } else {
                infEvCTeSefaz.addNewDetEvento()
                .set(EEventoDFeXmlBeansFactory.createEvEpecCTeDocumentV200Sefaz());
            }
            break;
        // registro multimodal
        case 110160:
            if (isPreencherDetEvento) {
                infEvCTeSefaz.addNewDetEvento()
                .set(EEventoDFeXmlBeansFactory.createEvRegMultimodalDocumentV200Sefaz(evento));
            } else {
                infEvCTeSefaz.addNewDetEvento()
                .set(EEventoDFeXmlBeansFactory.createEvRegMultimodalDocumentV200Sefaz());
            }
            break;
        // Unknown type codes fall through silently, with no exception.
        default:
            break;
        }

        return evCTeSefaz;
    }

    /**
     * retorna o xmlbeans do documento evento pronto para somente montar o que a sefaz precisa com detalhes
     * do evento
     */
    public static EventoCTeDocument createEvCTeDocumentV200Sefaz(int tpEvento) {
        // Passing null makes every case use the unfilled skeleton builders.
        return createEvCTeDocumentV200Sefaz(tpEvento, null);
    }

    public static EventoCTeDocument createEvCTeDocumentV200Sefaz(String tpEvento) {
        // Integer.parseInt throws NumberFormatException for non-numeric text; for example,
        // "110111" becomes 110111 and selects cancelamento.
        return createEvCTeDocumentV200Sefaz(Integer.parseInt(tpEvento));
    }

    public static EventoCTeDocument createEvCTeDocumentV200Sefaz(String tpEvento, EEventoDFe evento) {
        return createEvCTeDocumentV200Sefaz(Integer.parseInt(tpEvento), evento);
    }

}
