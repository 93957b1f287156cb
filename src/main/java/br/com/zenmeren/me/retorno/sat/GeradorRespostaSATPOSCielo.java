/*
 * Wraps the simplified SAT TXT reply for messages accepted by the Cielo POS recognizer. The
 * parent's text goes under retorno, a receipt text from the POS virtual printer is added under
 * impressao when one can be built, and the map is bound as the reply content. Recognition is
 * narrowed to this single recognizer, while the parent accepts any of four.
 */
package br.com.zenmeren.me.retorno.sat;

import br.com.zenmeren.impressao.configuracao.TAMANHO_PAPEL;
import br.com.zenmeren.impressao.impressora.ImpressoraVirtualPosCielo;
import br.com.zenmeren.impressao.model.ImpressaoDFeEmTexto;
import br.com.zenmeren.impressao.model.ImpressaoDFeEmTextoComRetorno;
import br.com.zenmeren.me.entidade.envelope.EEnvelopeImpressao;
import br.com.zenmeren.me.entidade.envelope.EMensagemCrua;
import br.com.zenmeren.me.entidade.envelope.sat.EEnvelopeRetornoSAT;
import br.com.zenmeren.me.entidade.envelope.xmlbind.EnvelopeImpressaoXmlBind;
import br.com.zenmeren.me.entidade.envelope.xmlbind.sat.EnvelopeRetornoSatXmlBind;
import br.com.zenmeren.me.impressao.GeradorDameDelegator;
import br.com.zenmeren.me.impressao.PerifericoConfigImpressao;
import br.com.zenmeren.me.recepcao.cielo.reconhecedor.ReconhecedorPOSCieloSAT;
import br.com.zenmeren.me.retorno.cielo.RetornoPOSCieloXMLBinder;
import br.com.zenmeren.util.exception.BindingException;

import java.util.HashMap;
import java.util.List;
import java.util.Map;

import org.apache.commons.lang3.StringUtils;
import org.apache.log4j.Logger;
import org.apache.xmlbeans.XmlException;

public class GeradorRespostaSATPOSCielo extends GeradorRespostaSATTXTSimpl {
    private static final Logger LOG = Logger.getLogger(GeradorRespostaSATPOSCielo.class);

    @Override
    public boolean reconhece(EMensagemCrua msg) {
        return ReconhecedorPOSCieloSAT.getInstance().reconhece(msg);
    }

    @Override
    public List<EMensagemCrua> gerarResposta(EMensagemCrua env) {
        // Only the first message is rewritten, so this code relies on the parent's list being
        // non-empty.
        List<EMensagemCrua> respostas = super.gerarResposta(env);
        EMensagemCrua resposta = respostas.get(0);

        Map<String, String> mapaRetorno = new HashMap<>();
        mapaRetorno.put("retorno", resposta.getConteudo());
        gerarImpressao(env, mapaRetorno);
        resposta.setConteudo(RetornoPOSCieloXMLBinder.bind(mapaRetorno));

        return respostas;
    }

    private void gerarImpressao(EMensagemCrua env, Map<String, String> mapaRetorno) {
        // When the message carries an exception, the parent has already produced a failure text,
        // and no receipt is attempted.
        if (env.getException() != null) {
            return;
        }

        ImpressaoDFeEmTexto impressaoDFe = null;
        try {
            EEnvelopeRetornoSAT retorno = 
                    EnvelopeRetornoSatXmlBind.unbind(env.getConteudo());
            // A blank print envelope or an unsuccessful SAT return leaves the map holding retorno
            // only.
            if (StringUtils.isBlank(retorno.getImpressao()) || !retorno.isSucesso()) {
                return;
            }
            EEnvelopeImpressao impressao = EnvelopeImpressaoXmlBind.unbind(retorno.getImpressao());

            PerifericoConfigImpressao config = PerifericoConfigImpressao.getInstance();
            // Resetting the parameters on the shared configuration instance discards anything set
            // earlier and leaves only the POS paper size for this rendering.
            config.setParametros(new HashMap<>());
            config.getParametros().put("TAMANHO_PAPEL", TAMANHO_PAPEL.MAQUINA_POS_CIELO);
            GeradorDameDelegator gerador = new GeradorDameDelegator(config);
            impressaoDFe = gerador.gerarImpressaoTexto(impressao.getXmlMensagemEletronica(), 
                    impressao.getVersao(), impressao.getXmlConteudoCustomizado(), 
                    impressao.getNProt(), impressao.getDataProt(), impressao.getQrCode(), null);
        } catch (BindingException | XmlException e) {
            // Parse failures are logged and skip the receipt instead of failing the reply.
            LOG.error("Falha ao gerar impressao", e);
            return;
        }

        ImpressoraVirtualPosCielo impressora = new ImpressoraVirtualPosCielo();
        ImpressaoDFeEmTextoComRetorno impressaoDFeComRetorno = new ImpressaoDFeEmTextoComRetorno(impressaoDFe);
        // imprimir records its result on the wrapper, which is read back to fill impressao.
        impressora.imprimir(impressaoDFeComRetorno);
        mapaRetorno.put("impressao", impressaoDFeComRetorno.getRetornoImpressao());
    }

}
