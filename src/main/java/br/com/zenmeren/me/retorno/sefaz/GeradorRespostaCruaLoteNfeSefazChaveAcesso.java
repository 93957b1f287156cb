/*
 * Builds a lot-receipt reply that rejects one note, naming both the reply file and the protocol by
 * the access key that the inherited getChaveAcesso finds in the message content or file name. The
 * parent's gerarResposta calls both overrides, so the key is extracted twice per reply.
 */
package br.com.zenmeren.me.retorno.sefaz;

import br.com.zenmeren.dfeholder.enums.MODELO_ME;
import br.com.zenmeren.dfeholder.util.ChaveAcesso;
import br.com.zenmeren.me.entidade.envelope.EMensagemCrua;
import br.com.zenmeren.me.recepcao.exception.ValidacaoException;
import br.com.zenmeren.mensagem.Mensagem;
import br.com.zenmeren.mensagem.MensagemBuilder;
import br.inf.portalfiscal.nfe.RetConsReciNFeDocument;
import br.inf.portalfiscal.nfe.TCodUfIBGE;
import br.inf.portalfiscal.nfe.TProtNFe;
import br.inf.portalfiscal.nfe.TRetConsReciNFe;

import java.util.Calendar;

import org.apache.commons.lang3.StringUtils;

public class GeradorRespostaCruaLoteNfeSefazChaveAcesso extends GeradorRespostaCruaLoteNfeSefaz {

    @Override
    protected String getNomeArquivoRetorno(EMensagemCrua env) {
        // The reply file is named after the key alone, with .xml appended.
        return new StringBuilder(String.valueOf(getChaveAcesso(env))).append(".xml").toString();
    }

    @Override
    public RetConsReciNFeDocument gerarRetornoSefaz(final EMensagemCrua env) {
        ValidacaoException ex = env.getException();

        RetConsReciNFeDocument retDoc = RetConsReciNFeDocument.Factory.newInstance();
        TRetConsReciNFe ret = retDoc.addNewRetConsReciNFe();
        ChaveAcesso chave = new ChaveAcesso(getChaveAcesso(env));
        // cUF comes from the emitter state encoded in the key, not from configuration; tpAmb and
        // verAplic are not set here.
        ret.setCUF(TCodUfIBGE.Enum.forString(chave.getUfEmitente().getCodIbgeString()));

        MODELO_ME modelo = chave.getModelo();

        Mensagem cStat = MensagemBuilder.mensagemLoteProcessado(null, modelo);
        ret.setCStat(cStat.getCodigoString());
        ret.setXMotivo(cStat.getDescricao());

        TProtNFe.InfProt inf = ret.addNewProtNFe().addNewInfProt();
        inf.setChNFe(chave.getNoMask());
        inf.setDhRecbto(Calendar.getInstance());
        Mensagem cstat2 = MensagemBuilder.mensagemRejeicaoErroNaoCatalogado(null, modelo);

        inf.setCStat(cstat2.getCodigoString());
        String xMotivo = "Rejeicao";
        // With an exception message the reason reads "Rejeicao: " plus that message; otherwise the
        // catalogued description for the code set above is used.
        if (ex != null && StringUtils.isNotBlank(ex.getMessage())) {
           xMotivo = xMotivo + ": " + ex.getMessage();
        } else {
           xMotivo = cstat2.getDescricao();
        }
        inf.setXMotivo(xMotivo);

        return retDoc;
    }
}
