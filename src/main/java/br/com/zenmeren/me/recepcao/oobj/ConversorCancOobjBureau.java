/*
 * Cancellation converter for the bureau that reuses ConversorCancOobjAntigo but takes the issuer's
 * environment from MTPConfig and offers the inherited entry pattern as the default.
 */
package br.com.zenmeren.me.recepcao.oobj;

import br.com.zenmeren.dfeholder.enums.TIPO_AMBIENTE;
import br.com.zenmeren.me.recepcao.ConversorCanc;
import br.com.zenmeren.me.util.MTPConfig;
import br.com.zenmeren.util.UCpfCnpj;

public class ConversorCancOobjBureau extends ConversorCancOobjAntigo implements ConversorCanc {

	@Override
	protected TIPO_AMBIENTE getAmbiente(UCpfCnpj cnpj) {
		return MTPConfig.getAmbiente(cnpj);
	}

	@Override
	public String getPadraoEntradaDefault() {
		return getPadraoEntrada();
	}
}
