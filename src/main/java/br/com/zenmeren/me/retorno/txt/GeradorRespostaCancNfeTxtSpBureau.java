/*
 * Builds the plain-text reply to an NF-e cancellation as a RetCancNFe XML document and wraps it in
 * a list of raw messages, named after the access key when one is known. gerarResposta picks one of
 * two builders. A cancellation envelope yields the authority's status, protocol and timestamp. Any
 * other message yields the code and description of the validation exception it carries. Both paths
 * serialize through converterRespostaString and wrap the text with
 * RetornoUtil.gerarListMensagemCrua.
 */
package br.com.zenmeren.me.retorno.txt;

import br.com.zenmeren.dfeholder.enums.TIPO_AMBIENTE;
import br.com.zenmeren.dfeholder.util.ChaveAcesso;
import br.com.zenmeren.me.entidade.ECancelamento;
import br.com.zenmeren.me.entidade.ERetCanc;
import br.com.zenmeren.me.entidade.envelope.EEnvelopeCancelamento;
import br.com.zenmeren.me.entidade.envelope.EMensagemCrua;
import br.com.zenmeren.me.recepcao.exception.ValidacaoException;
import br.com.zenmeren.me.retorno.RetornoUtil;
import br.com.zenmeren.me.util.MTPConfig;
import br.com.zenmeren.mensagem.Mensagem;
import br.com.zenmeren.nfe.RetCancNFeDocument;
import br.com.zenmeren.nfe.TCodUfIBGE;
import br.com.zenmeren.nfe.TRetCancNFe;
import br.com.zenmeren.nfe.util.XmlBeanUtil;
import br.com.zenmeren.util.Data;

import java.util.Calendar;
import java.util.List;

import org.apache.commons.lang3.StringUtils;

public class GeradorRespostaCancNfeTxtSpBureau extends GeradorRespostaCancNfeTxtSp {

    /**
     * Returns the environment of the default MTPConfig instance; the error path below reads the
     * same setting directly from that config.
     */
    protected TIPO_AMBIENTE getAmbiente() {
        return MTPConfig.getInstancePadrao().getAmbiente();
    }

    public List<EMensagemCrua> gerarResposta(EMensagemCrua msg) {
        // The cast matters: Java chooses overloads at compile time, so without it an envelope
        // would go to the EMensagemCrua builder.
        if (msg instanceof EEnvelopeCancelamento) {
            EEnvelopeCancelamento env = (EEnvelopeCancelamento) msg;
            return _gerarResposta(env);
        } else {
            return _gerarResposta(msg);
        }
    }

    /**
     * Error reply. The message must carry a ValidacaoException, whose code and text become cStat
     * and xMotivo. dhRecbto is the current time, and tpAmb comes from the default config.
     */
    protected List<EMensagemCrua> _gerarResposta(EMensagemCrua msg) {
        String nome = msg.getMetaMensagem().getNome();
        ValidacaoException ve = msg.getException();
        
        RetCancNFeDocument retDoc = RetCancNFeDocument.Factory.newInstance();
        TRetCancNFe.InfCanc inf = retDoc.addNewRetCancNFe().addNewInfCanc();
        inf.setCStat(ve.getMensagem().getCodigoString());
        inf.setXMotivo(ve.getMensagem().getDescricao());
        inf.setDhRecbto(Data.formatarDataXmlRetorno(Calendar.getInstance().getTime()));
        inf.setTpAmb(XmlBeanUtil.getAmbienteOobj(MTPConfig.getInstancePadrao().getAmbiente()));
        List<EMensagemCrua> msgs;
        // nome terminado em chave de acesso (44 digitos) + ".txt"
        if (nome.matches("([a-zA-Z0-9 \\-_]*[\\\\\\/])*.*[0-9]{44}\\.[tT][xX][tT]")) {
            int l = nome.length();
            String ch = nome.substring(l - 48, l - 4);
            inf.setChNFe(ch);
            // cUF is taken from the emitter state encoded in the key.
            inf.setCUF(TCodUfIBGE.Enum.forString(new ChaveAcesso(ch).getUfEmitente().getCodIbgeString()));
            msgs = RetornoUtil.gerarListMensagemCrua(
                    getNomeArquivoRetorno(new ChaveAcesso(ch), msg),
                    converterRespostaString(retDoc));

        } else {
            // With no key in the name the reply has no chNFe or cUF, and the file name is derived
            // from the message itself.
            msgs = RetornoUtil.gerarListMensagemCrua(
                    RetornoUtil.getNomeArquivoRetorno(msg, false),
                    converterRespostaString(retDoc));
        }
        return msgs;
    }

    /**
     * Success reply built from the ERetCanc stored on the envelope; tpAmb here comes from the
     * cancellation, not from the config.
     */
    protected List<EMensagemCrua> _gerarResposta(EEnvelopeCancelamento env) {
        ECancelamento ecanc = env.getECanc();
        ERetCanc eret = ecanc.getERetCanc();
        Mensagem ret = eret.getCStat();

        RetCancNFeDocument retDoc = RetCancNFeDocument.Factory.newInstance();
        TRetCancNFe.InfCanc inf = retDoc.addNewRetCancNFe().addNewInfCanc();
        inf.setChNFe(ecanc.getChaveAcesso().getNoMask());
        inf.setCStat(ret.getCodigoString());
        inf.setXMotivo(ret.getDescricao());
        inf.setCUF(TCodUfIBGE.Enum.forString(ecanc.getChaveAcesso().getUfEmitente().getCodIbgeString()));

        // dhRecbto, nProt and verAplic are optional: each is set only when the return carries it,
        // and the date is formatted using the emitter state from the key.
        if (eret.getDhCancelamento() != null) {
			Calendar cal = Calendar.getInstance();
			cal.setTime(eret.getDhCancelamento());

			inf.setDhRecbto(Data.formatarDataXmlRetorno(cal.getTime(), ecanc.getChaveAcesso().getUfEmitente()));
		}

        if (eret.getNProt() != null) {
            inf.setNProt(eret.getNProt().toString());
        }

        inf.setTpAmb(XmlBeanUtil.getAmbienteOobj(ecanc.getTpAmb()));

        if (StringUtils.isNotBlank(eret.getVerAplic())) {
            inf.setVerAplic(eret.getVerAplic());
        }

        List<EMensagemCrua> msgs = RetornoUtil.gerarListMensagemCrua(
                getNomeArquivoRetorno(ecanc.getChaveAcesso(), env),
                converterRespostaString(retDoc));
        return msgs;
    }

}
