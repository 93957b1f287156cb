/*
 * Batch converter that passes a null element to its parent and looks up the environment for each
 * CNPJ in MTPConfig.
 */
package br.com.zenmeren.me.recepcao.ds;

import br.com.zenmeren.dfeholder.enums.TIPO_AMBIENTE;
import br.com.zenmeren.me.recepcao.ConversorEnvio;
import br.com.zenmeren.me.util.MTPConfig;
import br.com.zenmeren.util.UCpfCnpj;

public class ConversorLoteDsBureauAdapter extends ConversorLoteDsAdapterAntigo implements ConversorEnvio {

  public ConversorLoteDsBureauAdapter() {
    super(null);
  }

  @Override
  protected TIPO_AMBIENTE getAmbiente(UCpfCnpj cnpj) {
    return MTPConfig.getAmbiente(cnpj);
  }

}
