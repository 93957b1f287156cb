/*
 * Response generator for raw receipt-query messages in the TXT-SP long-name layout. It keeps the
 * parent TXT generator's output and only narrows recognition and fixes the batch id.
 */
package br.com.zenmeren.me.retorno.txt;

import br.com.zenmeren.me.entidade.envelope.EMensagemCrua;
import br.com.zenmeren.me.recepcao.txt.ConversorLoteTxtSPXmlNomeLongo;

/**
 * Gerador de Resposta de Consulta Recibo
 * Padrão TXT-SP 'nome longo'
 */
public class GeradorRespostaCruaTxtNomeLongo extends GeradorRespostaCruaTxt {


    @Override
    public boolean reconhece(EMensagemCrua env) {
        boolean retorno = false;

        // The exact class must match, so subclasses of EMensagemCrua, such as envelopes, are
        // rejected before the converter check.
        if (env.getClass().equals(EMensagemCrua.class)) {

            if (ConversorLoteTxtSPXmlNomeLongo.s_reconhece(env)) {

                retorno = true;
            }
        }
        return retorno;
    }

    @Override
    protected Long getIdLote(EMensagemCrua env) {

        // The batch id is fixed at 1 whatever the message holds.
        return 1L;
    }

}
