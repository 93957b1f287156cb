/*
 * Turns an internal cancellation reply into the portal fiscal retCancNFe XML at version 1.07,
 * plugging SEFAZ-specific key, file-name and recognition hooks into the GeradorRespostaCancOobj
 * flow. Recognition is delegated to ConversorCancelamentoNfeSefaz.
 */
package br.com.zenmeren.me.retorno.sefaz;

import br.com.zenmeren.dfeholder.util.ChaveAcesso;
import br.com.zenmeren.me.entidade.envelope.EMensagemCrua;
import br.com.zenmeren.me.recepcao.sefaz.ConversorCancelamentoNfeSefaz;
import br.com.zenmeren.me.retorno.oobj.GeradorRespostaCancOobj;
import br.com.zenmeren.nfe.RetCancNFeDocument;
import br.com.zenmeren.nfe.util.XmlBeanUtil;
import br.com.zenmeren.util.Data;
import br.inf.portalfiscal.nfe.TAmb;
import br.inf.portalfiscal.nfe.TCodUfIBGE;
import br.inf.portalfiscal.nfe.TRetCancNFe;

import java.util.Calendar;

public class GeradorRespostaCancNfeSefaz extends GeradorRespostaCancOobj {

    @Override
    protected String converterRespostaString(RetCancNFeDocument retDoc) {
        // The two RetCancNFeDocument classes belong to different schema packages, so every field
        // is copied by hand.
        br.inf.portalfiscal.nfe.RetCancNFeDocument retDocs = br.inf.portalfiscal.nfe.RetCancNFeDocument.Factory
                .newInstance();

        TRetCancNFe rets = retDocs.addNewRetCancNFe();
        rets.setVersao("1.07");

        TRetCancNFe.InfCanc infs = rets.addNewInfCanc();

        br.com.zenmeren.nfe.TRetCancNFe.InfCanc info = retDoc.getRetCancNFe().getInfCanc();

        // Id is NFe plus the key; with no key the placeholder NFe00000 is used.
        if (info.isSetChNFe()) {
            infs.setChNFe(info.getChNFe());
            infs.setId(new StringBuilder("NFe").append(info.getChNFe()).toString());
        } else {
            infs.setId("NFe00000");
        }
        if (info.isSetCUF()) {
            // Enums of the two schemas are different classes, so they are matched through their
            // string form.
            infs.setCUF(TCodUfIBGE.Enum.forString(info.getCUF().toString()));
        }
        if (info.isSetDhRecbto()) {
            Calendar cal = Calendar.getInstance();
            cal.setTime(Data.parseDataXml(info.getDhRecbto()));
            infs.setDhRecbto(cal);
        }
        if (info.isSetNProt()) {
            infs.setNProt(info.getNProt());
        }
        if (info.isSetTpAmb()) {
            infs.setTpAmb(TAmb.Enum.forString(info.getTpAmb().toString()));
        }
        if (info.isSetVerAplic()) {
            infs.setVerAplic(info.getVerAplic());
        }
        // cStat and xMotivo are copied without an isSet check, unlike the optional fields above.
        infs.setCStat(info.getCStat());
        infs.setXMotivo(info.getXMotivo());

        return XmlBeanUtil.xmlText(retDocs);
    }

    @Override
    protected String getChaveAcesso(EMensagemCrua msg) {
        String nomeArquivo = msg.getMetaMensagem().getNome();

        //para o cancelamento olho da chave no nome do arquivo mesmo
        int offset = nomeArquivo.length() - 53;
        // Reads ChaveAcesso.TAMANHO characters starting 53 characters before the end of the file
        // name, e.g. a 100-character name starts at index 47; a name shorter than 53 gives a
        // negative offset and a StringIndexOutOfBoundsException.
        return nomeArquivo.substring(offset, offset + ChaveAcesso.TAMANHO);
    }

    @Override
    protected String getNomeArquivoRetorno(ChaveAcesso ch, EMensagemCrua env) {
        // The reply file keeps the incoming message's name.
        return env.getMetaMensagem().getNome();
    }

    @Override
    public boolean reconhece(final EMensagemCrua env) {
        return ConversorCancelamentoNfeSefaz.getInstance(null).reconhece(env);
    }
}
