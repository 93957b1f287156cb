/*
 * Answers raw SOVOS NFC-e text messages, which are not yet envelopes, with a SOVOS return text
 * that carries the failure from the message's exception. gerarResposta takes the session id from
 * the file name and rebuilds the access key from the text's ID and DE groups. It then hands both
 * to SovosUtil.montarMensagemRetornoSovos.
 */
package br.com.zenmeren.me.retorno.sovos;

import br.com.zenmeren.dfeholder.enums.MODELO_ME;
import br.com.zenmeren.dfeholder.enums.TIPO_EMISSAO;
import br.com.zenmeren.dfeholder.util.ChaveAcesso;
import br.com.zenmeren.me.entidade.envelope.EMensagemCrua;
import br.com.zenmeren.me.recepcao.sovos.ConversorEnvioNfceTxtSovos;
import br.com.zenmeren.me.recepcao.sovos.SovosUtil;
import br.com.zenmeren.me.retorno.RetornoUtil;
import br.com.zenmeren.me.retorno.oobj.GeradorRespostaLoteOobj;
import br.com.zenmeren.util.Data;
import br.com.zenmeren.util.LeitorTextoDelimitado;
import br.com.zenmeren.util.UCpfCnpj;
import br.com.zenmeren.util.UF;

import java.util.List;

import org.apache.commons.lang3.StringUtils;

public class GeradorRespostaCruaLoteTxtSovos extends GeradorRespostaLoteOobj {

    /**
     * One shared converter serves both recognition and the model used when rebuilding the key.
     */
    private static final ConversorEnvioNfceTxtSovos CONVERSOR = ConversorEnvioNfceTxtSovos.getInstance();

    @Override
    public List<EMensagemCrua> gerarResposta(EMensagemCrua env) {
        String chaveAcesso = montarChaveAcesso(env);

        // The session is the last dash-separated part of the name without ".txt", so
        // "envio-abc-123.txt" gives "123".
        String[] split = env.getMetaMensagem().getNome().split("-");
        String sessao = split[split.length - 1];

        sessao = sessao.replace(".txt", "");

        // No NF-e, QR code or protocol is available here, so null and empty strings fill those
        // fields.
        String retorno = SovosUtil.montarMensagemRetornoSovos(
                sessao, SovosUtil.getMensagemFalha(env.getException()), null, chaveAcesso, "", "", null);

        return RetornoUtil.gerarListMensagemCrua(getNomeArqRetorno(env), retorno);
    }

    @Override
    public boolean reconhece(EMensagemCrua env) {
        // The exact class test excludes envelope subclasses, which other generators handle.
        return env.getClass().equals(EMensagemCrua.class) && CONVERSOR.reconhece(env);
    }

    /**
     * Rebuilds the key from fixed positions of the ID group (fields 0, 1, 4, 5, 6, 12 and 14) and
     * the first DE field, with the model from the converter.
     */
    private String montarChaveAcesso(EMensagemCrua env) {
        try {
            LeitorTextoDelimitado leitor = SovosUtil.newLeitorEnvioSovos(env);
            LeitorTextoDelimitado.Grupo id = leitor.getGrupo("ID");
            LeitorTextoDelimitado.Grupo de = leitor.getGrupo("DE");
            MODELO_ME modelo = CONVERSOR.getModelo();

            // defaultString turns a null key text into "".
            return StringUtils.defaultString(ChaveAcesso.montarChaveAcesso(
                    UF.fromCodigo(id.getCampo(0)),
                    Data.asDateDefault(id.getCampo(6)),
                    new UCpfCnpj(de.getCampo(0)),
                    modelo,
                    Integer.parseInt(id.getCampo(4)),
                    Long.parseLong(id.getCampo(5)),
                    TIPO_EMISSAO.fromValue(id.getCampo(12), modelo),
                    Long.parseLong(id.getCampo(1)),
                    Integer.parseInt(id.getCampo(14))
            ).getNoMask());
        }
        catch(Exception e) {
            // Any parse or lookup failure yields an empty key, so a response is still produced
            // without one.
            return "";
        }
    }

}
