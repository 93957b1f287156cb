/*
 * Produces ANB Farma lot replies. The inherited generator builds the SEFAZ reply, and the first
 * message's content is then transformed with the ENVIO stylesheet and renamed to the access-key
 * file name. gerarRetornoSefaz supplies a minimal reply that carries the access key and, when
 * validation failed, its status and description.
 */
package br.com.zenmeren.me.retorno.sefaz.anbfarma;

import br.com.zenmeren.dfeholder.enums.OPERACAO;
import br.com.zenmeren.me.entidade.envelope.EMensagemCrua;
import br.com.zenmeren.me.recepcao.exception.ValidacaoException;
import br.com.zenmeren.me.retorno.sefaz.GeradorRespostaCruaLoteNfeSefaz;
import br.com.zenmeren.model.xml.wrapper.support.DataRecebimentoSetterUtil;
import br.inf.portalfiscal.nfe.RetConsReciNFeDocument;
import br.inf.portalfiscal.nfe.TProtNFe;
import br.inf.portalfiscal.nfe.TRetConsReciNFe;

import java.io.File;
import java.util.Calendar;
import java.util.List;

import org.apache.commons.lang3.StringUtils;

public class GeradorRespostaCruaLoteNfeSefazANBFarma
    extends GeradorRespostaCruaLoteNfeSefaz
{
    /**
     * Built along with the generator, so a missing stylesheet resource makes construction of the
     * generator fail.
     */
    private final ANBFarmaXSLTransformer transformer = new ANBFarmaXSLTransformer(OPERACAO.ENVIO);

    @Override
    public List<EMensagemCrua> gerarResposta(EMensagemCrua env)
    {
        List<EMensagemCrua> eMensagemCruas = super.gerarResposta(env);
        return transformer.transformListEMensagemCrua(eMensagemCruas, getNomeArquivoRetorno(env));
    }

    @Override
    protected String getNomeArquivoRetorno(EMensagemCrua env)
    {
        String nome = env.getMetaMensagem().getNome();
        String chaveAcesso = getChaveAcesso(env);
        String subpasta = "";

        // Uses the platform separator, so on Unix "entrada/lote1.xml" keeps "entrada/" and yields
        // "entrada/<key>_Proc.SMSG". A name without the separator gets no folder.
        if (nome.contains(File.separator))
        {
            subpasta = nome.substring(0, nome.lastIndexOf(File.separator) + 1);
        }

        return new StringBuilder(subpasta).append(chaveAcesso)
                .append("_Proc.SMSG").toString();
    }

    @Override
    public RetConsReciNFeDocument gerarRetornoSefaz(EMensagemCrua env)
    {
        RetConsReciNFeDocument retConsReciNFeDocument = RetConsReciNFeDocument.Factory.newInstance();
        TRetConsReciNFe tRetConsReciNFe = retConsReciNFeDocument.addNewRetConsReciNFe();
        TProtNFe tProtNFe = tRetConsReciNFe.addNewProtNFe();
        TProtNFe.InfProt infProt = tProtNFe.addNewInfProt();
        // Only the access key is always set; the status fields depend on the validation error
        // below.
        infProt.setChNFe(getChaveAcesso(env));

        ValidacaoException ex = env.getException();

        // The check uses the exception's message, while the values come from the status code and
        // description of getMensagem(). The receipt time is stamped only in this case.
        if (ex != null && StringUtils.isNotBlank(ex.getMessage()))
        {
            String cStatCodigo  =  ex.getMensagem().getCStat().getCodigoString();
            String descricao  =  ex.getMensagem().getDescricao();

            DataRecebimentoSetterUtil.setDhRecebimento(
                    infProt, infProt.getClass(), Calendar.getInstance().getTime());
            infProt.setCStat(cStatCodigo);
            infProt.setXMotivo(descricao);
        }

        return retConsReciNFeDocument;
    }
}
