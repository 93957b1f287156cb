package br.com.zenmeren.xml.sign;

import br.com.zenmeren.util.UCpfCnpj;
import br.com.zenmeren.xml.sign.support.KeyStoreDataFactoryException;

/**
 * Fornece os dados do certificado de um emitente.
 */
public interface IKeyStoreDataFactory {

	/**
	 * Looks up data by the emitter's document. Failure comes as KeyStoreDataFactoryException.
	 */
	IKeyStoreData getKeystoreData(UCpfCnpj documento) throws KeyStoreDataFactoryException;
}
