/*
 * Produces the ANB Farma response for an NF-e lot. The parent builds the responses and the
 * transformer rewrites them under a name made from the input's folder and the access key of the
 * lot's first NF-e.
 */
package br.com.zenmeren.me.retorno.sefaz.anbfarma;

import br.com.zenmeren.dfeholder.enums.OPERACAO;
import br.com.zenmeren.me.entidade.envelope.EEnvelopeLote;
import br.com.zenmeren.me.entidade.envelope.EMensagemCrua;
import br.com.zenmeren.me.retorno.sefaz.GeradorRespostaLoteNfeSefaz;

import java.io.File;
import java.util.List;

public class GeradorRespostaLoteNfeSefazANBFarma extends
        GeradorRespostaLoteNfeSefaz {

    private ANBFarmaXSLTransformer transformer = new ANBFarmaXSLTransformer(
            OPERACAO.ENVIO);

    @Override
    public List<EMensagemCrua> gerarResposta(final EMensagemCrua env) {
        final List<EMensagemCrua> eMensagemCruas = super.gerarResposta(env);
        // Any message that is not an EEnvelopeLote throws ClassCastException here, after the
        // parent has already built its responses.
        return this.transformer.transformListEMensagemCrua(eMensagemCruas,
                this.getNomeArqRetorno((EEnvelopeLote) env));
    }

    @Override
    protected String getNomeArqRetorno(final EEnvelopeLote env) {
        final String nome = env.getMetaMensagem().getNome();
        final String chaveAcesso = env.getLote().getPrimeiraME()
                .getChaveAcessoString();
        String subpasta = "";
        // e.g. with separator "/" and name "lotes/x.xml", the result is "lotes/" + key +
        // "_Proc.SMSG".
        if (nome.contains(File.separator))
            subpasta = nome.substring(0, nome.lastIndexOf(File.separator) + 1);
        final String nomeArqXML = new StringBuilder(subpasta).append(
                chaveAcesso).append("_Proc.SMSG").toString();
        return nomeArqXML;
    }
}
