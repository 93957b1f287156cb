package br.com.zenmeren.me.recepcao.oobj;

import br.com.zenmeren.dfeholder.enums.VERSAO_ME;

/**
 * Pre conversor de NFC-e para CF-e versao 0.07
 */
public class PreConversorEnvioNfceXmlOobjToXmlCfeV0_07 extends PreConversorEnvioNfceXmlOobjToXmlCfeV0_06 {

   /**
    * Only the version differs; all conversion is inherited from the 0.06 converter.
    */
   @Override
   public VERSAO_ME getVersaoME() {
      return VERSAO_ME.CFE_0_07;
   }

}
