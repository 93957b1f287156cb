/*
 * Receives an e-mail copy message by passing it unchanged to a RecepcaoEmailCopiaHelper that it
 * builds in the constructor.
 */
package br.com.zenmeren.me.recepcao;

import br.com.zenmeren.me.entidade.envelope.EMensagemProcessavel;
import br.com.zenmeren.me.recepcao.exception.DescartarException;
import br.com.zenmeren.me.recepcao.exception.RecepcaoException;
import br.com.zenmeren.me.recepcao.exception.ValidacaoException;

import org.dom4j.Element;

public class RecepcaoEmailCopia extends ServicoTemplate {

    private RecepcaoEmailCopiaHelper helper;

    public RecepcaoEmailCopia(Element xreceptor) throws RecepcaoException {
        super(xreceptor);

        // The helper's constructor declares RecepcaoException, so this constructor must declare it
        // too.
        this.helper = new RecepcaoEmailCopiaHelper();
    }

    @Override
    public void processar(EMensagemProcessavel msg) throws RecepcaoException, ValidacaoException, DescartarException {
        helper.processar(msg);
    }
}
