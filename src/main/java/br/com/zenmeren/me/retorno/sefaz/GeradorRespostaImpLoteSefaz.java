/*
 * Answers print-submission envelopes for SEFAZ NF-e: normal SEFAZ emission gets no reply, and any
 * other emission type gets a lot receipt whose lot and protocol both carry the contingency status
 * message for the note's access key. The reply is written to a file named by RetornoUtil under a
 * configuration flag.
 */
package br.com.zenmeren.me.retorno.sefaz;

import br.com.zenmeren.dfeholder.enums.TIPO_EMISSAO;
import br.com.zenmeren.dfeholder.util.ChaveAcesso;
import br.com.zenmeren.me.entidade.EEnvioImpressao;
import br.com.zenmeren.me.entidade.envelope.EEnvelopeEnvioImpressao;
import br.com.zenmeren.me.entidade.envelope.EMensagemCrua;
import br.com.zenmeren.me.recepcao.sefaz.ConversorEnvioNfeXmlSefaz;
import br.com.zenmeren.me.recepcao.sefaz.ConversorLoteNfeSefazAntigo;
import br.com.zenmeren.me.retorno.GeradorRespostas;
import br.com.zenmeren.me.retorno.RetornoUtil;
import br.com.zenmeren.mensagem.Mensagem;
import br.com.zenmeren.mensagem.MensagemBuilder;
import br.com.zenmeren.model.xml.wrapper.support.XmlBeanUtil;
import br.com.zenmeren.nfe.MEConfig;
import br.inf.portalfiscal.nfe.RetConsReciNFeDocument;
import br.inf.portalfiscal.nfe.TProtNFe;
import br.inf.portalfiscal.nfe.TRetConsReciNFe;

import java.util.ArrayList;
import java.util.Calendar;
import java.util.List;

import org.apache.log4j.Logger;

public class GeradorRespostaImpLoteSefaz implements GeradorRespostas {

    private static final Logger LOG = Logger.getLogger(GeradorRespostaNFCEImpSefaz.class);

    @Override
    public boolean reconhece(EMensagemCrua env) {
        // Both the envelope type and one of the two converters must match; gerarResposta relies on
        // the type check for its cast.
        if (env instanceof EEnvelopeEnvioImpressao && (ConversorEnvioNfeXmlSefaz.getInstance(null).reconhece(env)
                || ConversorLoteNfeSefazAntigo.s_reconhece(env))) {
            return true;
        }
        return false;
    }

    @Override
    public List<EMensagemCrua> gerarResposta(final EMensagemCrua env) {
        // Casts without checking, so it must only be called after reconhece returned true, or a
        // ClassCastException follows.
        EEnvioImpressao imp = ((EEnvelopeEnvioImpressao) env).getEnvioImpressao();
        ChaveAcesso ch = imp.getChaveAcesso();

        if (imp.getTipoEmissao() == TIPO_EMISSAO.SEFAZ_NORMAL) {
            LOG.debug("Mensagem de impressao Sefaz nao eh de contingencia e nao gerara resposta: " + ch);
            // An empty list means no reply file is produced.
            return new ArrayList<>();
        }

        RetConsReciNFeDocument retDoc = RetConsReciNFeDocument.Factory.newInstance();
        TRetConsReciNFe ret = retDoc.addNewRetConsReciNFe();
        // The same code and description go on the lot and on the note's protocol, with dhRecbto
        // set to the current time.
        Mensagem cstat = MensagemBuilder.mensagemEmissaoEmContingenciaOobj();
        ret.setCStat(cstat.getCodigoString());
        ret.setXMotivo(cstat.getDescricao());

        TProtNFe.InfProt inf = ret.addNewProtNFe().addNewInfProt();
        inf.setChNFe(ch.getNoMask());
        inf.setDhRecbto(Calendar.getInstance());
        inf.setCStat(cstat.getCodigoString());
        inf.setXMotivo(cstat.getDescricao());

        return RetornoUtil.gerarListMensagemCrua(getNomeArqRetorno(env), gerarConteudo(retDoc));
    }

    protected String gerarConteudo(RetConsReciNFeDocument retDoc) {
        return XmlBeanUtil.xmlText(retDoc);
    }

    protected String getNomeArqRetorno(final EMensagemCrua env) {
        // Passes the RETORNO_REMOVER_ZEROS_ESQUERDA_ID flag from MEConfig as the second argument
        // of RetornoUtil.getNomeArquivoRetorno.
        return RetornoUtil.getNomeArquivoRetorno(env, MEConfig.getInstance().getBoolean(MEConfig.ME_KEYS.RETORNO_REMOVER_ZEROS_ESQUERDA_ID));
    }
}
