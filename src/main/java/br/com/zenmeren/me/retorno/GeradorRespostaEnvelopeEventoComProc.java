/*
 * Passes DFe event envelopes flagged for saving the processed event on to delivery as singleton
 * lists.
 */
package br.com.zenmeren.me.retorno;

import br.com.zenmeren.me.entidade.envelope.EEnvelopeEventoDFe;
import br.com.zenmeren.me.entidade.envelope.EMensagemCrua;

import java.util.Collections;
import java.util.List;

public class GeradorRespostaEnvelopeEventoComProc implements GeradorRespostas {

    @Override
    public boolean reconhece(EMensagemCrua msg) {
        // The same test as EntregadorRespostaEnvelopeEventoComProc, which clears the flag during
        // delivery.
        return msg instanceof EEnvelopeEventoDFe && msg.getMetaMensagem().isSalvarProcEvento();
    }

    @Override
    public List<EMensagemCrua> gerarResposta(EMensagemCrua env) {
        // The singleton list is immutable.
        return Collections.singletonList(env);
    }
}
