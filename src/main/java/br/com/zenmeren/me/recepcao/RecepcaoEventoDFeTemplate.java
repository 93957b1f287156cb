/*
 * Binds an event envelope with EnvelopeXmlBindDelegate and enqueues it on "oobj_dfe_eventos",
 * together with properties taken from the envelope. It can be built from a receptor element or
 * from a collection of converters. Binding and queueing failures reach the caller as
 * RecepcaoException.
 */
package br.com.zenmeren.me.recepcao;

import br.com.zenmeren.me.EnfileiramentoUtil;
import br.com.zenmeren.me.entidade.envelope.EEnvelopeEventoDFe;
import br.com.zenmeren.me.entidade.envelope.EMensagemProcessavel;
import br.com.zenmeren.me.entidade.envelope.xmlbind.EnvelopeXmlBindDelegate;
import br.com.zenmeren.me.recepcao.exception.DescartarException;
import br.com.zenmeren.me.recepcao.exception.RecepcaoException;
import br.com.zenmeren.me.recepcao.exception.ValidacaoException;
import br.com.zenmeren.util.exception.BindingException;
import br.com.zenmeren.util.fila.Enfileirador;
import br.com.zenmeren.util.fila.EnfileiradorInsistente;
import br.com.zenmeren.util.fila.EnfileiramentoException;

import java.util.Collection;

import org.dom4j.Element;

public class RecepcaoEventoDFeTemplate extends ServicoTemplate {

    /**
     * The inline initializer runs after the parent constructor, whichever of the two constructors
     * is used.
     */
    private final Enfileirador fila = new EnfileiradorInsistente("oobj_dfe_eventos");

    public RecepcaoEventoDFeTemplate(Collection<Conversor> conversores) throws RecepcaoException {
        super(conversores);
    }

    public RecepcaoEventoDFeTemplate(Element xReceptor) throws RecepcaoException {
        super(xReceptor);
    }

    @Override
    public void processar(EMensagemProcessavel msg) throws RecepcaoException, ValidacaoException, DescartarException {
        EEnvelopeEventoDFe env = (EEnvelopeEventoDFe) msg;

        try {
            // The body and the properties come from the same envelope. A failure in either binding
            // or enqueuing is wrapped the same way.
            fila.enfileirar(EnvelopeXmlBindDelegate.bind(env), EnfileiramentoUtil.getPropsEnvelopeEvento(env));
        } catch (EnfileiramentoException | BindingException e) {
            throw new RecepcaoException(e);
        }
    }
}
