/*
 * Produces the ANB Farma response for an OPERACAO.INUTILIZACAO request. The parent builds the
 * responses, then the transformer rewrites them under a name made from the input's folder and the
 * SEFAZ receipt time. Messages that are not an EEnvelopeInutilizacao fall back to the parent's
 * naming with a warning.
 */
package br.com.zenmeren.me.retorno.sefaz.anbfarma;

import br.com.zenmeren.dfeholder.enums.OPERACAO;
import br.com.zenmeren.me.entidade.envelope.EEnvelopeInutilizacao;
import br.com.zenmeren.me.entidade.envelope.EMensagemCrua;
import br.com.zenmeren.me.retorno.sefaz.GeradorRespostaInutNfeSefaz;

import java.io.File;
import java.text.SimpleDateFormat;
import java.util.Date;
import java.util.List;

import org.apache.log4j.Logger;

public class GeradorRespostaInutNfeSefazANBFarma extends
        GeradorRespostaInutNfeSefaz {

    private static final Logger LOG = Logger
            .getLogger(GeradorRespostaInutNfeSefazANBFarma.class);

    /**
     * hh is SimpleDateFormat's 12-hour field, so a receipt at 14:05:09 is written as 020509. The
     * formatted text replaces %s in RET_INUT_PATTERN, giving retInut<date>.SMSG.
     */
    private static final String RET_INUT_DATE_PATTERN = "dd_MM_yyyy-hhmmss";

    private static final String RET_INUT_PATTERN = "retInut%s.SMSG";

    private final ANBFarmaXSLTransformer transformer = new ANBFarmaXSLTransformer(
            OPERACAO.INUTILIZACAO);

    /**
     * One formatter per instance, reused on every call to getNomeArquivoRetorno.
     */
    private final SimpleDateFormat dateFormater = new SimpleDateFormat(
            GeradorRespostaInutNfeSefazANBFarma.RET_INUT_DATE_PATTERN);

    @Override
    public List<EMensagemCrua> gerarResposta(EMensagemCrua msg) {
        final List<EMensagemCrua> eMensagemCruas = super.gerarResposta(msg);
        return this.transformer.transformListEMensagemCrua(eMensagemCruas,
                this.getNomeArquivoRetorno(msg));
    }

    @Override
    protected String getNomeArquivoRetorno(EMensagemCrua env) {
        final String nome = env.getMetaMensagem().getNome();
        if (env instanceof EEnvelopeInutilizacao) {
            final EEnvelopeInutilizacao inut = (EEnvelopeInutilizacao) env;
            String subpasta = "";
            // Keeps the folder part of the incoming name, including its last separator, so the
            // reply is named into the same subfolder; it is empty when the name has no separator.
            if (nome.contains(File.separator))
                subpasta = nome.substring(0, nome.lastIndexOf(File.separator)
                        + 1);
            Date dhInut = inut.getEInut().getDhRecebimento();
            // When the SEFAZ reply has no dhRecbto, the current time is used, so the name then
            // reflects when the response was built.
            if (dhInut == null) {
                LOG.info("Sefaz não retornou valor da tag dhRecbto, usando data atual no nome  do arquivo");
                dhInut = new Date();
            }
            final String nomeArqXML = new StringBuilder(subpasta)
                    .append(String.format(
                            GeradorRespostaInutNfeSefazANBFarma.RET_INUT_PATTERN,
                            this.dateFormater.format(dhInut))).toString();
            return nomeArqXML;
        } else {
            GeradorRespostaInutNfeSefazANBFarma.LOG
                    .warn("Nao vou conseguir determinar a nomenclatura no formato ANB Farma pois o envelope nao eh de inutilizacao. Gerando nomenclatura padrao XML Sefaz...");
            return super.getNomeArquivoRetorno(env);
        }
    }
}
