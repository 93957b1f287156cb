package br.com.zenmeren.me.retorno.oobj;

import br.com.zenmeren.me.entidade.envelope.EEnvelopeEnvioImpressao;
import br.com.zenmeren.me.entidade.envelope.EMensagemCrua;
import br.com.zenmeren.me.recepcao.oobj.ConversorEnvioNfceXmlOobjControleNumeracao;

/**
 * Gera a resposta de envio de impressao do controle de numeracao da OOBJ.
 */
public class GeradorRespostaImpOobjControleNumeracao extends GeradorRespostaImpOobj {

  /**
   * Soh ira reconhecer se foi enviado por um sistema com controle de numeracao.
   */
  @Override
  public boolean reconhece(EMensagemCrua env) {
    // Matches only print envelopes that the printable NFC-e numbering converter recognises.
    return (env instanceof EEnvelopeEnvioImpressao) &&
           ConversorEnvioNfceXmlOobjControleNumeracao.s_reconhece(env);
  }
}
