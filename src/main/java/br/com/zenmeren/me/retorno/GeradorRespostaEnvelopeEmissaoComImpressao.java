/*
 * Selects emission-with-printing messages in either envelope form and passes each one on unchanged
 * as a single-element list.
 */
package br.com.zenmeren.me.retorno;

import br.com.zenmeren.dfeholder.enums.TIPO_EMISSAO;
import br.com.zenmeren.me.entidade.envelope.EEnvelopeEmissaoComImpressao;
import br.com.zenmeren.me.entidade.envelope.EEnvelopeEnvioEmissaoComImpressao;
import br.com.zenmeren.me.entidade.envelope.EEnvelopeLote;
import br.com.zenmeren.me.entidade.envelope.EMensagemCrua;
import br.com.zenmeren.me.recepcao.cielo.reconhecedor.ReconhecedorPOSCielo;

import java.util.Arrays;
import java.util.List;

public class GeradorRespostaEnvelopeEmissaoComImpressao implements GeradorRespostas {

    @Override
    public boolean reconhece(EMensagemCrua msg) {
        // The Cielo POS and contingency checks run before the type test, so they are evaluated for
        // every message.
        return !ReconhecedorPOSCielo.getInstance().reconhece(msg) && !isContingencia(msg) && (msg instanceof EEnvelopeEmissaoComImpressao || msg instanceof EEnvelopeEnvioEmissaoComImpressao);
    }

    private boolean isContingencia(EMensagemCrua msg) {
        // A lot counts as contingency when the emission type reached through its first ME is
        // OFF_NFCE. A message that is not an EEnvelopeLote never counts.
        return msg instanceof EEnvelopeLote && ((EEnvelopeLote) msg).getLote().getPrimeiraME().getLoteMeVigente().getMensagemEletronica().getTipoEmissao() == TIPO_EMISSAO.OFF_NFCE;
    }

    @Override
    public List<EMensagemCrua> gerarResposta(EMensagemCrua env) {
        // Arrays.asList gives a fixed-size list, so callers cannot add or remove elements.
        return Arrays.asList(env);
    }
}
