/*
 * Answers an NFC-e lot send in Sovos JSON. Only the lot's first electronic message is reported.
 * Its status comes from the current lot's SEFAZ processing result, else from the lot's return
 * code, else from a not-catalogued error rejection. JsonSovosRetornoLoteNfceBuilder then renders
 * the result.
 */
package br.com.zenmeren.me.retorno.sovos.json;

import br.com.zenmeren.dfeholder.enums.MODELO_ME;
import br.com.zenmeren.me.entidade.ELotePojo;
import br.com.zenmeren.me.entidade.EMensagemEletronicaPojo;
import br.com.zenmeren.me.entidade.envelope.EEnvelopeLote;
import br.com.zenmeren.me.entidade.envelope.EMensagemCrua;
import br.com.zenmeren.me.recepcao.sovos.json.ReconhecedorJsonSovos;
import br.com.zenmeren.me.retorno.RetornoUtil;
import br.com.zenmeren.me.retorno.oobj.GeradorRespostaLoteOobj;
import br.com.zenmeren.mensagem.Mensagem;
import br.com.zenmeren.mensagem.MensagemBuilder;

import java.util.List;

import org.apache.log4j.Logger;

public class GeradorRespostaEnvioNfceJsonSovos extends GeradorRespostaLoteOobj {

    private static final Logger LOG = Logger.getLogger(GeradorRespostaEnvioNfceJsonSovos.class);

    @Override
    public boolean reconhece(EMensagemCrua env) {
        // The type check runs first, so the cast in gerarResposta holds for recognized messages; a
        // new recognizer is built on each call.
        return env instanceof EEnvelopeLote && ReconhecedorJsonSovos.newReconhecedorNfceEnvio().reconhece(env);
    }

    @Override
    public List<EMensagemCrua> gerarResposta(EMensagemCrua env) {

        ELotePojo lote = ((EEnvelopeLote) env).getLote();
        EEnvelopeLote envLote = (EEnvelopeLote) env;
        ELotePojo lotePojo = envLote.getLote();
        // The response describes this first message only, whatever else the lot holds.
        EMensagemEletronicaPojo eme = lotePojo.getPrimeiraME();

        Mensagem cStat = eme.getLoteMeVigente().getRetornoProcessamentoSefaz();

        MODELO_ME modelo = lote.getModelo();
        // Fallback: map the lot's return code to a message for the lot's model.
        if (cStat == null && lote.getRetorno() != null) {
            cStat = MensagemBuilder.mensagem(lote.getRetorno().getCodigo(), modelo);
        }

        // Last resort, so the builder never receives a null status; the lot identification is
        // logged for tracing.
        if (cStat == null) {
            LOG.error("Erro inesperado: nao foi possivel determinar o retorno do processamento do lote SOVOS, sera assumido o valor '999': " + envLote.getIdentificacao());
            cStat = MensagemBuilder.mensagemRejeicaoErroNaoCatalogadoOobj(modelo);
        }

        String retornoString = new JsonSovosRetornoLoteNfceBuilder().montarRetorno(eme, cStat);
        return RetornoUtil.gerarListMensagemCrua(getNomeArqRetorno(envLote), retornoString);
    }
}
