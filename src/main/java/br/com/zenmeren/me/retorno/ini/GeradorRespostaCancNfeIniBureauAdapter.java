/*
 * Builds the cancellation response for the CANCNFE.INI flow as a RetCancNFe document. It takes the
 * environment from the default configuration and the rest from the envelope's cancellation and its
 * return data. The result is wrapped in a raw-message list under the inherited return file name.
 */
package br.com.zenmeren.me.retorno.ini;

import br.com.zenmeren.dfeholder.enums.TIPO_AMBIENTE;
import br.com.zenmeren.me.entidade.ECancelamento;
import br.com.zenmeren.me.entidade.ERetCanc;
import br.com.zenmeren.me.entidade.envelope.EEnvelopeCancelamento;
import br.com.zenmeren.me.entidade.envelope.EMensagemCrua;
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

/**
 * Gerador de retorno de cancelamento do CANCNFE.INI.
 */
public class GeradorRespostaCancNfeIniBureauAdapter extends GeradorRespostaCancNfeIni {

  @Override
  protected TIPO_AMBIENTE getAmbiente() {
    // The environment always comes from the default configuration, regardless of the emitter.
    return MTPConfig.getInstancePadrao().getAmbiente();
  }

  /**
   * Gera a mensagem de resposta para o cancelamento.
   */
  @Override
  protected List<EMensagemCrua> _gerarResposta(EEnvelopeCancelamento env) {
    ECancelamento ecanc = env.getECanc();
    ERetCanc eret = ecanc.getERetCanc();
    Mensagem ret = eret.getCStat();
    RetCancNFeDocument retDoc = RetCancNFeDocument.Factory.newInstance();
    TRetCancNFe.InfCanc inf = retDoc.addNewRetCancNFe().addNewInfCanc();

    // gera o conteúdo do retorno
    inf.setChNFe(ecanc.getChaveAcesso().getNoMask());
    // Status code and reason both come from the single Mensagem held in the return's cStat.
    inf.setCStat(ret.getCodigoString());
    inf.setXMotivo(ret.getDescricao());
    inf.setCUF(TCodUfIBGE.Enum.forString(ecanc.getChaveAcesso().getUfEmitente().getCodIbgeString()));
    // dhRecbto is filled only when a cancellation date exists. It is formatted with the emitter's
    // UF, and the Calendar round trip yields the same instant.
    if (eret.getDhCancelamento() != null) {
      Calendar cal = Calendar.getInstance();
      cal.setTime(eret.getDhCancelamento());
      inf.setDhRecbto(Data.formatarDataXmlRetorno(cal.getTime(), ecanc.getChaveAcesso().getUfEmitente()));
    }
    // nProt and verAplic are optional: a null protocol or a blank version leaves the element out.
    if (eret.getNProt() != null) {
      inf.setNProt(eret.getNProt().toString());
    }
    // tpAmb here uses the cancellation's own environment, not getAmbiente.
    inf.setTpAmb(XmlBeanUtil.getAmbienteOobj(ecanc.getTpAmb()));
    if (StringUtils.isNotBlank(eret.getVerAplic())) {
      inf.setVerAplic(eret.getVerAplic());
    }

    // The file name depends on both the key and the envelope, and the XML text comes from the
    // inherited converter.
    List<EMensagemCrua> msgs = RetornoUtil.gerarListMensagemCrua(getNomeArquivoRetorno(ecanc.getChaveAcesso(), env),
      converterRespostaString(retDoc));

    return msgs;
  }

}
