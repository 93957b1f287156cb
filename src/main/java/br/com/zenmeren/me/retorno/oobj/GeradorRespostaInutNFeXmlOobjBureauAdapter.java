package br.com.zenmeren.me.retorno.oobj;

import br.com.zenmeren.dfeholder.enums.TIPO_AMBIENTE;
import br.com.zenmeren.me.util.MTPConfig;
import br.com.zenmeren.util.UCpfCnpj;

/**
 * Gera a resposta de inutilizacao a partir do XML de inutilizacao enviado pelo bureau da OOBJ.
 */
public class GeradorRespostaInutNFeXmlOobjBureauAdapter
    extends GeradorRespostaInutNFeXmlOobj {

  @Override
  protected TIPO_AMBIENTE getAmbienteConfig(UCpfCnpj cnpj) {
    // The environment is looked up per issuer CNPJ, not taken from the default instance.
    return MTPConfig.getAmbiente(cnpj);
  }

}
