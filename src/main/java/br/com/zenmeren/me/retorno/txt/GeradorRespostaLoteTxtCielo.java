/*
 * Produces the reply for NF-e batches sent from a Cielo POS and wraps the text reply into the POS
 * XML format through RetornoPOSCieloXMLBinder. gerarResposta chooses a builder by message type. A
 * batch with printing also renders a receipt, a plain batch uses the parent, and any other message
 * falls back to the raw text reply. In each branch the first reply's content goes under "retorno"
 * in a map, and the bound XML replaces that content.
 */
package br.com.zenmeren.me.retorno.txt;

import br.com.zenmeren.impressao.configuracao.TAMANHO_PAPEL;
import br.com.zenmeren.impressao.impressora.ImpressoraVirtualPosCielo;
import br.com.zenmeren.impressao.model.ImpressaoDFeEmTexto;
import br.com.zenmeren.impressao.model.ImpressaoDFeEmTextoComRetorno;
import br.com.zenmeren.me.entidade.envelope.EEnvelopeEmissaoComImpressao;
import br.com.zenmeren.me.entidade.envelope.EEnvelopeImpressao;
import br.com.zenmeren.me.entidade.envelope.EEnvelopeLote;
import br.com.zenmeren.me.entidade.envelope.EMensagemCrua;
import br.com.zenmeren.me.impressao.GeradorDameDelegator;
import br.com.zenmeren.me.impressao.PerifericoConfigImpressao;
import br.com.zenmeren.me.recepcao.cielo.reconhecedor.ReconhecedorPOSCielo;
import br.com.zenmeren.me.retorno.cielo.RetornoPOSCieloXMLBinder;

import java.util.ArrayList;
import java.util.HashMap;
import java.util.List;
import java.util.Map;

import org.apache.log4j.Logger;
import org.apache.xmlbeans.XmlException;

public class GeradorRespostaLoteTxtCielo extends GeradorRespostaLoteTxt {

    private static final Logger LOG = Logger.getLogger(GeradorRespostaLoteTxtCielo.class);

    /**
     * Key under which the paper size is stored in the print configuration parameters.
     */
    private static final String CHAVE_TAMANHO_PAPEL = "TAMANHO_PAPEL";
    /**
     * Index of the reply whose content is read and then replaced.
     */
    private static final int POSICAO_INICIAL = 0;

    @Override
    public List<EMensagemCrua> gerarResposta(EMensagemCrua env) {
        // With a null env no branch runs, the list stays empty, and get(POSICAO_INICIAL) below
        // throws IndexOutOfBoundsException.
        Map<String, String> mapaRetorno = new HashMap<String, String>();
        List<EMensagemCrua> respostas = new ArrayList<EMensagemCrua>();
        EMensagemCrua resposta = new EMensagemCrua();

        if ((Object) env instanceof EEnvelopeEmissaoComImpressao) {
            EEnvelopeEmissaoComImpressao retorno = (EEnvelopeEmissaoComImpressao) (Object) env;
            // The parent builds the reply from the inner batch only; the print envelope is handled
            // separately by gerarImpressao.
            respostas = super.gerarResposta(retorno.getEnvelopeLote());
            resposta = respostas.get(POSICAO_INICIAL);
            // The original envelope is appended after the parent's replies, so the returned list
            // is one element longer than the parent's.
            respostas.add(env);
            gerarImpressao(retorno, mapaRetorno);
        } else if (env instanceof EEnvelopeLote) {
            EEnvelopeLote lote = (EEnvelopeLote) env;
            respostas = super.gerarResposta(lote);
            resposta = respostas.get(POSICAO_INICIAL);
        } else if (env != null){
            respostas = new GeradorRespostaCruaTxt().gerarResposta(env);
            resposta = respostas.get(POSICAO_INICIAL);
        }

        // In every branch resposta is the same object as element POSICAO_INICIAL, so reading from
        // the list and writing to resposta touch one reply.
        mapaRetorno.put("retorno", respostas.get(POSICAO_INICIAL).getConteudo());
        resposta.setConteudo(RetornoPOSCieloXMLBinder.bind(mapaRetorno));

        return respostas;
    }

    /**
     * Adds "impressao" only when the envelope has no exception, carries a print envelope and its
     * XML parses. A parse failure is logged, the other cases return silently, and the reply then
     * holds only "retorno".
     */
    private void gerarImpressao(EEnvelopeEmissaoComImpressao env, Map<String, String> mapaRetorno) {
        if (env.getException() != null) {
            return;
        }
        ImpressaoDFeEmTexto impressaoDFe;

        try {
            if (env.getEnvelopeImpressao() == null) {
                return;
            }
            EEnvelopeImpressao impressao = env.getEnvelopeImpressao();

            PerifericoConfigImpressao config = PerifericoConfigImpressao.getInstance();
            // Resets the parameters of the instance from getInstance so that only the POS paper
            // size is set when the generator reads them.
            config.setParametros(new HashMap<>());
            config.getParametros().put(CHAVE_TAMANHO_PAPEL, TAMANHO_PAPEL.MAQUINA_POS_CIELO);
            GeradorDameDelegator gerador = new GeradorDameDelegator(config);
            impressaoDFe = gerador.gerarImpressaoTexto(impressao.getXmlMensagemEletronica(), impressao.getVersao(),
                    impressao.getXmlConteudoCustomizado(), impressao.getNProt(), impressao.getDataProt(),
                    impressao.getQrCode(), impressao.getMensagemFisco());
        } catch (XmlException e) {
            LOG.error("Falha ao gerar impressao", e);
            return;
        }

        ImpressoraVirtualPosCielo impressora = new ImpressoraVirtualPosCielo();
        ImpressaoDFeEmTextoComRetorno impressaoDFeComRetorno = new ImpressaoDFeEmTextoComRetorno(impressaoDFe);
        impressora.imprimir(impressaoDFeComRetorno);
        mapaRetorno.put("impressao", impressaoDFeComRetorno.getRetornoImpressao());
    }

    /**
     * Accepts whatever ReconhecedorPOSCielo accepts, with no message-type test; gerarResposta
     * handles any non-null type.
     */
    public boolean reconhece(EMensagemCrua env) {
        return ReconhecedorPOSCielo.getInstance().reconhece(env);
    }

}
