/*
 * Converts CT-e correction-letter event data between the EEventoCTe entity and the evCCeCTe XML
 * group, and reports the CT-e model to the shared envelope logic in
 * AbstractEnvelopeEventoDFeXmlBind. Binding writes one infCorrecao element per stored correction.
 * When the entity has no correction list yet, binding first parses the event's stored XML and runs
 * the unbind path to fill that list. Unbinding reads every infCorrecao into a new EEventoCTeCC and
 * takes the usage-condition text from inside evCCeCTe or, if it is not there, from detEvento.
 */
package br.com.zenmeren.me.entidade.envelope.xmlbind;

import br.com.zenmeren.dfeholder.enums.MODELO_ME;
import br.com.zenmeren.dfeholder.enums.TIPO_EVENTO_DFE;
import br.com.zenmeren.me.entidade.EEventoPrestacaoServicoDesacordo;
import br.com.zenmeren.me.entidade.evento.EEventoCTe;
import br.com.zenmeren.me.entidade.evento.EEventoCTeCC;
import br.com.zenmeren.me.entidade.evento.EEventoDFe;
import br.com.zenmeren.me.entidade.evento.EEventoDFeInfCorrecao;
import br.com.zenmeren.util.exception.BindingException;
import br.com.zenmeren.util.xml.Dom4JUtil;

import java.io.StringReader;
import java.util.ArrayList;
import java.util.List;

import org.apache.commons.lang3.StringUtils;
import org.dom4j.Document;
import org.dom4j.DocumentException;
import org.dom4j.DocumentFactory;
import org.dom4j.Element;
import org.dom4j.io.SAXReader;
import org.xml.sax.SAXException;

public class EnvelopeEventoCTeXmlBind extends AbstractEnvelopeEventoDFeXmlBind {

    /**
     * Writes evCCeCTe under detEvento before xCondUso, so the correction group comes before the
     * usage condition in the output. The cast means the event must be an EEventoCTe.
     */
    @Override
    public void bindDadosCartaCorrecao(DocumentFactory factory, EEventoDFe eventoDFe, Element detEvento, TIPO_EVENTO_DFE tipoEventoEnum) throws BindingException {
        Element xEvCCeCTe = Dom4JUtil.createElement(detEvento, "evCCeCTe");
        EEventoCTe eventoCTe = (EEventoCTe) eventoDFe;
        bindListaEvCCeCTe(eventoCTe, xEvCCeCTe);
        Dom4JUtil.createElement(detEvento, "xCondUso", tipoEventoEnum.getCondicaoDeUso());
    }

    /**
     * Fills xEvCCeCTe from the entity's evCC list, building that list from getXmlEvento first when
     * it is null. A parse failure is logged with its exception, then rethrown as a
     * BindingException that carries only the message.
     */
    private void bindListaEvCCeCTe(EEventoCTe eventoCTe, Element xEvCCeCTe) throws BindingException {
        // With no evCC on the entity, it is rebuilt from the stored event XML and then bound by the
        // loop below.
        if (eventoCTe.getEvCC() == null) {
            LOGGER.warn("Entidade nao possui os dados do evCCe... Parseando XML para realizacao do unbind.");
            String xml = eventoCTe.getXmlEvento();
            Document doc = null;
            try {
                SAXReader reader = new SAXReader();
                // XML de evento nao usa DTD; bloqueia entidades externas
                reader.setFeature("http://apache.org/xml/features/disallow-doctype-decl", true);
                doc = reader.read(new StringReader(xml));
                // Walks root, then eventoCTe, infEvento and detEvento, so the stored XML must wrap
                // eventoCTe in an outer root element. A missing level makes a later call on null
                // throw NullPointerException, which this catch does not handle.
                Element detEvento = doc.getRootElement()
                        .element("eventoCTe")
                        .element("infEvento")
                        .element("detEvento");

                // Reuses the unbind path, which sets evCC and also condicaoUso on the entity, so
                // the loop below finds a non-null list.
                unbindDadosCartaCorrecao(eventoCTe, detEvento);
            } catch (DocumentException | SAXException e) {
                final String msg = "Nao foi possivel determinar o conteudo da lista"
                        + "de informacoes de correcao, pois a entidade nao possui"
                        + "tais dados informados e houve problemas no parse do"
                        + "XML proc do evento.";
                LOGGER.warn(msg, e);
                throw new BindingException(msg);
            }
        }

        for (EEventoDFeInfCorrecao infCorrecao : eventoCTe.getEvCC().getInfCorrecaoCCEventos()) {
            Element xInfCorrecao = Dom4JUtil.createElement(xEvCCeCTe, "infCorrecao");
            Dom4JUtil.createElement(xInfCorrecao, "grupoAlterado", infCorrecao.getGrupoAlterado());
            Dom4JUtil.createElement(xInfCorrecao, "campoAlterado", infCorrecao.getCampoAlterado());
            Dom4JUtil.createElement(xInfCorrecao, "valorAlterado", infCorrecao.getValorAlterado());
            // nroItemAlterado is written only when the item number has non-whitespace text; the
            // other three fields are written for every correction, in this order.
            if (StringUtils.isNotBlank(infCorrecao.getNrItemAlterado())) {
                Dom4JUtil.createElement(xInfCorrecao, "nroItemAlterado", infCorrecao.getNrItemAlterado());
            }
        }
    }

    /**
     * Builds the disagreement-event data from detEvento through the
     * EEventoPrestacaoServicoDesacordo constructor and attaches it to the CT-e entity.
     */
    @Override
    protected void unbindDadosPrestacaoServicoDesacordo(EEventoCTe eEventoCte, Element detEvento) {

        EEventoPrestacaoServicoDesacordo eEventoPrestacaoServicoDesacordo = new EEventoPrestacaoServicoDesacordo(detEvento);
        eEventoCte.setEventoPrestacaoServicoDesacordo(eEventoPrestacaoServicoDesacordo);
    }

    /**
     * Requires detEvento to contain evCCeCTe. The usage condition is looked up inside evCCeCTe
     * first and then directly under detEvento, which is where bindDadosCartaCorrecao writes it.
     */
    @Override
    public void unbindDadosCartaCorrecao(EEventoDFe eventoDFe, Element detEvento) throws BindingException {
        EEventoCTe eventoCTe = (EEventoCTe) eventoDFe;
        Element xEvCCeCTe = detEvento.element("evCCeCTe");

        unbindListEvCCeCTe(eventoCTe, xEvCCeCTe);
        Element xCondUso = xEvCCeCTe.element("xCondUso");
        if (xCondUso == null) {
            xCondUso = detEvento.element("xCondUso");
        }

        eventoDFe.setCondicaoUso(xCondUso.getText());
    }

    /**
     * Replaces any existing evCC with a new EEventoCTeCC holding one entry per infCorrecao, in
     * document order. With no infCorrecao elements the list is empty, not null.
     */
    @SuppressWarnings("unchecked")
    private void unbindListEvCCeCTe(EEventoCTe eventoCTe, Element xEvCCeCTe) {
        List<Element> infoCorrecaoList = xEvCCeCTe.elements("infCorrecao");
        List<EEventoDFeInfCorrecao> infCorrecaoCCEventos = new ArrayList<>();

        for (Element infoCorrecaoAux : infoCorrecaoList) {
            EEventoDFeInfCorrecao eInfoCorrecao = new EEventoDFeInfCorrecao();
            Element xGrupoAlt = infoCorrecaoAux.element("grupoAlterado");
            eInfoCorrecao.setGrupoAlterado(xGrupoAlt.getText());

            Element xCampoAlt = infoCorrecaoAux.element("campoAlterado");
            eInfoCorrecao.setCampoAlterado(xCampoAlt.getText());

            Element xValorAlt = infoCorrecaoAux.element("valorAlterado");
            eInfoCorrecao.setValorAlterado(xValorAlt.getText());

            // Only nroItemAlterado may be absent; the other three child elements are read without
            // a null check.
            if (infoCorrecaoAux.element("nroItemAlterado") != null) {
                Element xNroItemAlt = infoCorrecaoAux.element("nroItemAlterado");
                eInfoCorrecao.setNrItemAlterado(xNroItemAlt.getText());
            }

            infCorrecaoCCEventos.add(eInfoCorrecao);
        }

        eventoCTe.setEvCC(new EEventoCTeCC(infCorrecaoCCEventos));
    }

    @Override
    protected MODELO_ME getModeloEvento() {
        return MODELO_ME.CTE;
    }

}
