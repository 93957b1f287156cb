/*
 * Finds the signing key in a certificate keystore. It opens the keystore through the injected
 * IKeyStoreRecover and walks its aliases in enumeration order. It returns the first key entry
 * whose key is a PrivateKey with a non-empty certificate chain. A load or key-read failure, or a
 * keystore with no such entry, ends in PrivateKeyRecoverException naming the company
 * identification.
 */
package br.com.zenmeren.xml.sign.internal;

import br.com.zenmeren.xml.sign.IKeyStoreData;
import br.com.zenmeren.xml.sign.IKeyStoreRecover;
import br.com.zenmeren.xml.sign.IPrivateKeyRecover;
import br.com.zenmeren.xml.sign.support.PrivateKeyRecoverException;

import java.io.IOException;
import java.security.GeneralSecurityException;
import java.security.Key;
import java.security.KeyStore;
import java.security.PrivateKey;
import java.security.cert.Certificate;
import java.util.Collections;

/**
 * Obtem a chave privada do primeiro alias com chave do keystore do certificado, com sua cadeia.
 */
public class PrivateKeyRecoverImpl implements IPrivateKeyRecover {

	private final IKeyStoreRecover keyStoreRecover;

	public PrivateKeyRecoverImpl(IKeyStoreRecover keyStoreRecover) {
		this.keyStoreRecover = keyStoreRecover;
	}

	@Override
	public KeyStore.PrivateKeyEntry load(IKeyStoreData keyStoreData) throws PrivateKeyRecoverException {
		try {
			KeyStore ks = keyStoreRecover.load(keyStoreData);
			// The same secret that opened the keystore is used as the key password for every
			// alias.
			char[] senha = keyStoreData.getSenha() != null ? keyStoreData.getSenha().toCharArray() : null;
			for (String alias : Collections.list(ks.aliases())) {
				if (ks.isKeyEntry(alias)) {
					Key chave = ks.getKey(alias, senha);
					Certificate[] cadeia = ks.getCertificateChain(alias);
					// Key entries that are not private keys, or that have no chain, are skipped
					// and the search moves on to the next alias.
					if (chave instanceof PrivateKey && cadeia != null && cadeia.length > 0) {
						return new KeyStore.PrivateKeyEntry((PrivateKey) chave, cadeia);
					}
				}
			}
		} catch (GeneralSecurityException | IOException e) {
			throw new PrivateKeyRecoverException("Falha ao abrir o certificado de " + keyStoreData.getIdentificacao() + ": " + e.getMessage(), e);
		}
		// Reached only when no alias qualifies, including when the keystore is empty.
		throw new PrivateKeyRecoverException("Nenhuma chave privada no certificado de " + keyStoreData.getIdentificacao());
	}
}
