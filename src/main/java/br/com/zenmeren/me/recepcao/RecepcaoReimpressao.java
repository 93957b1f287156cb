/*
 * Receives a reprint message: it unwraps the EReimpressao held by the envelope and passes it to a
 * new ProcessadorReimpressao through processar. Only queueing failures are logged and wrapped as
 * RecepcaoException; other exceptions reach the caller unchanged.
 */
package br.com.zenmeren.me.recepcao;

import br.com.zenmeren.me.entidade.EReimpressao;
import br.com.zenmeren.me.entidade.envelope.EEnvelopeReimpressao;
import br.com.zenmeren.me.entidade.envelope.EMensagemProcessavel;
import br.com.zenmeren.me.recepcao.exception.DescartarException;
import br.com.zenmeren.me.recepcao.exception.RecepcaoException;
import br.com.zenmeren.me.recepcao.exception.ValidacaoException;
import br.com.zenmeren.me.recepcao.reimpressao.ProcessadorReimpressao;
import br.com.zenmeren.util.fila.EnfileiramentoException;

import org.apache.log4j.Logger;
import org.dom4j.Element;

public class RecepcaoReimpressao extends ServicoTemplate {

    private static final Logger LOG = Logger.getLogger(RecepcaoReimpressao.class);

    public RecepcaoReimpressao(Element xReceptor) {
        super(xReceptor);
    }

    @Override
    public void processar(EMensagemProcessavel msg) throws RecepcaoException, ValidacaoException, DescartarException {

        // Logs the whole message content at debug level.
        LOG.debug("Iniciando recepcao de mensagem de reimpressão\n" + msg.getConteudo());

        EReimpressao entidade = extrairEntidadeDaMensagem(msg);

        try {
            // A new processor per message, so no state is shared between reprints.
            ProcessadorReimpressao reimpressao = new ProcessadorReimpressao(entidade);
            reimpressao.processar();
            LOG.debug("Mensagem de reimpressão enfileirada");

        } catch (EnfileiramentoException e) {
            // Logged here before being wrapped, so the failure shows up in this receptor's log.
            LOG.error("Erro no enfileiramento de reimpressão", e);
            throw new RecepcaoException("Erro no enfileiramento de reimpressão", e);
        }
    }

    /**
     * Two casts: the message must be an EEnvelopeReimpressao, and its processable must be an
     * EReimpressao, or a ClassCastException is thrown.
     */
    private EReimpressao extrairEntidadeDaMensagem(EMensagemProcessavel msg) {
        EEnvelopeReimpressao envelope = (EEnvelopeReimpressao) msg;
        return (EReimpressao) envelope.getProcessavel();
    }
}
