/*
 * Takes the environment for inutilization responses from the MTPConfig instance of the given CNPJ.
 */
package br.com.zenmeren.me.retorno.sefaz;

import br.com.zenmeren.dfeholder.enums.TIPO_AMBIENTE;
import br.com.zenmeren.me.util.MTPConfig;
import br.com.zenmeren.util.UCpfCnpj;

public class GeradorRespostaInutNfeSefazBureau extends GeradorRespostaInutNfeSefaz {

    @Override
    protected TIPO_AMBIENTE getAmbienteConfig(UCpfCnpj cnpj) {
        return MTPConfig.getInstance(cnpj).getAmbiente();
    }

}
