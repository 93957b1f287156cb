package br.com.zenmeren.util.ca;

import java.security.KeyStore;
import java.security.KeyStoreException;
import java.security.Provider;
import java.security.Security;
import java.util.HashMap;
import java.util.Map;

import org.apache.log4j.Logger;

/**
 * Tokens PKCS#11 (certificados A3) abertos por slot: cada slot ganha um provider SunPKCS11 sobre a biblioteca do
 * token e o seu keystore, aberto com o PIN.
 */
public class PKCS11Wrapper {

	private static final Logger LOG = Logger.getLogger(PKCS11Wrapper.class);

	private final String biblioteca;
	private final Map<Integer, Provider> providers = new HashMap<Integer, Provider>();
	private final Map<Integer, KeyStore> keyStores = new HashMap<Integer, KeyStore>();

	public PKCS11Wrapper(String biblioteca) {
		this.biblioteca = biblioteca;
	}

	/** Abre o token do slot com o PIN e registra o seu provider. */
	public synchronized void add(PKCS11Params param) throws Exception {
		if (biblioteca == null || biblioteca.trim().isEmpty()) {
			throw new KeyStoreException("Biblioteca PKCS#11 do token nao informada");
		}
		Provider base = Security.getProvider("SunPKCS11");
		if (base == null) {
			throw new KeyStoreException("Provider SunPKCS11 indisponivel nesta JVM");
		}
		// With the leading "--", configure takes the text itself as the configuration instead of a
		// file name.
		Provider provider = base.configure("--name=token-" + param.getSlot() + "\nlibrary=" + biblioteca.trim()
				+ "\nslot=" + param.getSlot() + "\n");
		KeyStore ks = KeyStore.getInstance("PKCS11", provider);
		// The PIN is checked before anything changes, so a wrong PIN throws and leaves any open
		// token of this slot in place.
		ks.load(null, param.getPin() == null ? null : param.getPin().toCharArray());
		// The new provider has the same name as the one already open for this slot. The old one
		// must go first, or addProvider would ignore the new one.
		remove(param.getSlot());
		Security.addProvider(provider);
		providers.put(param.getSlot(), provider);
		keyStores.put(param.getSlot(), ks);
		LOG.info("Token PKCS#11 do slot " + param.getSlot() + " aberto: " + provider.getName());
	}

	/** Keystore do token do slot; null se o slot nao foi aberto. */
	public synchronized KeyStore getPKCS11KeyStore(Integer slot) {
		return keyStores.get(slot);
	}

	/** Fecha o token do slot, tirando o seu provider. */
	public synchronized void remove(Integer slot) {
		// An unknown slot changes nothing. Both maps stay in step because every access is
		// synchronized.
		Provider provider = providers.remove(slot);
		keyStores.remove(slot);
		if (provider != null) {
			Security.removeProvider(provider.getName());
		}
	}

	/** Slot e PIN de um token. */
	public static class PKCS11Params {

		private Integer slot;
		private String pin;

		public Integer getSlot() {
			return slot;
		}

		public void setSlot(Integer slot) {
			this.slot = slot;
		}

		public String getPin() {
			return pin;
		}

		public void setPin(String pin) {
			this.pin = pin;
		}
	}
}
