/*
 * Decorates another INFCeFixedInfoProviderFactory so that, once the wrapped factory returns a
 * provider for a given CNPJ and series pair, later calls for that pair get the same instance back
 * without calling it again.
 */
package br.com.zenmeren.me.orderprocessor.nfeconvert;

import br.com.zenmeren.util.UCpfCnpj;

import java.util.Map;
import java.util.concurrent.ConcurrentHashMap;

/**
 * Caches providers by "cnpj-serie", with "null" standing in for a missing part. The first get runs
 * without a lock, on a ConcurrentHashMap.
 */
public class NFCeFixedInfoProviderFactoryCache implements INFCeFixedInfoProviderFactory {

	private INFCeFixedInfoProviderFactory factory;
	private Map<String, INFCeFixedInfoProvider> factoryMap = new ConcurrentHashMap<String, INFCeFixedInfoProvider>();
	
	public NFCeFixedInfoProviderFactoryCache(INFCeFixedInfoProviderFactory factory) {
		this.factory = factory;
	}
	
	@Override
	public INFCeFixedInfoProvider getProvider(UCpfCnpj cnpjEmit, Integer serie) {

		String id = getId(cnpjEmit, serie);

		INFCeFixedInfoProvider provider = factoryMap.get(id);
		if (provider == null) {
			// The second get under the lock stops two threads that both missed from each asking
			// the wrapped factory and storing two different providers.
			synchronized(this) {
				provider = factoryMap.get(id);
				if (provider == null) {
					provider = factory.getProvider(cnpjEmit, serie);
					// A null result is not stored, since ConcurrentHashMap rejects null values, so
					// every later call for a missing pair goes back to the wrapped factory.
					if (provider != null) {
						factoryMap.put(id, provider);
					}
				}
			}
		}
		
		return provider;
	}

	private String getId(UCpfCnpj cnpjEmit, Integer serie) {
		// For example, serie 1 with an unmasked CNPJ gives "<digits>-1", and both null gives
		// "null-null".
		return (cnpjEmit != null ? cnpjEmit.getNoMask() : "null")
				+ "-" +
				(serie != null ? serie.toString() : "null"); 
	}

}
