package br.com.zenmeren.me.retorno.oobj;

import br.com.zenmeren.me.entidade.envelope.EEnvelopeLote;
import br.com.zenmeren.me.retorno.RetornoUtil;

/**
 * Gera a resposta das requisçoes de emissao de NFC-e da rede de servidores da oobj. O metodo de
 * reconhecer ja vem implementado da classe pai.
 */
public class GeradorRespostaLoteOobjBureau extends GeradorRespostaLoteOobj {

  @Override
  protected String getNomeArqRetorno(EEnvelopeLote env) {
    // The batch response name comes from RetornoUtil's naming for the envelope.
    return RetornoUtil.getNomeArquivoRetorno(env);
  }

}
