/*
 * Puts inutilização messages on the "oobj_nfe_inutilizacao" queue. A lot envelope is bound with
 * EnvelopeLoteXmlBind, and a single inutilização envelope with EnvelopeInutilizacaoXmlBind. Both
 * go to the same enqueuer, and binding or queueing failures become RecepcaoException.
 */
package br.com.zenmeren.me.recepcao;

import br.com.zenmeren.me.entidade.envelope.EEnvelopeInutilizacao;
import br.com.zenmeren.me.entidade.envelope.EEnvelopeLote;
import br.com.zenmeren.me.entidade.envelope.EMensagemProcessavel;
import br.com.zenmeren.me.entidade.envelope.xmlbind.EnvelopeInutilizacaoXmlBind;
import br.com.zenmeren.me.entidade.envelope.xmlbind.EnvelopeLoteXmlBind;
import br.com.zenmeren.me.recepcao.exception.RecepcaoException;
import br.com.zenmeren.util.exception.BindingException;
import br.com.zenmeren.util.fila.Enfileirador;
import br.com.zenmeren.util.fila.EnfileiradorInsistente;
import br.com.zenmeren.util.fila.EnfileiramentoException;

import java.util.Collection;

import org.dom4j.Element;

public class RecepcaoInutTemplate extends ServicoTemplate {

    /**
     * One enqueuer shared by both message kinds, set up after the parent constructor runs.
     */
    private final Enfileirador fila = new EnfileiradorInsistente("oobj_nfe_inutilizacao");

    public RecepcaoInutTemplate(Element xRecepcao) {
        super(xRecepcao);
    }

    public RecepcaoInutTemplate(Collection<Conversor> conversores) {
        super(conversores);
    }

    @Override
    public void processar(EMensagemProcessavel msg) throws RecepcaoException {
        // The lot type is tested first, so a message that is an EEnvelopeLote always takes this
        // branch.
        if (msg instanceof EEnvelopeLote) {
            EEnvelopeLote env = (EEnvelopeLote) msg;

            try {
                fila.enfileirar(EnvelopeLoteXmlBind.bind(env));
            } catch (EnfileiramentoException | BindingException e) {
                throw new RecepcaoException(e);
            }
        } else if (msg instanceof EEnvelopeInutilizacao) {
            EEnvelopeInutilizacao env = (EEnvelopeInutilizacao) msg;

            try {
                fila.enfileirar(EnvelopeInutilizacaoXmlBind.bind(env));
            } catch (EnfileiramentoException | BindingException e) {
                throw new RecepcaoException(e);
            }
        }
    }

}
