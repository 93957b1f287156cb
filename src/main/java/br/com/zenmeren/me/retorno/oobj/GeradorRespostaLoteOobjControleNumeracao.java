package br.com.zenmeren.me.retorno.oobj;

import br.com.zenmeren.me.entidade.envelope.EEnvelopeLote;
import br.com.zenmeren.me.entidade.envelope.EMensagemCrua;
import br.com.zenmeren.me.recepcao.oobj.ConversorEnvioNfceXmlOobjControleNumeracao;
import br.com.zenmeren.me.recepcao.oobj.ConversorEnvioNfceXmlOobjControleNumeracaoNaoImprimivel;

/**
 * Classe que gera a resposta do lote de emissao com o controle de numeracao da OOBJ.
 */
public class GeradorRespostaLoteOobjControleNumeracao extends GeradorRespostaLoteOobj {

  @Override
  public boolean reconhece(EMensagemCrua env) {
    // Matches only batch envelopes accepted by either NFC-e numbering converter, printable or not.
    return (env instanceof EEnvelopeLote) &&
     (ConversorEnvioNfceXmlOobjControleNumeracao.getInstance(null).reconhece(env) ||
      ConversorEnvioNfceXmlOobjControleNumeracaoNaoImprimivel.getInstance(null).reconhece(env));
  }
}
