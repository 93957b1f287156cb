/*
 * Maps the NF-e correction letter between the entity and detEvento as two flat elements. The
 * correction text is kept in the event's justificativa field and written as xCorrecao, followed by
 * the event type's usage condition as xCondUso. Unbinding reads both elements back by name, so
 * both must be present. The model reported is MODELO_ME.NFE.
 */
package br.com.zenmeren.me.entidade.envelope.xmlbind;

import br.com.zenmeren.dfeholder.enums.MODELO_ME;
import br.com.zenmeren.dfeholder.enums.TIPO_EVENTO_DFE;
import br.com.zenmeren.me.entidade.evento.EEventoDFe;
import br.com.zenmeren.util.exception.BindingException;
import br.com.zenmeren.util.xml.Dom4JUtil;

import org.dom4j.DocumentFactory;
import org.dom4j.Element;

public class EnvelopeEventoNFeXmlBind extends AbstractEnvelopeEventoDFeXmlBind {

    @Override
    public void bindDadosCartaCorrecao(DocumentFactory factory, EEventoDFe eventoDFe, Element detEvento, TIPO_EVENTO_DFE tipoEventoEnum) throws BindingException {
        Dom4JUtil.createElement(detEvento, "xCorrecao", eventoDFe.getJustificativa());
        Dom4JUtil.createElement(detEvento, "xCondUso", tipoEventoEnum.getCondicaoDeUso());
    }

    @Override
    public void unbindDadosCartaCorrecao(EEventoDFe eventoDFe, Element detEvento) throws BindingException {
        Element xCorrecao = detEvento.element("xCorrecao");
        eventoDFe.setJustificativa(xCorrecao.getText());
        Element xCondUso = detEvento.element("xCondUso");
        eventoDFe.setCondicaoUso(xCondUso.getText());
    }

    @Override
    protected MODELO_ME getModeloEvento() {
        return MODELO_ME.NFE;
    }

}
