/*
 * Bureau variant of the e-mail send converter, taking the environment for a CNPJ from
 * MTPConfig.getAmbiente.
 */
package br.com.zenmeren.me.recepcao.ini;

import br.com.zenmeren.dfeholder.enums.TIPO_AMBIENTE;
import br.com.zenmeren.me.util.MTPConfig;
import br.com.zenmeren.util.UCpfCnpj;

public class ConversorEnvioEmailIniXmlBureau extends ConversorEnvioEmailIniXml {
    @Override
    protected TIPO_AMBIENTE getAmbienteConfig(UCpfCnpj cnpj) {
        return MTPConfig.getAmbiente(cnpj);
    }
}
