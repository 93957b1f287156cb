/*
 * Builds a SEFAZ-style cancellation return document (retCancNFe with one infCanc) from one of two
 * inputs: a raw message that failed validation, or a processed cancellation envelope. Both paths
 * fill infCanc, serialize it with converterRespostaString and wrap the text with
 * RetornoUtil.gerarListMensagemCrua, using the name from getNomeArquivoRetorno. The raw-message
 * path takes the environment from the default MTPConfig instance. The envelope path takes it from
 * the cancellation itself.
 */
package br.com.zenmeren.me.retorno.sefaz;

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

public class GeradorRespostaCancNfeSefazBureau extends GeradorRespostaCancNfeSefaz {

    @Override
    protected TIPO_AMBIENTE getAmbiente() {
        // The environment comes from the default configuration instance, not from a per-CNPJ
        // instance.
        return MTPConfig.getInstancePadrao().getAmbiente();
    }

    /**
     * Cria a resposta de cancelamento a partir da excecao de validacao da mensagem crua.
     */
    @Override
    protected List<EMensagemCrua> _gerarResposta(EMensagemCrua msg) {

        // chave de acesso (44 digitos) extraida do nome do arquivo
        String ch = getChaveAcesso(msg);
        // This path relies on the message carrying a validation exception, because its Mensagem
        // supplies both cStat and xMotivo below.
        ValidacaoException ve = msg.getException();

        RetCancNFeDocument retDoc = RetCancNFeDocument.Factory.newInstance();
        // addNewRetCancNFe creates the root element and addNewInfCanc its single child, and every
        // field below is written on that child.
        TRetCancNFe.InfCanc inf = retDoc.addNewRetCancNFe().addNewInfCanc();
        inf.setChNFe(ch);
        // The parsed key gives the issuer UF, which is used both for cUF and as the UF argument
        // when formatting dhRecbto.
        ChaveAcesso chaveAcesso = new ChaveAcesso(ch);

        // cUF is the issuer state's IBGE code in string form, turned into the XMLBeans enum value.
        inf.setCUF(TCodUfIBGE.Enum.forString(chaveAcesso.getUfEmitente().getCodIbgeString()));
        inf.setCStat(ve.getMensagem().getCodigoString());
        inf.setXMotivo(ve.getMensagem().getDescricao());

        // dhRecbto is stamped with the current time, and this path sets neither nProt nor
        // verAplic.
        inf.setDhRecbto(Data.formatarDataXmlRetorno(Calendar.getInstance().getTime(), chaveAcesso.getUfEmitente()));

        // tpAmb here follows the default configuration, whereas the envelope path uses the
        // cancellation's own tpAmb.
        inf.setTpAmb(XmlBeanUtil.getAmbienteOobj(MTPConfig.getInstancePadrao().getAmbiente()));

        List<EMensagemCrua> msgs = RetornoUtil.gerarListMensagemCrua(
                getNomeArquivoRetorno(chaveAcesso, msg), converterRespostaString(retDoc));
        return msgs;
    }

    @Override
    protected List<EMensagemCrua> _gerarResposta(EEnvelopeCancelamento env) {

        // Status code and description come from the cancellation's return entity, reached through
        // env, then ECanc, then ERetCanc.
        ECancelamento ecanc = env.getECanc();
        ERetCanc eret = ecanc.getERetCanc();
        Mensagem ret = eret.getCStat();

        RetCancNFeDocument retDoc = RetCancNFeDocument.Factory.newInstance();
        TRetCancNFe.InfCanc inf = retDoc.addNewRetCancNFe().addNewInfCanc();
        // The access key is written without its mask, as bare digits.
        inf.setChNFe(ecanc.getChaveAcesso().getNoMask());
        inf.setCStat(ret.getCodigoString());
        inf.setXMotivo(ret.getDescricao());

        inf.setCUF(TCodUfIBGE.Enum.forString(ecanc.getChaveAcesso().getUfEmitente().getCodIbgeString()));

        // When there is no cancellation date, dhRecbto is left out of the document instead of
        // being filled with the current time.
        if (eret.getDhCancelamento() != null) {
            Calendar cal = Calendar.getInstance();
            cal.setTime(eret.getDhCancelamento());
            inf.setDhRecbto(Data.formatarDataXmlRetorno(cal.getTime(), ecanc.getChaveAcesso().getUfEmitente()));
        }

        // nProt is written from the protocol's toString and only when a protocol exists.
        if (eret.getNProt() != null) {
            inf.setNProt(eret.getNProt().toString());
        }

        inf.setTpAmb(XmlBeanUtil.getAmbienteOobj(ecanc.getTpAmb()));

        // A null, empty or whitespace-only verAplic leaves the element unset.
        if (StringUtils.isNotBlank(eret.getVerAplic())) {
            inf.setVerAplic(eret.getVerAplic());
        }

        List<EMensagemCrua> msgs = RetornoUtil.gerarListMensagemCrua(
                getNomeArquivoRetorno(ecanc.getChaveAcesso(), env), converterRespostaString(retDoc));
        return msgs;
    }

}
