/*
 * Recognizes batch envelopes of the NFC-e numbering-control flow for the inherited NF-e batch
 * response logic.
 */
package br.com.zenmeren.me.retorno.sefaz;

import br.com.zenmeren.me.entidade.envelope.EEnvelopeLote;
import br.com.zenmeren.me.entidade.envelope.EMensagemCrua;
import br.com.zenmeren.me.recepcao.sefaz.ConversorEnvioNfceXmlSefazControleNumeracao;

public class GeradorRespostaLoteSefazControleNumeracao extends GeradorRespostaLoteNfeSefaz {

    @Override
    public boolean reconhece(EMensagemCrua env) {
        // There is no file-name test: an EEnvelopeLote qualifies only when the NFC-e control
        // converter accepts it.
        return (env instanceof EEnvelopeLote)
                && ConversorEnvioNfceXmlSefazControleNumeracao.getInstance(null).reconhece(env);
    }

}
