/*
 * Returns the fixed issuer data for an issuer CNPJ and series.
 */
package br.com.zenmeren.me.orderprocessor.nfeconvert;

import br.com.zenmeren.util.UCpfCnpj;

public interface INFCeFixedInfoProviderFactory {

	INFCeFixedInfoProvider getProvider(UCpfCnpj cnpjEmit, Integer serie);
	
}
