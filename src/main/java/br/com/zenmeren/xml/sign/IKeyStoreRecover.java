package br.com.zenmeren.xml.sign;

import java.io.IOException;
import java.security.GeneralSecurityException;
import java.security.KeyStore;

/**
 * Abre o keystore descrito pelos dados do certificado.
 */
public interface IKeyStoreRecover {

	/**
	 * Checked failures are GeneralSecurityException for keystore errors or IOException.
	 */
	KeyStore load(IKeyStoreData keyStoreData) throws GeneralSecurityException, IOException;
}
