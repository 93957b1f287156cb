/*
 * Recognizes lots that carry one of a fixed list of rejection codes, but only when reprocessing on
 * signature failure is enabled in MTPConfig for the message's unit. Such lots are then reemitted.
 * Each electronic message is left unchanged before reemission.
 */
package br.com.zenmeren.me.retorno;

import br.com.zenmeren.me.entidade.ELotePojo;
import br.com.zenmeren.me.entidade.EMensagemEletronicaPojo;
import br.com.zenmeren.me.entidade.envelope.EEnvelopeLote;
import br.com.zenmeren.me.entidade.envelope.EMensagemCrua;
import br.com.zenmeren.me.util.MTPConfig;

import java.util.Arrays;

public class GeradorRespostaReemissaoPorFalhaDeAssinatura extends AbstractGeradorRespostaReemissao {

    public GeradorRespostaReemissaoPorFalhaDeAssinatura() {
    }

    @Override
    public void iniciarCstatsASeremReemitidos() {
        // Eighteen status codes are registered here.
        cstatsQueDevemSerReemitidos.addAll(Arrays.asList(
                202,
                213,
                280,
                281,
                282,
                283,
                284,
                285,
                286,
                290,
                292,
                293,
                294,
                295,
                296,
                297,
                298,
                409));
    }

    @Override
    public boolean reconhece(EMensagemCrua msg) {
        // The per-unit configuration is looked up before the type test, so every message,
        // including non-lot ones, must have a meta-message with a unit.
        MTPConfig configuracoesUnidadeEmpresa = MTPConfig.getInstance(msg.getMetaMensagem().getUnidade());
        boolean isDeveReprocessarCasoFalhaAssinatura = configuracoesUnidadeEmpresa.getBoolean(MTPConfig.MTP_KEYS.REPROCESSAR_FALHA_ASSINATURA);

        if (msg instanceof EEnvelopeLote && isDeveReprocessarCasoFalhaAssinatura) {
            EEnvelopeLote envelopeLote = (EEnvelopeLote) msg;
            ELotePojo lotePojo = envelopeLote.getLote();
            // Unlike contingency reemission, neither the model nor the emission type is checked.
            return loteTemCstatASerReemitido(lotePojo);
        }
        return false;
    }

    @Override
    protected void tratarEspecificidadeDeMensagemEletronica(EMensagemEletronicaPojo mensagemEletronica) {

    }
}
