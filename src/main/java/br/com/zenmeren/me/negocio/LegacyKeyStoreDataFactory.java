/*
 * Supplies signing key store data per company, found through LocalizadorCertCliente and cached by
 * unmasked base CNPJ. On a cache miss, consultarKeystoreData maps the located certificate data to
 * a KeyStoreData by type: A1 uses the key store bytes and password, A3 the password and key slot,
 * HSM the host, port, user, password and object names. clearKeystoreData evicts an entry so the
 * next request queries the locator again.
 */
package br.com.zenmeren.me.negocio;

import br.com.zenmeren.nfe.entidade.TipoCertificado;
import br.com.zenmeren.util.DadosCertCliente;
import br.com.zenmeren.util.UCpfCnpj;
import br.com.zenmeren.xml.sign.IKeyStoreData;
import br.com.zenmeren.xml.sign.IKeyStoreDataFactory;
import br.com.zenmeren.xml.sign.internal.KeyStoreData;
import br.com.zenmeren.xml.sign.support.KeyStoreDataFactoryException;

import java.util.HashMap;
import java.util.Map;

import oobj.nfe.util.LocalizadorCertCliente;
import oobj.nfe.util.exception.CertificadoNaoLocalizadoException;

public class LegacyKeyStoreDataFactory implements IKeyStoreDataFactory{
	
	
	/**
	 * Static, so every factory instance shares it, even ones built with different locators;
	 * branches with the same base CNPJ share one entry.
	 */
	private static final Map<String, IKeyStoreData> KEYSTORES = new HashMap<>();
	
	private final LocalizadorCertCliente locCert;
	
	
	public LegacyKeyStoreDataFactory (LocalizadorCertCliente locCert) {
		this.locCert = locCert;
	}
	
	@Override
	public IKeyStoreData getKeystoreData(UCpfCnpj documento) throws KeyStoreDataFactoryException {
		// A null document or a document without base CNPJ is rejected rather than looked up.
		if( documento != null && documento.getCnpjBase() != null ) {
			String cnpjBase = documento.getCnpjBase().getNoMask();
			if( KEYSTORES.containsKey(cnpjBase) ) {
				return KEYSTORES.get(cnpjBase);
			}
			final IKeyStoreData keyStoreData = consultarKeystoreData(documento);
			// Null results are not cached, so a later call queries the locator again.
			if( keyStoreData != null ) {
				KEYSTORES.put(cnpjBase, keyStoreData);
			}
			return keyStoreData;
		} else {
			throw new KeyStoreDataFactoryException("Falha ao consultar certificado, o Documento ou CNPJ Base informado está vazio.");
		}
	}
	
	protected IKeyStoreData consultarKeystoreData(UCpfCnpj documento) throws KeyStoreDataFactoryException {
	
		DadosCertCliente dadosCert;
		try {
			dadosCert = this.locCert.localizarDadosCert(documento);
		} catch (CertificadoNaoLocalizadoException e) {
			// A certificate that cannot be located surfaces as KeyStoreDataFactoryException with
			// the same message.
			throw new KeyStoreDataFactoryException( e.getMessage(), e);
		}
		
		final TipoCertificado tipoCertificado = TipoCertificado.fromKeystore( dadosCert.getKeystoreType() );
		
		if( TipoCertificado.A1.equals(tipoCertificado)) {
			return new KeyStoreData(
				documento.getCnpjBase().getNoMask(),
				dadosCert.getKeystorePass(),
				dadosCert.getKeystoreByteArray()
			);
		} else if( TipoCertificado.A3.equals(tipoCertificado)) {
			return new KeyStoreData(
				documento.getCnpjBase().getNoMask(),
				dadosCert.getKeystorePass(),
				dadosCert.getKeySlot(),
				null
			);
		} else if( TipoCertificado.HSM.equals(tipoCertificado)) {
			return new KeyStoreData(
				documento.getCnpjBase().getNoMask(),
				dadosCert.getKeystoreHsmHost(),
				dadosCert.getKeystoreHsmPorta(),
				dadosCert.getKeystoreHsmUsuario(),
				dadosCert.getKeystoreHsmSenha(),
				dadosCert.getKeystoreHsmObjetoPrivateKey(),
				dadosCert.getKeystoreHsmObjetoCertificate()
			);
		} else {
			// Any type other than A1, A3 or HSM, including one not resolved from the key store
			// type, is rejected.
			throw new KeyStoreDataFactoryException("Certificado não configurado ou Tipo de certificado não reconhecido!");
		}
	}

	public void clearKeystoreData(UCpfCnpj documento) {
		// Expects a non-null document with a base CNPJ; the key matches the one used by
		// getKeystoreData.
		KEYSTORES.remove( documento.getCnpjBase().getNoMask() );
	}
	
	/**
	 * Always false for this factory, whatever document is given.
	 */
	public boolean isEmpresaDefault(UCpfCnpj cnpj) {
		return false;
	}

	
}
