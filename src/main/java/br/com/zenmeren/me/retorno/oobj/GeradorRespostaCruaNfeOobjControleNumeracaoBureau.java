package br.com.zenmeren.me.retorno.oobj;

import br.com.zenmeren.me.entidade.envelope.EMensagemCrua;
import br.com.zenmeren.me.recepcao.oobj.ConversorEnvioNfeXmlOobjControleNumeracao;
import br.com.zenmeren.me.recepcao.oobj.ConversorEnvioNfeXmlOobjControleNumeracaoNaoImprimivel;
import br.com.zenmeren.me.retorno.RetornoUtil;

/**
 * Gera o retorno quando uma mensagem cruacom a rede da oobj e o requerido eh uma emissao de NF-e.
 */
public class GeradorRespostaCruaNfeOobjControleNumeracaoBureau extends GeradorRespostaCruaOobj {

  @Override
  protected String getNomeArqRetorno(EMensagemCrua env) {
    return RetornoUtil.getNomeArquivoRetorno(env);
  }

  @Override
  public boolean reconhece(EMensagemCrua env) {
    // The exact-class check leaves out subclasses such as batch or print envelopes, so only raw
    // messages match.
    return env.getClass().equals(EMensagemCrua.class) &&
      (ConversorEnvioNfeXmlOobjControleNumeracao.getInstance(null).reconhece(env) ||
       ConversorEnvioNfeXmlOobjControleNumeracaoNaoImprimivel.getInstance(null).reconhece(env));
  }

}
