/*
 * Turns certificate data into a loaded KeyStore. PKCS#12 content is read from memory with the
 * password, while a token slot goes through a SunPKCS11 provider configured for that library and
 * slot. Providers are created once per library-and-slot pair, registered with Security and kept in
 * a static map that every instance shares, so later loads reuse them. Data with neither content
 * nor slot, as in the HSM shape, is rejected with KeyStoreException.
 */
package br.com.zenmeren.xml.sign.internal;

import br.com.zenmeren.xml.sign.IKeyStoreData;
import br.com.zenmeren.xml.sign.IKeyStoreRecover;

import java.io.ByteArrayInputStream;
import java.io.IOException;
import java.security.GeneralSecurityException;
import java.security.KeyStore;
import java.security.KeyStoreException;
import java.security.Provider;
import java.security.Security;
import java.util.HashMap;
import java.util.Map;

import org.apache.log4j.Logger;

/**
 * Abre o keystore do certificado: A1 pelo conteudo PKCS#12 e senha; A3 pelo provider SunPKCS11
 * configurado com a biblioteca (DLL) e o slot do token, com o PIN. Um provider por biblioteca e slot.
 */
public class KeyStoreRecoverImpl implements IKeyStoreRecover {

	private static final Logger LOG = Logger.getLogger(KeyStoreRecoverImpl.class);

	/**
	 * Keyed by the trimmed library path, "#" and the slot. It is only read and written inside the
	 * synchronized static getProviderPkcs11, so the class lock guards this plain HashMap.
	 */
	private static final Map<String, Provider> PROVIDERS_PKCS11 = new HashMap<>();

	@Override
	public KeyStore load(IKeyStoreData keyStoreData) throws GeneralSecurityException, IOException {
		// A missing password is passed on as null rather than as an empty array.
		char[] senha = keyStoreData.getSenha() != null ? keyStoreData.getSenha().toCharArray() : null;
		if (keyStoreData.getConteudo() != null) {
			KeyStore ks = KeyStore.getInstance("PKCS12");
			ks.load(new ByteArrayInputStream(keyStoreData.getConteudo()), senha);
			return ks;
		}
		if (keyStoreData.getSlot() != null) {
			KeyStore ks = KeyStore.getInstance("PKCS11", getProviderPkcs11(keyStoreData));
			// A token keystore has no input stream: the null stream and the PIN are handed to the
			// token's provider.
			ks.load(null, senha);
			return ks;
		}
		throw new KeyStoreException("Tipo de certificado nao suportado: " + keyStoreData);
	}

	private static synchronized Provider getProviderPkcs11(IKeyStoreData keyStoreData) throws KeyStoreException {
		String biblioteca = keyStoreData.getCaminhoBiblioteca();
		if (biblioteca == null || biblioteca.trim().isEmpty()) {
			throw new KeyStoreException("Biblioteca PKCS#11 (DLL) do certificado A3 nao informada: " + keyStoreData);
		}
		// For example, library " /opt/lib.so " with slot 2 gives the key "/opt/lib.so#2". The slot
		// is non-null here because load checks it before calling this method.
		String chave = biblioteca.trim() + "#" + keyStoreData.getSlot();
		Provider provider = PROVIDERS_PKCS11.get(chave);
		if (provider == null) {
			// The name suffix is the current cache size, so the first provider gets 0 and the next
			// gets 1. Entries are never removed, so names stay distinct.
			String config = "--name=oobj-" + PROVIDERS_PKCS11.size() + "\nlibrary=" + biblioteca.trim() + "\nslot=" + keyStoreData.getSlot() + "\n";
			Provider base = Security.getProvider("SunPKCS11");
			if (base == null) {
				throw new KeyStoreException("Provider SunPKCS11 indisponivel nesta JVM");
			}
			try {
				// A configure failure thrown as a runtime exception is rewrapped, so callers only
				// ever see KeyStoreException.
				provider = base.configure(config);
			} catch (RuntimeException e) {
				throw new KeyStoreException("Falha ao carregar a biblioteca PKCS#11 " + biblioteca + ": " + e.getMessage(), e);
			}
			Security.addProvider(provider);
			PROVIDERS_PKCS11.put(chave, provider);
			LOG.info("Provider PKCS#11 " + provider.getName() + " carregado: " + chave);
		}
		return provider;
	}
}
