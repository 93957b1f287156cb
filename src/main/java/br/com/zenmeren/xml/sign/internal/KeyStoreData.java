/*
 * Holds the data needed to open one company's certificate keystore, in one of three shapes chosen
 * by the constructor: PKCS#12 bytes with a password, a PKCS#11 token slot with a library path and
 * PIN, or HSM connection fields. Every constructor sets the identification and the secret kept in
 * senha, and leaves the other shapes' fields null. toString tells the shapes apart in the same
 * order the keystore loader checks them: content first, then slot, and otherwise HSM.
 */
package br.com.zenmeren.xml.sign.internal;

import br.com.zenmeren.xml.sign.IKeyStoreData;

/**
 * Dados do certificado de uma empresa: A1, A3 ou HSM, conforme o construtor.
 */
public class KeyStoreData implements IKeyStoreData {

	/**
	 * identificacao and senha are final and set by every constructor. The other fields are set
	 * only by the constructor of their own shape and stay null otherwise.
	 */
	private final String identificacao;
	private final String senha;
	private byte[] conteudo;
	private Integer slot;
	private String caminhoBiblioteca;
	private String hsmHost;
	private Integer hsmPorta;
	private String hsmUsuario;
	private String hsmObjetoPrivateKey;
	private String hsmObjetoCertificate;

	/** Certificado A1: conteudo do arquivo .p12/.pfx e sua senha. */
	public KeyStoreData(String identificacao, String senha, byte[] conteudo) {
		this.identificacao = identificacao;
		this.senha = senha;
		this.conteudo = conteudo;
	}

	/** Certificado A3: PIN, slot do token e caminho da biblioteca PKCS#11. */
	public KeyStoreData(String identificacao, String pin, Integer slot, String caminhoBiblioteca) {
		this.identificacao = identificacao;
		this.senha = pin;
		this.slot = slot;
		this.caminhoBiblioteca = caminhoBiblioteca;
	}

	/** Certificado em HSM. */
	public KeyStoreData(String identificacao, String hsmHost, Integer hsmPorta, String hsmUsuario, String hsmSenha,
			String hsmObjetoPrivateKey, String hsmObjetoCertificate) {
		this.identificacao = identificacao;
		this.senha = hsmSenha;
		this.hsmHost = hsmHost;
		this.hsmPorta = hsmPorta;
		this.hsmUsuario = hsmUsuario;
		this.hsmObjetoPrivateKey = hsmObjetoPrivateKey;
		this.hsmObjetoCertificate = hsmObjetoCertificate;
	}

	@Override
	public String getIdentificacao() {
		return identificacao;
	}

	@Override
	public String getSenha() {
		return senha;
	}

	@Override
	public byte[] getConteudo() {
		return conteudo;
	}

	@Override
	public Integer getSlot() {
		return slot;
	}

	@Override
	public String getCaminhoBiblioteca() {
		return caminhoBiblioteca;
	}

	@Override
	public String getHsmHost() {
		return hsmHost;
	}

	@Override
	public String toString() {
		// Order decides the label: non-null content is A1 even if a slot is also set, then a
		// non-null slot is A3, and anything else is labelled HSM, where unset HSM fields print as
		// "null". The secret is not part of the text.
		String tipo = conteudo != null ? "A1" : slot != null ? "A3 slot " + slot : "HSM " + hsmHost + ":" + hsmPorta + " " + hsmUsuario
				+ " " + hsmObjetoPrivateKey + "/" + hsmObjetoCertificate;
		return identificacao + " (" + tipo + ")";
	}
}
