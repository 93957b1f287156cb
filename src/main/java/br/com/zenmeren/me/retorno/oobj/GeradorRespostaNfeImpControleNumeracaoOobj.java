/*
 * Generates batch responses for NF-e sent through the OOBJ numbering control. Recognition is
 * overridden and response generation is inherited.
 */
package br.com.zenmeren.me.retorno.oobj;

import br.com.zenmeren.me.entidade.envelope.EEnvelopeLote;
import br.com.zenmeren.me.entidade.envelope.EMensagemCrua;
import br.com.zenmeren.me.recepcao.oobj.ConversorEnvioNfeXmlOobjControleNumeracao;
import br.com.zenmeren.me.recepcao.oobj.ConversorEnvioNfeXmlOobjControleNumeracaoNaoImprimivel;

/**
 * Classe que gera as respostas do Envio de NFE da OOBJ.
 */
public class GeradorRespostaNfeImpControleNumeracaoOobj extends GeradorRespostaLoteOobj {

  @Override
  public boolean reconhece(EMensagemCrua env) {
    // Requires a batch envelope that either NF-e numbering converter, printable or non-printable,
    // recognizes.
    return (env instanceof EEnvelopeLote) &&
     (ConversorEnvioNfeXmlOobjControleNumeracao.getInstance(null).reconhece(env) ||
      ConversorEnvioNfeXmlOobjControleNumeracaoNaoImprimivel.getInstance(null).reconhece(env));
  }
}
