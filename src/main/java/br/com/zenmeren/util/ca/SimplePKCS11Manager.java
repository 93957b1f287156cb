package br.com.zenmeren.util.ca;

/**
 * Acesso unico aos tokens PKCS#11 do programa. A biblioteca do token vem da propriedade de sistema
 * pkcs11.biblioteca.
 */
public final class SimplePKCS11Manager {

	private static SimplePKCS11Manager instance;

	/**
	 * The property is read once, when the instance is created; later changes to it have no effect.
	 */
	private final PKCS11Wrapper wrapper = new PKCS11Wrapper(System.getProperty("pkcs11.biblioteca"));

	private SimplePKCS11Manager() {
	}

	public static synchronized SimplePKCS11Manager getInstance() {
		if (instance == null) {
			instance = new SimplePKCS11Manager();
		}
		return instance;
	}

	public PKCS11Wrapper getWrapper() {
		return wrapper;
	}
}
