package br.com.zenmeren.me.retorno.sefaz;

import br.com.zenmeren.me.entidade.envelope.EMensagemCrua;
import br.com.zenmeren.me.recepcao.exception.ValidacaoException;
import br.com.zenmeren.me.retorno.GeradorRespostas;
import br.com.zenmeren.me.retorno.RetornoUtil;
import br.com.zenmeren.nfe.MEConfig;
import br.com.zenmeren.nfe.util.XmlBeanUtil;
import br.inf.portalfiscal.nfe.RetConsReciNFeDocument;
import br.inf.portalfiscal.nfe.TAmb;
import br.inf.portalfiscal.nfe.TRetConsReciNFe;

import java.util.List;

import org.apache.commons.lang3.StringUtils;

/**
 * Answers raw NF-e/NFC-e batch files named "nfe-<n>.xml" or "lotenfe-<n>.xml" with a batch-receipt
 * reply.
 */
public class GeradorRespostaCruaLoteNfeSefaz implements GeradorRespostas {

    /**
     * 
     * @param msg
     * @return true if for NfeCrua with "nfe-xxxxx.xml" or "lotenfe-xxxxx.xml"
     */
    public static boolean isLote(final EMensagemCrua msg) {
        // Matches on the lowercased name, so "NFe-1.XML" also counts; digits are limited to 1..15.
        return msg.getMetaMensagem().getNome().toLowerCase()
                .matches("([a-zA-Z0-9 \\-_]*[\\\\\\/])*(lote)?nfe-[0-9]{1,15}\\.xml");
    }

    /**
     * 
     * @param msg
     * @return Long with ID from "nfe-xxxxx.xml" or "lotenfe-xxxxx.xml" format
     */
    public static Long getIdLote_(final EMensagemCrua msg) {
        String nome = msg.getMetaMensagem().getNome();
        // Cuts from just after the last "nfe-" when isLote is true, else from 4, up to the first
        // '.'. Example: "lotenfe-123.xml" gives "123". isLote also accepts plain "nfe-" names and
        // names with folders, so the first '.' depends on that; non-numeric text makes
        // parseLong throw.
        String strid = nome.substring(isLote(msg) ? nome.toLowerCase().lastIndexOf("nfe-") + 4 : 4, nome.indexOf('.'));
        return Long.parseLong(strid);

    }

    @Override
    public List<EMensagemCrua> gerarResposta(final EMensagemCrua env) {
        RetConsReciNFeDocument retDoc = gerarRetornoSefaz(env);
        return RetornoUtil.gerarListMensagemCrua(getNomeArquivoRetorno(env), XmlBeanUtil.xmlText(retDoc));
    }

    /**
     * 
     * @param env
     * @return nome do arquivo de resposta
     */
    protected String getNomeArquivoRetorno(final EMensagemCrua env) {
        return RetornoUtil.getNomeArquivoRetorno(env);
    }

    /**
     * 
     * @param env
     * @return RetConsReciNFeDocument de resposta da consulta à Sefaz
     */
    public RetConsReciNFeDocument gerarRetornoSefaz(final EMensagemCrua env) {
        ValidacaoException ex = env.getException();
        
        RetConsReciNFeDocument retDoc = RetConsReciNFeDocument.Factory.newInstance();
        TRetConsReciNFe ret = retDoc.addNewRetConsReciNFe();

        // Environment comes from the global config, not from the message.
        ret.setTpAmb(TAmb.Enum.forString(MEConfig.getInstance().getAmbiente().getValueString()));
        ret.setVerAplic("O");
        // cStat/xMotivo are set only when the exception has a non-blank message; otherwise the
        // reply has neither.
        if(ex != null && StringUtils.isNotBlank(ex.getMessage())) {
            ret.setCStat(ex.getMensagem().getCodigoString());
            ret.setXMotivo(ex.getMensagem().getDescricao());
        }
        return retDoc;
    }

    @Override
    public boolean reconhece(final EMensagemCrua env) {
        String nome = env.getMetaMensagem().getNome().toLowerCase();
        
        // Only the exact EMensagemCrua class matches, so subclasses such as typed envelopes go to
        // other generators.
        if (env.getClass().equals(EMensagemCrua.class) && (
                //ME nfe regex
                //envio
                //nfe-1234567890.xml
                nome.matches("([a-z]{0,2}[\\\\\\/])*(lote)?nfe-[0-9]{1,15}\\.xml") ||
                
                nome.matches("([a-z]{0,2}[\\\\\\/])*(lote)?nfce-[0-9]{1,15}\\.xml") ||
                //out/220/nfe/nfe-1234567890.xml
                //out/22/00/nfe/lotenfe-1234567890.xml
                //out/extrato/222/nfe/nfe-1234567890.xml
                nome.matches("([a-zA-Z0-9 \\-_]*[\\\\\\/])*([a-z]{0,2}[\\\\\\/])*(lote)?nfe-[0-9]{1,15}\\.xml") ||
                nome.matches("([a-zA-Z0-9 \\-_]*[\\\\\\/])*([a-z]{0,2}[\\\\\\/])*(lote)?nfce-[0-9]{1,15}\\.xml")
                )
        ) {
            return true;
        }
        return false;
    }

    protected String getChaveAcesso(EMensagemCrua env) {
        String chave = env.getMetaMensagem().getNome()
                .replaceFirst("(.*[\\\\\\/])*([^\\\\\\/]*)([0-9]{44})(.*\\.xml|XML)", "$1$3");
        String cont = env.getConteudo();
        if (cont != null) {
            // A key in the content wins over the file name: the 44 characters after Id="NFe are
            // taken, which throws if the content ends early.
            int i = cont.indexOf("Id=\"NFe");
            if (i >= 0) {
                chave = cont.substring(i + 7, i + 51);
            }
        }
        return chave;
    }

}
