package br.com.zenmeren.nfe.entidade;

import org.apache.commons.lang3.StringUtils;

/**
 * Tipo do certificado digital de assinatura, pelo tipo de keystore gravado na configuracao
 * (CERTIFICADO_TIPO): PKCS12 e o A1 (arquivo), PKCS11 o A3 (cartao/token), HSM o servidor de
 * chaves; vazio e o certificado na nuvem (o documento e assinado no servidor central).
 */
public enum TipoCertificado {

	A1("PKCS12"),
	A3("PKCS11"),
	HSM("HSM"),
	/**
	 * NUVEM has the empty keystore, which is what trimToEmpty turns null and blank input into, so
	 * both resolve to NUVEM.
	 */
	NUVEM("");

	private final String keystore;

	private TipoCertificado(String keystore) {
		this.keystore = keystore;
	}

	public String getKeystore() {
		return keystore;
	}

	/** O tipo do keystore dado (sem diferenca de caixa); vazio ou null e NUVEM; desconhecido, null. */
	public static TipoCertificado fromKeystore(String keystore) {
		String valor = StringUtils.trimToEmpty(keystore);
		for (TipoCertificado tipo : values()) {
			// The match ignores case, so "pkcs12" or "Pkcs11" still resolve; surrounding spaces
			// were removed above.
			if (tipo.keystore.equalsIgnoreCase(valor)) {
				return tipo;
			}
		}
		// An unknown keystore gives null, so isA1, isA3 and isNuvem all answer false for it.
		return null;
	}

	public static boolean isA1(String keystore) {
		return fromKeystore(keystore) == A1;
	}

	public static boolean isA3(String keystore) {
		return fromKeystore(keystore) == A3;
	}

	public static boolean isNuvem(String keystore) {
		return fromKeystore(keystore) == NUVEM;
	}
}
