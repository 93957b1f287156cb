/*
 * Converts an INI-format NF-e submission into TXT-SP text for layout version 2.00. A new
 * ConversorLoteIniToTxtSPV2_00 is created on each call and its result is returned unchanged,
 * without logging. Any exception is wrapped in a ConversaoException carrying the TXT conversion
 * rejection message.
 */
package br.com.zenmeren.me.recepcao.ini;

import br.com.zenmeren.dfeholder.enums.VERSAO_ME;
import br.com.zenmeren.me.FORMATO_INTEGRACAO;
import br.com.zenmeren.me.entidade.EConteudoCustomizado;
import br.com.zenmeren.me.entidade.envelope.EMensagemCrua;
import br.com.zenmeren.me.recepcao.AbstractPreConversorEnvioBase;
import br.com.zenmeren.me.recepcao.exception.ConversaoException;
import br.com.zenmeren.mensagem.MensagemBuilder;

public class PreConversorEnvioNfeINIToTxtSpV2_00 extends AbstractPreConversorEnvioBase {

   
   public FORMATO_INTEGRACAO getFormatoEntrada() {
      return FORMATO_INTEGRACAO.NFE_INI;
   }

   
   public FORMATO_INTEGRACAO getFormatoSaida() {
      return FORMATO_INTEGRACAO.NFE_TXT_SP;
   }

   
   /**
    * Fixed at 2.00, which pairs this class with the 2.00 converter used below.
    */
   public VERSAO_ME getVersaoME() {
      return VERSAO_ME.NFE_2_00;
   }

   
   @Override
   protected boolean suportaValidacao() {
      return false;
   }

   
   @Override
   protected String preConverterParaString(EMensagemCrua emsg, EConteudoCustomizado ecustom) throws ConversaoException {
      try {
         ConversorLoteIniToTxtSPV2_00 convIni = new ConversorLoteIniToTxtSPV2_00();
         // Any checked or runtime failure inside the converter is caught below and reported as a
         // conversion rejection.
         return convIni.getTxtSPResultConversao(emsg);
      }
      catch (Exception e) {
         throw new ConversaoException(MensagemBuilder.mensagemRejeicaoFalhaConversaoTXTOobj(), e.getMessage(), e);
      }
   }

}
