/*
 * Mutable holder for how a client's certificate is found and unlocked: a PKCS#12 path or bytes
 * with a password, a PKCS#11 library and slot, or HSM connection and object names. No field is
 * checked here; readers decide which ones apply.
 */
package br.com.zenmeren.util;

/**
 * Dados do certificado digital de um cliente: o tipo (A1, A3, nuvem/HSM), onde esta e como abri-lo.
 */
public class DadosCertCliente {

	/**
	 * getX509Certificate does not read this; it picks the source by which fields are non-null.
	 */
	private String keystoreType;
	private String keystorePath;
	private String keystorePass;
	/**
	 * Stored and returned by reference, not copied.
	 */
	private byte[] keystoreByteArray;
	/**
	 * Defaults to 0; getX509Certificate puts it both in the provider name and in the slot line of
	 * the PKCS#11 configuration.
	 */
	private int keySlot;
	/**
	 * Native PKCS#11 library path, used only when neither keystore bytes nor a path are set.
	 */
	private String keystoreDll;
	private String keystoreHsmHost;
	private int keystoreHsmPorta;
	private String keystoreHsmUsuario;
	private String keystoreHsmSenha;
	private String keystoreHsmObjetoPrivateKey;
	private String keystoreHsmObjetoCertificate;

	public String getKeystoreType() {
		return keystoreType;
	}

	public void setKeystoreType(String keystoreType) {
		this.keystoreType = keystoreType;
	}

	public String getKeystorePath() {
		return keystorePath;
	}

	public void setKeystorePath(String keystorePath) {
		this.keystorePath = keystorePath;
	}

	public String getKeystorePass() {
		return keystorePass;
	}

	public void setKeystorePass(String keystorePass) {
		this.keystorePass = keystorePass;
	}

	public byte[] getKeystoreByteArray() {
		return keystoreByteArray;
	}

	public void setKeystoreByteArray(byte[] keystoreByteArray) {
		this.keystoreByteArray = keystoreByteArray;
	}

	public int getKeySlot() {
		return keySlot;
	}

	public void setKeySlot(int keySlot) {
		this.keySlot = keySlot;
	}

	public String getKeystoreDll() {
		return keystoreDll;
	}

	public void setKeystoreDll(String keystoreDll) {
		this.keystoreDll = keystoreDll;
	}

	public String getKeystoreHsmHost() {
		return keystoreHsmHost;
	}

	public int getKeystoreHsmPorta() {
		return keystoreHsmPorta;
	}

	public String getKeystoreHsmUsuario() {
		return keystoreHsmUsuario;
	}

	public String getKeystoreHsmSenha() {
		return keystoreHsmSenha;
	}

	public String getKeystoreHsmObjetoPrivateKey() {
		return keystoreHsmObjetoPrivateKey;
	}

	public String getKeystoreHsmObjetoCertificate() {
		return keystoreHsmObjetoCertificate;
	}
}
