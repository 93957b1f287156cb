/*
 * Converts an INI-format NF-e submission into TXT-SP text for layout version 1.10. It delegates
 * all parsing to ConversorLoteNfeIniXmlAntigo, logs the result at debug level and returns it. Any
 * exception is wrapped in a ConversaoException carrying the TXT conversion rejection message.
 */
package br.com.zenmeren.me.recepcao.ini;

import br.com.zenmeren.dfeholder.enums.VERSAO_ME;
import br.com.zenmeren.me.FORMATO_INTEGRACAO;
import br.com.zenmeren.me.entidade.EConteudoCustomizado;
import br.com.zenmeren.me.entidade.envelope.EMensagemCrua;
import br.com.zenmeren.me.recepcao.AbstractPreConversorEnvioBase;
import br.com.zenmeren.me.recepcao.exception.ConversaoException;
import br.com.zenmeren.mensagem.MensagemBuilder;

import org.apache.log4j.Logger;

public class PreConversorEnvioNfeINIToTxtSpV1_10 extends AbstractPreConversorEnvioBase {

   private static Logger log = Logger.getLogger(PreConversorEnvioNfeINIToTxtSpV1_10.class);

   
   public FORMATO_INTEGRACAO getFormatoEntrada() {
      return FORMATO_INTEGRACAO.NFE_INI;
   }

   
   public FORMATO_INTEGRACAO getFormatoSaida() {
      return FORMATO_INTEGRACAO.NFE_TXT_SP;
   }

   
   /**
    * The version is fixed at 1.10 rather than resolved per operation.
    */
   public VERSAO_ME getVersaoME() {
      return VERSAO_ME.NFE_1_10;
   }

   
   @Override
   public String preConverterParaString(EMensagemCrua emsg, EConteudoCustomizado ecustom) throws ConversaoException {
      try {
         // A new converter is built for each call, with null as its only constructor argument.
         ConversorLoteNfeIniXmlAntigo conversorLoteNfeIniXml = new ConversorLoteNfeIniXmlAntigo(null);
         String xml = conversorLoteNfeIniXml.getTxtPreConvertido(emsg);
         // The returned text is TXT-SP, as the log label says.
         log.debug(new StringBuilder("TXT-SP resultante do arquivo INI:\n").append(xml).toString());
         return xml;
      }
      catch (Exception e) {
         throw new ConversaoException(MensagemBuilder.mensagemRejeicaoFalhaConversaoTXTOobj(), e.getMessage(), e);
      }
   }

   @Override
   protected boolean suportaValidacao() {
      return false;
   }

}
