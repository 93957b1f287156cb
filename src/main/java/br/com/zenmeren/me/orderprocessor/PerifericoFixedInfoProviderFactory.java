/*
 * Keeps one PerifericoFixedInfoProvider per emitter CNPJ, creating it on first request and reusing
 * it afterwards; the series argument plays no part in the lookup.
 */
package br.com.zenmeren.me.orderprocessor;

import br.com.zenmeren.me.orderprocessor.nfeconvert.INFCeFixedInfoProvider;
import br.com.zenmeren.me.orderprocessor.nfeconvert.INFCeFixedInfoProviderFactory;
import br.com.zenmeren.util.UCpfCnpj;

import java.util.HashMap;
import java.util.Map;

public class PerifericoFixedInfoProviderFactory implements INFCeFixedInfoProviderFactory {
	private Map<String, PerifericoFixedInfoProvider> map = new HashMap<String, PerifericoFixedInfoProvider>();

	@Override
	public INFCeFixedInfoProvider getProvider(UCpfCnpj cnpjEmit, Integer serie) {
		// Keyed by the unmasked CNPJ, so the masked and unmasked forms of one CNPJ share an entry.
		PerifericoFixedInfoProvider provider = map.get(cnpjEmit.getNoMask());
		if (provider == null) {
			provider = new PerifericoFixedInfoProvider(cnpjEmit);
			map.put(cnpjEmit.getNoMask(), provider);
		}

		return provider;
	}

}
