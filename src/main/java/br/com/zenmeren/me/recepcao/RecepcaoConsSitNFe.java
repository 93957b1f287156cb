/*
 * Receives a situation-query message and puts it on a queue. The constructor hands the receptor
 * element to the parent and builds an EnfileiradorInsistente for "oobj_dfe_cons_sit". processar
 * then casts the message, binds it and enqueues the result.
 */
package br.com.zenmeren.me.recepcao;

import br.com.zenmeren.me.entidade.envelope.EEnvelopeConsSitNFe;
import br.com.zenmeren.me.entidade.envelope.EMensagemProcessavel;
import br.com.zenmeren.me.recepcao.exception.DescartarException;
import br.com.zenmeren.me.recepcao.exception.RecepcaoException;
import br.com.zenmeren.me.recepcao.exception.ValidacaoException;
import br.com.zenmeren.util.fila.Enfileirador;
import br.com.zenmeren.util.fila.EnfileiradorInsistente;
import br.com.zenmeren.util.fila.EnfileiramentoException;

import org.apache.log4j.Logger;
import org.dom4j.Element;

public class RecepcaoConsSitNFe extends ServicoTemplate {

    private static final Logger LOG = Logger.getLogger(RecepcaoConsSitNFe.class);
    /**
     * Created once in the constructor and shared by every call to processar on this receptor.
     */
    private Enfileirador enfileirador;

    public RecepcaoConsSitNFe(Element xReceptor) {
        super(xReceptor);

        this.enfileirador = new EnfileiradorInsistente("oobj_dfe_cons_sit");
    }

    @Override
    public void processar(EMensagemProcessavel msg) throws RecepcaoException, ValidacaoException, DescartarException {
        // Any message that is not an EEnvelopeConsSitNFe fails here with a ClassCastException,
        // before anything is enqueued.
        EEnvelopeConsSitNFe envelope = (EEnvelopeConsSitNFe) msg;

        // A queueing failure is logged and reported to the caller, so the message is not counted
        // as received.
        try {
            enfileirador.enfileirar(envelope.bind());
        } catch (EnfileiramentoException e) {
            LOG.error(e.getMessage(), e);
            throw new RecepcaoException(e.getMessage(), e);
        }
    }
}
