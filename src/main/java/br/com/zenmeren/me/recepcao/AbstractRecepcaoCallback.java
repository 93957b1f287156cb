package br.com.zenmeren.me.recepcao;

import br.com.zenmeren.me.entidade.envelope.EMensagemCrua;
import br.com.zenmeren.me.recepcao.exception.DescartarException;
import br.com.zenmeren.me.recepcao.exception.RecepcaoException;
import br.com.zenmeren.me.recepcao.exception.ValidacaoException;
import br.com.zenmeren.util.UCpfCnpj;
import br.com.zenmeren.util.fila.FalhaComunicacaoException;

/**
 * Este eh o ponto onde orquestra tudo, delegando o envio da mensagem a recepcao apropriada.
 */
public interface AbstractRecepcaoCallback<M extends EMensagemCrua>
{
    /**
     * cnpjsValidacaoComplexa lists the CNPJs whose messages should get complex validation.
     */
    public void processar(M emsg, UCpfCnpj[] cnpjsValidacaoComplexa)
        throws RecepcaoException,
            ValidacaoException,
            DescartarException,
            FalhaComunicacaoException;

    /**
     * Lets the orchestrator choose which callback handles a message; it receives the general
     * message type rather than M.
     */
    public boolean reconhece(EMensagemCrua emsg);
}
