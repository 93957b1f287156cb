/*
 * Produces the ANB Farma response for a print-lot submission. The parent class builds the response
 * messages, and the shared transformer rewrites them under one file name. That name is built from
 * the input's folder and the access key of its print request.
 */
package br.com.zenmeren.me.retorno.sefaz.anbfarma;

import br.com.zenmeren.dfeholder.enums.OPERACAO;
import br.com.zenmeren.me.entidade.EEnvioImpressao;
import br.com.zenmeren.me.entidade.envelope.EEnvelopeEnvioImpressao;
import br.com.zenmeren.me.entidade.envelope.EMensagemCrua;
import br.com.zenmeren.me.retorno.sefaz.GeradorRespostaImpLoteSefaz;

import java.io.File;
import java.util.List;

public class GeradorRespostaImpLoteANBFarma extends GeradorRespostaImpLoteSefaz {

    /**
     * Static, so every instance shares one transformer set up for OPERACAO.ENVIO.
     */
    private static final ANBFarmaXSLTransformer TRANSFORMER = new ANBFarmaXSLTransformer(
            OPERACAO.ENVIO);

    @Override
    public List<EMensagemCrua> gerarResposta(final EMensagemCrua env) {
        final List<EMensagemCrua> eMensagemCruas = super.gerarResposta(env);
        return TRANSFORMER.transformListEMensagemCrua(eMensagemCruas,
                this.getNomeArqRetorno(env));
    }

    @Override
    protected String getNomeArqRetorno(final EMensagemCrua env) {
        // The cast throws ClassCastException for any message that is not an
        // EEnvelopeEnvioImpressao.
        final EEnvelopeEnvioImpressao envelopeEnvioImpressao = (EEnvelopeEnvioImpressao) env;
        final EEnvioImpressao envioImpressao = envelopeEnvioImpressao
                .getEnvioImpressao();
        final String nome = envelopeEnvioImpressao.getMetaMensagem().getNome();
        final String chaveAcesso = envioImpressao.getChaveAcesso()
                .getNoMask();

        String subpasta = "";
        // The folder prefix keeps its trailing separator and is empty for a bare name; e.g. with
        // "/" as separator, "in/lote.xml" gives "in/", so the result is "in/" + access key +
        // "_Proc.SMSG".
        if (nome.contains(File.separator))
            subpasta = nome.substring(0, nome.lastIndexOf(File.separator) + 1);

        final String nomeArqXML = new StringBuilder(subpasta).append(
                chaveAcesso).append("_Proc.SMSG").toString();
        return nomeArqXML;
    }
}
