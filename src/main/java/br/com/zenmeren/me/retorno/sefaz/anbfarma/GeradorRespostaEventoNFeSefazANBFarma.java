/*
 * Produces ANB Farma replies for NF-e events. The inherited output goes through the EVENTO
 * stylesheet and is renamed to the access key, plus "_Canc" for cancellations, plus ".SMSG". Key
 * and event type come from a typed EEnvelopeEventoDFe when there is one; otherwise they are cut
 * out of the raw XML text. gerarRespostaCrua builds a bare event reply with the key and, on
 * validation failure, status and description.
 */
package br.com.zenmeren.me.retorno.sefaz.anbfarma;

import br.com.zenmeren.dfeholder.enums.OPERACAO;
import br.com.zenmeren.dfeholder.enums.TIPO_EVENTO_DFE;
import br.com.zenmeren.me.entidade.envelope.EEnvelopeEventoDFe;
import br.com.zenmeren.me.entidade.envelope.EMensagemCrua;
import br.com.zenmeren.me.recepcao.exception.ValidacaoException;
import br.com.zenmeren.me.retorno.RetornoUtil;
import br.com.zenmeren.me.retorno.sefaz.GeradorRespostaEventoNFeSefaz;
import br.inf.portalfiscal.nfe2_00.eventos.RetEnvEventoDocument;
import br.inf.portalfiscal.nfe2_00.eventos.TRetEnvEvento;
import br.inf.portalfiscal.nfe2_00.eventos.TRetEvento;

import java.io.File;
import java.util.List;

import org.apache.commons.lang3.StringUtils;

public class GeradorRespostaEventoNFeSefazANBFarma
        extends GeradorRespostaEventoNFeSefaz
{
    private ANBFarmaXSLTransformer transformer =
            new ANBFarmaXSLTransformer(OPERACAO.EVENTO);

    @Override
    public List<EMensagemCrua> gerarResposta(EMensagemCrua env)
    {
        List<EMensagemCrua> eMensagemCruas = super.gerarResposta(env);
        return transformer.transformListEMensagemCrua(eMensagemCruas, getNomeArquivoRetorno(env));
    }

    @Override
    protected String getNomeArquivoRetorno(EMensagemCrua env)
    {
        if (env instanceof EEnvelopeEventoDFe)
        {
            EEnvelopeEventoDFe envelopeEvento = (EEnvelopeEventoDFe) env;
            String nome = envelopeEvento.getMetaMensagem().getNome();
            String chaveAcesso = envelopeEvento.getEvento().getChaveAcessoString();
            // For a typed envelope, the key and event type are read from the parsed event, and the
            // folder comes from its meta-message name.
            return getNomeArquivoRetorno(
                    nome, chaveAcesso,
                    getSufixo(envelopeEvento.getEvento().getTipoEvento()));
        }
        else // XML Crua
        {
            // For raw XML, a plain text search finds the first literal <chNFe>…</chNFe> and
            // <tpEvento>…</tpEvento> pairs without parsing the document.
            String chNFe = StringUtils.substringBetween(env.getConteudo(), "<chNFe>", "</chNFe>");
            String tpEventoStr = StringUtils.substringBetween(env.getConteudo(), "<tpEvento>", "</tpEvento>");
            TIPO_EVENTO_DFE tpEvento = TIPO_EVENTO_DFE.fromDescricao(tpEventoStr);
            return getNomeArquivoRetorno(env.getMetaMensagem().getNome(), chNFe, getSufixo(tpEvento));
        }
    }

    @Override
    protected List<EMensagemCrua> gerarRespostaCrua(EMensagemCrua msg)
    {
        RetEnvEventoDocument retEnvDoc = RetEnvEventoDocument.Factory.newInstance();
        TRetEnvEvento retEnv = retEnvDoc.addNewRetEnvEvento();
        TRetEvento tRetEvento = retEnv.addNewRetEvento();
        TRetEvento.InfEvento infEvento = tRetEvento.addNewInfEvento();

        // The key is taken from the raw content by text search, as in the raw-XML naming branch.
        String chNFe = StringUtils.substringBetween(msg.getConteudo(), "<chNFe>", "</chNFe>");
        infEvento.setChNFe(chNFe);

        ValidacaoException exception = msg.getException();

        // Status and motive are filled only when the validation exception has a non-blank message;
        // otherwise the reply carries just the key.
        if (exception != null && StringUtils.isNotBlank(exception.getMessage()))
        {
            String cStatCodigo  =  exception.getMensagem().getCStat().getCodigoString();
            String descricao  =  exception.getMensagem().getDescricao();

            infEvento.setCStat(cStatCodigo);
            infEvento.setXMotivo(descricao);
        }

        // No stylesheet is applied here; the reply is serialized by converterRespostaString and
        // wrapped under the computed file name.
        return RetornoUtil.gerarListMensagemCrua(getNomeArquivoRetorno(msg),
                converterRespostaString(retEnvDoc));
    }

    private String getNomeArquivoRetorno(String nome, String chaveAcesso, String sufixo)
    {
        String subpasta = "";

        // The folder is kept up to the last platform separator. On Unix, "ev/a.xml" gives
        // "ev/<key>_Canc.SMSG" for a cancellation and "ev/<key>.SMSG" otherwise.
        if (nome.contains(File.separator))
        {
            subpasta = nome.substring(0, nome.lastIndexOf(File.separator) + 1);
        }

        return new StringBuilder(subpasta).append(chaveAcesso).append(sufixo)
                .append(".SMSG").toString();
    }

    private String getSufixo(TIPO_EVENTO_DFE tpEvento)
    {
        // A null event type gets no suffix, the same as any type that is not a cancellation.
        if (tpEvento != null && tpEvento.isCancelamento())
        {
            return "_Canc";
        }
        else
        {
            return "";
        }
    }
}
