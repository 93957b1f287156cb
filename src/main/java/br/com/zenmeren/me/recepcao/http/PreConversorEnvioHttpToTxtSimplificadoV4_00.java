/*
 * Same HTTP-to-TXT step, reporting NFC-e 4.00 and accepting NFCE_4_00, CFE_0_06 and CFE_0_07 in
 * place of NFCE_3_10.
 */
package br.com.zenmeren.me.recepcao.http;

import br.com.zenmeren.dfeholder.enums.VERSAO_ME;

public class PreConversorEnvioHttpToTxtSimplificadoV4_00 extends PreConversorEnvioHttpToTxtSimplificado {

  @Override
  public VERSAO_ME getVersaoME() {
    return VERSAO_ME.NFCE_4_00;
  }

  @Override
  public boolean isCompativel(VERSAO_ME versao) {
    switch (versao) {
      case NFCE_4_00:
      case CFE_0_06:
      case CFE_0_07:
        return true;
      default:
        return false;
    }
  }

}
