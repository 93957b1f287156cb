package br.com.zenmeren.me.retorno.oobj;

import br.com.zenmeren.me.entidade.envelope.EMensagemCrua;
import br.com.zenmeren.me.retorno.RetornoUtil;

/**
 * Gerador de resposta para as mensagem da rede de FTPs da Oobj.
 *
 * O metodo reconhece ja eh validado na classe superior.
 */
public class GeradorRespostaImpOobjBureau extends GeradorRespostaImpOobj {

  @Override
  protected String getNomeArqRetorno(EMensagemCrua env) {
    // Passes false to RetornoUtil, unlike the other bureau generators.
    return RetornoUtil.getNomeArquivoRetorno(env, false);
  }

}
