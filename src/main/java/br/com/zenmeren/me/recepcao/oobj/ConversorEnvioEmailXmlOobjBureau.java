/*
 * Email-send XML converter that changes only how the environment is chosen: MTPConfig resolves it
 * from the issuer's CPF/CNPJ.
 */
package br.com.zenmeren.me.recepcao.oobj;

import br.com.zenmeren.dfeholder.enums.TIPO_AMBIENTE;
import br.com.zenmeren.me.util.MTPConfig;
import br.com.zenmeren.util.UCpfCnpj;

public class ConversorEnvioEmailXmlOobjBureau extends ConversorEnvioEmailXmlOobj {

	@Override
	protected TIPO_AMBIENTE getAmbienteConfig(UCpfCnpj cnpj) {
		return MTPConfig.getAmbiente(cnpj);
	}

}
