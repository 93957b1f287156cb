/*
 * Supplies MODELO_ME.NFCE as the model for the shared envelope logic in
 * AbstractEnvelopeEventoDFeXmlBind. Both correction-letter hooks return without writing to
 * detEvento or reading from it, so neither the XML nor the entity's correction fields change here.
 */
package br.com.zenmeren.me.entidade.envelope.xmlbind;

import br.com.zenmeren.dfeholder.enums.MODELO_ME;
import br.com.zenmeren.dfeholder.enums.TIPO_EVENTO_DFE;
import br.com.zenmeren.me.entidade.evento.EEventoDFe;
import br.com.zenmeren.util.exception.BindingException;

import org.dom4j.DocumentFactory;
import org.dom4j.Element;

public class EnvelopeEventoNFCeXmlBind extends AbstractEnvelopeEventoDFeXmlBind {

    @Override
    public void bindDadosCartaCorrecao(DocumentFactory factory, EEventoDFe eventoDFe, Element detEvento, TIPO_EVENTO_DFE tipoEventoEnum) throws BindingException {
        // TODO BindingException falta implementar;
    }

    @Override
    public void unbindDadosCartaCorrecao(EEventoDFe eventoDFe, Element detEvento) throws BindingException {
        // TODO BindigException falta implementar;
    }

    @Override
    protected MODELO_ME getModeloEvento() {
        return MODELO_ME.NFCE;
    }

}
