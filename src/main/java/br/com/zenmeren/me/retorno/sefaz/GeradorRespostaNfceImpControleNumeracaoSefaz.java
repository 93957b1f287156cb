/*
 * Recognizes NFC-e print envelopes of the numbering-control flow for the inherited print-batch
 * response logic.
 */
package br.com.zenmeren.me.retorno.sefaz;

import br.com.zenmeren.me.entidade.envelope.EEnvelopeEnvioImpressao;
import br.com.zenmeren.me.entidade.envelope.EMensagemCrua;
import br.com.zenmeren.me.recepcao.sefaz.ConversorEnvioNfceXmlSefazControleNumeracao;

public class GeradorRespostaNfceImpControleNumeracaoSefaz extends GeradorRespostaImpLoteSefaz {

    @Override
    public boolean reconhece(EMensagemCrua env) {
        // Both conditions must hold: the message is an EEnvelopeEnvioImpressao and the NFC-e
        // control converter accepts it.
        return (env instanceof EEnvelopeEnvioImpressao)
                && ConversorEnvioNfceXmlSefazControleNumeracao.getInstance(null).reconhece(env);
    }

}
