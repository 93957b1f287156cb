/*
 * Extends the HTTP cancellation reply for the Cielo POS channel. The parent's pipe text is kept
 * under the retorno key. For successful returns that carry a print envelope, a receipt rendered by
 * the POS virtual printer is added under impressao. Both entries are then bound into the reply
 * content. A print failure is logged and leaves only the retorno entry.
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
import br.com.zenmeren.me.recepcao.cielo.reconhecedor.ReconhecedorPOSCieloCancelamentoSAT;
import br.com.zenmeren.me.retorno.cielo.RetornoPOSCieloXMLBinder;
import br.com.zenmeren.util.exception.BindingException;

import java.util.HashMap;
import java.util.List;
import java.util.Map;

import org.apache.commons.lang3.StringUtils;
import org.apache.log4j.Logger;
import org.apache.xmlbeans.XmlException;

public class GeradorRespostaCancelamentoSATPOSCielo extends GeradorRespostaCancelamentoSATHttp {
    private static final Logger LOG = Logger.getLogger(GeradorRespostaCancelamentoSATPOSCielo.class);

    @Override
    public boolean reconhece(EMensagemCrua msg) {
        return ReconhecedorPOSCieloCancelamentoSAT.getInstance().reconhece(msg);
    }

    @Override
    public List<EMensagemCrua> gerarResposta(EMensagemCrua env) {
        // The parent returns exactly one message on both its paths, so index 0 is the reply whose
        // content is replaced below.
        List<EMensagemCrua> respostas = super.gerarResposta(env);
        EMensagemCrua resposta = respostas.get(0);

        Map<String, String> mapaRetorno = new HashMap<>();
        mapaRetorno.put("retorno", resposta.getConteudo());
        gerarImpressao(env, mapaRetorno);
        resposta.setConteudo(RetornoPOSCieloXMLBinder.bind(mapaRetorno));

        return respostas;
    }

    private void gerarImpressao(EMensagemCrua env, Map<String, String> mapaRetorno) {
        // A message already carrying an exception gets no receipt, and the reply holds only
        // retorno.
        if (env.getException() != null) {
            return;
        }

        ImpressaoDFeEmTexto impressaoDFe = null;
        try {
            // The content is unbound again here, separately from the parent's parse, so a failure
            // here only drops the receipt.
            EEnvelopeRetornoSAT retorno = 
                    EnvelopeRetornoSatXmlBind.unbind(env.getConteudo());
            // The receipt is skipped when the print field is blank or the SAT return was not
            // successful.
            if (StringUtils.isBlank(retorno.getImpressao()) || !retorno.isSucesso()) {
                return;
            }
            EEnvelopeImpressao impressao = EnvelopeImpressaoXmlBind.unbind(retorno.getImpressao());

            PerifericoConfigImpressao config = PerifericoConfigImpressao.getInstance();
            // The parameters of the shared PerifericoConfigImpressao instance are replaced with a
            // map holding only the POS paper size, so any earlier parameters on that instance are
            // lost.
            config.setParametros(new HashMap<>());
            config.getParametros().put("TAMANHO_PAPEL", TAMANHO_PAPEL.MAQUINA_POS_CIELO);
            GeradorDameDelegator gerador = new GeradorDameDelegator(config);
            impressaoDFe = gerador.gerarImpressaoTexto(impressao.getXmlMensagemEletronica(), 
                    impressao.getVersao(), impressao.getXmlConteudoCustomizado(), 
                    impressao.getNProt(), impressao.getDataProt(), impressao.getQrCode(), null);
        } catch (BindingException | XmlException e) {
            LOG.error("Falha ao gerar impressao", e);
            return;
        }

        ImpressoraVirtualPosCielo impressora = new ImpressoraVirtualPosCielo();
        ImpressaoDFeEmTextoComRetorno impressaoDFeComRetorno = new ImpressaoDFeEmTextoComRetorno(impressaoDFe);
        // The printer fills the wrapper's print result, which is what gets stored under impressao.
        impressora.imprimir(impressaoDFeComRetorno);
        mapaRetorno.put("impressao", impressaoDFeComRetorno.getRetornoImpressao());
    }

}
