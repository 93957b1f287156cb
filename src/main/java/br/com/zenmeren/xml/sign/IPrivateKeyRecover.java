package br.com.zenmeren.xml.sign;

import br.com.zenmeren.xml.sign.support.PrivateKeyRecoverException;

import java.security.KeyStore;

/**
 * Obtem a chave privada e a cadeia do certificado de assinatura.
 */
public interface IPrivateKeyRecover {

	/**
	 * Returns the private key with its certificate chain. Failures come as
	 * PrivateKeyRecoverException.
	 */
	KeyStore.PrivateKeyEntry load(IKeyStoreData keyStoreData) throws PrivateKeyRecoverException;
}
