/*
 * Produces the reply for a Cielo POS emission that also asks for printing. The parent generates
 * the regular NF-e print reply, and its text is wrapped, together with an optional rendered
 * receipt, into the POS XML format. gerarResposta runs the parent first and then gerarImpressao,
 * which may add an "impressao" entry. Only then does it bind the map, so the bound XML holds the
 * receipt whenever printing succeeded.
 */
package br.com.zenmeren.me.retorno.txt;

import br.com.zenmeren.impressao.configuracao.TAMANHO_PAPEL;
import br.com.zenmeren.impressao.impressora.ImpressoraVirtualPosCielo;
import br.com.zenmeren.impressao.model.ImpressaoDFeEmTexto;
import br.com.zenmeren.impressao.model.ImpressaoDFeEmTextoComRetorno;
import br.com.zenmeren.me.entidade.envelope.EEnvelopeEnvioEmissaoComImpressao;
import br.com.zenmeren.me.entidade.envelope.EEnvelopeImpressao;
import br.com.zenmeren.me.entidade.envelope.EMensagemCrua;
import br.com.zenmeren.me.impressao.GeradorDameDelegator;
import br.com.zenmeren.me.impressao.PerifericoConfigImpressao;
import br.com.zenmeren.me.recepcao.cielo.reconhecedor.ReconhecedorPOSCielo;
import br.com.zenmeren.me.retorno.cielo.RetornoPOSCieloXMLBinder;

import java.util.HashMap;
import java.util.List;
import java.util.Map;

import org.apache.log4j.Logger;
import org.apache.xmlbeans.XmlException;

public class GeradorRespostaImpNfeTxtSpCieloContingencia extends GeradorRespostaImpNfeTxtSp {

    private static final Logger LOG = Logger.getLogger(GeradorRespostaImpNfeTxtSpCieloContingencia.class);

    @Override
    public List<EMensagemCrua> gerarResposta(EMensagemCrua env) {
        // The detour through Object lets the cast compile whatever the declared types are; a
        // message of another type fails here with ClassCastException, and reconhece tests for this
        // type.
        EEnvelopeEnvioEmissaoComImpressao retorno = (EEnvelopeEnvioEmissaoComImpressao) (Object) env;
        List<EMensagemCrua> respostas = super.gerarResposta(retorno.getEnvelopeEnvioImpressao());
        // Only the first reply is rewritten; its content is replaced in place, so the returned
        // list carries the new XML.
        EMensagemCrua resposta = respostas.get(0);
        Map<String, String> mapaRetorno = new HashMap<String, String>();
        mapaRetorno.put("retorno", resposta.getConteudo());
        gerarImpressao(retorno, mapaRetorno);
        resposta.setConteudo(RetornoPOSCieloXMLBinder.bind(mapaRetorno));
        return respostas;
    }

    /**
     * Leaves the map untouched when the envelope carries an exception, has no print envelope, or
     * its XML fails to parse; the reply then holds only "retorno".
     */
    private void gerarImpressao(EEnvelopeEnvioEmissaoComImpressao env, Map<String, String> mapaRetorno) {
        if (env.getException() != null) {
            return;
        }
        ImpressaoDFeEmTexto impressaoDFe;

        try {
            if (env.getEnvelopeImpressao() == null) {
                return;
            }
            EEnvelopeImpressao impressao = env.getEnvelopeImpressao();

            // Replaces the parameters of the instance returned by getInstance with a new map
            // holding only the POS paper size, before the generator reads them.
            PerifericoConfigImpressao config = PerifericoConfigImpressao.getInstance();
            config.setParametros(new HashMap<>());
            config.getParametros().put("TAMANHO_PAPEL", TAMANHO_PAPEL.MAQUINA_POS_CIELO);
            GeradorDameDelegator gerador = new GeradorDameDelegator(config);
            impressaoDFe = gerador.gerarImpressaoTexto(impressao.getXmlMensagemEletronica(), impressao.getVersao(),
                    impressao.getXmlConteudoCustomizado(), impressao.getNProt(), impressao.getDataProt(),
                    impressao.getQrCode(), impressao.getMensagemFisco());
        } catch (XmlException e) {
            LOG.error("Falha ao gerar impressao", e);
            return;
        }

        // The virtual POS printer writes its output into the wrapper, and the receipt text is read
        // back from it.
        ImpressoraVirtualPosCielo impressora = new ImpressoraVirtualPosCielo();
        ImpressaoDFeEmTextoComRetorno impressaoDFeComRetorno = new ImpressaoDFeEmTextoComRetorno(impressaoDFe);
        impressora.imprimir(impressaoDFeComRetorno);
        mapaRetorno.put("impressao", impressaoDFeComRetorno.getRetornoImpressao());
    }

    /**
     * Matches only messages of the print-enabled emission type that ReconhecedorPOSCielo also
     * accepts; the type test runs first and short-circuits.
     */
    public boolean reconhece(EMensagemCrua env) {
        return (Object) env instanceof EEnvelopeEnvioEmissaoComImpressao &&
                ReconhecedorPOSCielo.getInstance().reconhece(env);
    }

}
