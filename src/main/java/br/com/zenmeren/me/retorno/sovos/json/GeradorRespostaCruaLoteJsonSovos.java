/*
 * Builds an error response whose content is the JSON object {"errors":[motivo]}, named by the
 * inherited return-file naming. The other Sovos JSON generators in this package create it for
 * their failure paths.
 */
package br.com.zenmeren.me.retorno.sovos.json;

import br.com.zenmeren.me.entidade.envelope.EMensagemCrua;
import br.com.zenmeren.me.recepcao.sovos.json.ConversorEnvioNfceJsonSovos;
import br.com.zenmeren.me.retorno.RetornoUtil;
import br.com.zenmeren.me.retorno.oobj.GeradorRespostaLoteOobj;

import java.util.List;

import org.jooq.tools.json.JSONArray;
import org.jooq.tools.json.JSONObject;

public class GeradorRespostaCruaLoteJsonSovos extends GeradorRespostaLoteOobj {

    private static final ConversorEnvioNfceJsonSovos CONVERSOR = ConversorEnvioNfceJsonSovos.getInstance();

    @Override
    public List<EMensagemCrua> gerarResposta(EMensagemCrua env) {
        // Takes the reason from the message's exception, so this overload needs a message that
        // carries one.
        return gerarResposta(env, env.getException().getMotivo());
    }

    public List<EMensagemCrua> gerarResposta(EMensagemCrua env, final String motivo) {
        JSONArray array = new JSONArray();
        array.add(motivo);
        JSONObject json = new JSONObject();
        json.put("errors", array);
        // For motivo "Falha" the content is {"errors":["Falha"]}.
        return RetornoUtil.gerarListMensagemCrua(getNomeArqRetorno(env), json.toString());
    }

    @Override
    public boolean reconhece(EMensagemCrua env) {
        // Matches the exact class, so subtypes such as EEnvelopeLote are not claimed here even
        // when the converter would accept them.
        return env.getClass().equals(EMensagemCrua.class) && CONVERSOR.reconhece(env);
    }
}
