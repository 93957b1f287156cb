/*
 * Recognizes cancellation events with printing and returns each as a one-element list, so its
 * deliverer receives the message unchanged.
 */
package br.com.zenmeren.me.retorno;

import br.com.zenmeren.me.entidade.envelope.EEnvelopeEventoCancelamentoComImpressao;
import br.com.zenmeren.me.entidade.envelope.EMensagemCrua;

import java.util.Arrays;
import java.util.List;

public class GeradorRespostaEnvelopeEventoCancelamentoComImpressao implements GeradorRespostas {

    @Override
    public boolean reconhece(EMensagemCrua msg) {
        return msg instanceof EEnvelopeEventoCancelamentoComImpressao;
    }

    @Override
    public List<EMensagemCrua> gerarResposta(EMensagemCrua env) {
        // A fixed-size list backed by a one-element array.
        return Arrays.asList(env);
    }
}
