package br.com.zenmeren.me.retorno.oobj;

import br.com.zenmeren.me.entidade.envelope.EMensagemCrua;
import br.com.zenmeren.me.retorno.RetornoUtil;

/**
 * Gera o retorno quando uma mensagem crua com a rede da oobj.
 */
public class GeradorRespostaCruaOobjBureau extends GeradorRespostaCruaOobj {

  @Override
  protected String getNomeArqRetorno(EMensagemCrua env) {
    // The response name comes from RetornoUtil's default naming for the message.
    return RetornoUtil.getNomeArquivoRetorno(env);
  }

}
