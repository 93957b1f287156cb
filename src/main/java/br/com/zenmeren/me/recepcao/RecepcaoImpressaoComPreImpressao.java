/*
 * Handles an impression-with-pre-impression message by building a
 * ProcessadorImpressaoComPreImpressao from the cast envelope and calling its processar.
 */
package br.com.zenmeren.me.recepcao;

import br.com.zenmeren.me.entidade.envelope.EEnvelopeImpressaoComPreImpressao;
import br.com.zenmeren.me.entidade.envelope.EMensagemProcessavel;
import br.com.zenmeren.me.recepcao.exception.DescartarException;
import br.com.zenmeren.me.recepcao.exception.RecepcaoException;
import br.com.zenmeren.me.recepcao.exception.ValidacaoException;
import br.com.zenmeren.me.recepcao.preimpressao.ProcessadorImpressaoComPreImpressao;

import org.apache.log4j.Logger;
import org.dom4j.Element;

public class RecepcaoImpressaoComPreImpressao extends ServicoTemplate {

    private static final Logger LOG = Logger.getLogger(RecepcaoImpressaoComPreImpressao.class);

    public RecepcaoImpressaoComPreImpressao(Element xReceptor) {
        super(xReceptor);
    }

    @Override
    public void processar(EMensagemProcessavel msg) throws RecepcaoException, ValidacaoException, DescartarException {
        LOG.debug("Iniciando recepcao de mensagem de Impressão com Pré-Impressão");
        // A new processor is built for each message, so nothing is carried between messages.
        // Whatever processar throws reaches the caller without being wrapped here.
        ProcessadorImpressaoComPreImpressao preImpressao = new ProcessadorImpressaoComPreImpressao((EEnvelopeImpressaoComPreImpressao) msg);
        preImpressao.processar();
    }
}
