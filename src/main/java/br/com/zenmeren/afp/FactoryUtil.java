package br.com.zenmeren.afp;

/**
 * Acesso a {@link Factory} da aplicacao. O programa pode instalar a sua com {@link #setup(Factory)}
 * antes de usa-la; sem isso vale uma {@link DefaultFactory}.
 */
public final class FactoryUtil {

	private static Factory factory;

	private FactoryUtil() {
	}

	/**
	 * Replacing the factory drops the instances held by the previous one. Passing null makes the
	 * next getFactory create a new DefaultFactory.
	 */
	public static synchronized void setup(Factory novaFactory) {
		factory = novaFactory;
	}

	public static synchronized Factory getFactory() {
		if (factory == null) {
			factory = new DefaultFactory();
		}
		return factory;
	}

}
