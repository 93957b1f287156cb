package br.com.zenmeren.me.retorno.oobj;

import br.com.zenmeren.me.entidade.envelope.EMensagemCrua;
import br.com.zenmeren.me.recepcao.oobj.ConversorEnvioNfceXmlOobjControleNumeracao;
import br.com.zenmeren.me.recepcao.oobj.ConversorEnvioNfceXmlOobjControleNumeracaoNaoImprimivel;
import br.com.zenmeren.me.retorno.RetornoUtil;

/**
 * Gera o retorno quando uma mensagem cruacom a rede da oobj e o requerido eh uma emissao de NFC-e.
 */
public class GeradorRespostaCruaOobjControleNumeracaoBureau extends GeradorRespostaCruaOobj {

  @Override
  protected String getNomeArqRetorno(EMensagemCrua env) {
    return RetornoUtil.getNomeArquivoRetorno(env);
  }

  @Override
  public boolean reconhece(EMensagemCrua env) {
    // The exact-class check means only raw messages match, never subclasses. Either NFC-e
    // numbering converter, printable or not, is enough.
    return env.getClass().equals(EMensagemCrua.class) &&
      (ConversorEnvioNfceXmlOobjControleNumeracao.getInstance(null).reconhece(env) ||
       ConversorEnvioNfceXmlOobjControleNumeracaoNaoImprimivel.getInstance(null).reconhece(env));
  }

}
