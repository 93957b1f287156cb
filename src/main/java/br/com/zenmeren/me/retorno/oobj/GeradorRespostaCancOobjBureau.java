package br.com.zenmeren.me.retorno.oobj;

import br.com.zenmeren.dfeholder.util.ChaveAcesso;
import br.com.zenmeren.me.entidade.ECancelamento;
import br.com.zenmeren.me.entidade.ERetCanc;
import br.com.zenmeren.me.entidade.envelope.EEnvelopeCancelamento;
import br.com.zenmeren.me.entidade.envelope.EMensagemCrua;
import br.com.zenmeren.me.recepcao.exception.ValidacaoException;
import br.com.zenmeren.me.retorno.GeradorRespostas;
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

import org.apache.commons.io.FilenameUtils;
import org.apache.commons.lang3.StringUtils;

/**
 * Gera as respostas de cancelamento para o bureau da OOBJ.
 */
public class GeradorRespostaCancOobjBureau implements GeradorRespostas {

  /**
   * (non-Javadoc)
   *
   * @see br.com.zenmeren.me.retorno.GeradorRespostas#gerarResposta(br.com.zenmeren.me.entidade.envelope.
   * EMensagemCrua)
   */
  @Override
  public List<EMensagemCrua> gerarResposta(EMensagemCrua msg) {
    // A cancellation envelope gets the normal response; any other message is treated as a failed
    // parse and gets an error response.
    if (msg instanceof EEnvelopeCancelamento) {
      EEnvelopeCancelamento env = (EEnvelopeCancelamento) msg;
      return _gerarResposta(env);
    }
    return _gerarResposta(msg);
  }

  /**
   * Gera a resposta de erro. Para quando houver alguma exception na criacao do EEnvio
   *
   * @param msg mensagem crua que originou a resposta negativa
   * @return lista com mensagem de erro
   */
  private List<EMensagemCrua> _gerarResposta(EMensagemCrua msg) {
    // Characters 5 to 48 of the name without its folder prefix, after "canc-", are taken as the
    // 44-digit key. A name shorter than 49 characters throws.
    String ch = FilenameUtils.getName(msg.getMetaMensagem().getNome()).substring(5, 49);

    // This path needs the exception on the message; its mensagem gives the status code and reason.
    ValidacaoException ve = msg.getException();

    RetCancNFeDocument retDoc = RetCancNFeDocument.Factory.newInstance();
    TRetCancNFe.InfCanc inf = retDoc.addNewRetCancNFe().addNewInfCanc();

    // gera o conteúdo do retorno
    inf.setChNFe(ch);
    // The state code is read from the key cut from the file name.
    ChaveAcesso chaveAcesso = new ChaveAcesso(ch);
    inf.setCUF(TCodUfIBGE.Enum.forString(chaveAcesso.getUfEmitente().getCodIbgeString()));
    inf.setCStat(ve.getMensagem().getCodigoString());
    inf.setXMotivo(ve.getMensagem().getDescricao());
    // With no cancellation date here, the receipt time is now, formatted for the issuer's state.
    inf.setDhRecbto(Data.formatarDataXmlRetorno(Calendar.getInstance().getTime(), chaveAcesso.getUfEmitente()));
    // The environment comes from the default configuration, since no parsed cancellation exists.
    inf.setTpAmb(XmlBeanUtil.getAmbienteOobj(MTPConfig.getInstancePadrao().getAmbiente()));

    List<EMensagemCrua> msgs = RetornoUtil.gerarListMensagemCrua(getNomeArquivoRetorno(chaveAcesso),
      converterRespostaString(retDoc));

    return msgs;
  }

  /**
   * Gera a mensagem de resposta para o cancelamento.
   *
   * @param env envelope de cancelamento
   * @return lista com a mensagem de retorno
   */
  private List<EMensagemCrua> _gerarResposta(EEnvelopeCancelamento env) {
    ECancelamento ecanc = env.getECanc();
    ERetCanc eret = ecanc.getERetCanc();
    Mensagem ret = eret.getCStat();
    RetCancNFeDocument retDoc = RetCancNFeDocument.Factory.newInstance();
    TRetCancNFe.InfCanc inf = retDoc.addNewRetCancNFe().addNewInfCanc();

    // gera o conteúdo do retorno
    inf.setChNFe(ecanc.getChaveAcesso().getNoMask());
    inf.setCStat(ret.getCodigoString());
    inf.setXMotivo(ret.getDescricao());
    inf.setCUF(TCodUfIBGE.Enum.forString(ecanc.getChaveAcesso().getUfEmitente().getCodIbgeString()));
    // dhRecbto is only set when a cancellation time exists.
    if (eret.getDhCancelamento() != null) {
      Calendar cal = Calendar.getInstance();
      cal.setTime(eret.getDhCancelamento());
      inf.setDhRecbto(Data.formatarDataXmlRetorno(cal.getTime(), ecanc.getChaveAcesso().getUfEmitente()));
    }
    // The protocol is optional and omitted when null.
    if (eret.getNProt() != null) {
      inf.setNProt(eret.getNProt().toString());
    }
    inf.setTpAmb(XmlBeanUtil.getAmbienteOobj(ecanc.getTpAmb()));
    // verAplic is written only when it is not blank.
    if (StringUtils.isNotBlank(eret.getVerAplic())) {
      inf.setVerAplic(eret.getVerAplic());
    }

    List<EMensagemCrua> msgs = RetornoUtil.gerarListMensagemCrua(getNomeArquivoRetorno(ecanc.getChaveAcesso()),
      converterRespostaString(retDoc));

    return msgs;
  }

  /**
   * O nome eh usado para definir a pasta na resposta
   *
   * @return nome
   */
  protected String getNomeArquivoRetorno(ChaveAcesso ch) {
    // Example: key K gives "respCanc-K.xml".
    return String.format("respCanc-%s.xml", ch.getNoMask());
  }

  protected String converterRespostaString(RetCancNFeDocument retDoc) {
    return XmlBeanUtil.xmlText(retDoc);
  }

  /**
   * Retorna o padrao de nomenclatura do nome do arquivo que eh capaz de processar.
   *
   * @return padrao (regex)
   */
  protected String getPadrao() {
    // This allows an optional folder prefix of letters, digits, spaces, '-' and '_', each ending
    // in '/' or '\'. The file name must be "canc-", then no dots or slashes, then ".xml".
    return "([a-zA-Z0-9 \\-_]*[\\\\\\/])*canc-[^\\.\\/\\\\]+\\.xml";
  }

  /***
   * O formato do nome do arquivo eh: "canc-35070600000000000000650040000000139071058450.xml"
   * Soh vai reconhecer quando coincidir com o formato acima.
   * @param env registro
   * @return true se o nome coincidir com o padrao
   */
  @Override
  public boolean reconhece(EMensagemCrua env) {
    // The name is lowercased first, so "CANC-...XML" also matches.
    String nome = env.getMetaMensagem().getNome().toLowerCase();
    return nome.matches(getPadrao());
  }
}
