/*
 * Answers offline NFC-e print requests that came from Micros integrations. The response is written
 * as text via the TXT converter instead of the parent's default content. It reuses the OOBJ print
 * response generator for everything else.
 */
package br.com.zenmeren.me.retorno.micros;

import br.com.zenmeren.conversor.txt.ConversorTxtXml;
import br.com.zenmeren.dfeholder.enums.TIPO_EMISSAO;
import br.com.zenmeren.me.entidade.envelope.EEnvelopeEnvioImpressao;
import br.com.zenmeren.me.entidade.envelope.EMensagemCrua;
import br.com.zenmeren.me.recepcao.micros.ConversorEnvioNFCeMicros;
import br.com.zenmeren.me.recepcao.micros.ConversorEnvioNFCeMicrosJson;
import br.com.zenmeren.me.recepcao.micros.ConversorEnvioNFeMicros;
import br.com.zenmeren.me.recepcao.micros.ConversorEnvioNFeMicrosJson;
import br.com.zenmeren.me.retorno.oobj.GeradorRespostaImpOobj;
import br.com.zenmeren.nfe.RetConsReciNFeDocument;

/**
 * Gerador de resposta de envio de impressao Off-Line da Micros.
 */
public class GeradorRespostaImpOfflineMicros extends GeradorRespostaImpOobj {

  @Override
  protected String gerarConteudo(RetConsReciNFeDocument retDoc) {
    // The receipt-query result is turned into the TXT return layout expected by the Micros side.
    return ConversorTxtXml.gerarTxtRetorno(retDoc);
  }

  /**
   * Reconhece se o envelope veio do Off-Line Micros.
   */
  @Override
  public boolean reconhece(EMensagemCrua env) {
    // Only print-send envelopes qualify; any other message type is rejected before casting.
    if (!(env instanceof EEnvelopeEnvioImpressao)) {
      return false;
    }

    EEnvelopeEnvioImpressao envelopeImpressao = (EEnvelopeEnvioImpressao) env;
    TIPO_EMISSAO tipoEmissao = envelopeImpressao.getEnvioImpressao().getTipoEmissao();
    // Even a print envelope is rejected unless its emission type is OFF_NFCE.
    if (!tipoEmissao.equals(TIPO_EMISSAO.OFF_NFCE)) {
      return false;
    }

    // Any one of the four Micros converters recognizing the message is enough. They are asked in
    // this order and the check stops at the first match, with each instance obtained by passing
    // null.
    return ConversorEnvioNFCeMicrosJson.getInstance(null).reconhece(env) ||
        ConversorEnvioNFCeMicros.getInstance(null).reconhece(env) ||
        ConversorEnvioNFeMicrosJson.getInstance(null).reconhece(env) ||
        ConversorEnvioNFeMicros.getInstance(null).reconhece(env);
  }
}
