/*
 * Limits the inherited print-lot reply generation to NFC-e print envelopes by overriding the
 * recognition check.
 */
package br.com.zenmeren.me.retorno.sefaz;

import br.com.zenmeren.me.entidade.envelope.EEnvelopeEnvioImpressao;
import br.com.zenmeren.me.entidade.envelope.EMensagemCrua;
import br.com.zenmeren.me.recepcao.sefaz.ConversorEnvioNFCeXmlSefaz;

/**
 * Gera a resposta de envelopes de impressao de NFC-e.
 */

public class GeradorRespostaNFCEImpSefaz 
    extends GeradorRespostaImpLoteSefaz
{
    @Override
    public boolean reconhece(EMensagemCrua env)
    {
        // Both tests must hold: the envelope must be an EEnvelopeEnvioImpressao, and the NFC-e
        // converter's static check must also recognize it; anything else yields false.
        if (    env instanceof EEnvelopeEnvioImpressao
             && ConversorEnvioNFCeXmlSefaz.s_reconhece(env))
        {
            return true;
        }
        else
        {
            return false;
        }
    }
}
