package br.com.zenmeren.mensagem.resolver;

import java.util.EnumMap;
import java.util.Map;

import br.com.zenmeren.dfeholder.enums.MODELO_ME;

/**
 * Um resolvedor de mensagens por modelo de documento.
 */
public final class MensagemResolverFactory {

	/**
	 * Holds one resolver per enum constant, built when the class loads. resolver therefore never
	 * returns null for a non-null model, and repeated calls share the same instance.
	 */
	private static final Map<MODELO_ME, MensagemResolver> RESOLVERS = new EnumMap<MODELO_ME, MensagemResolver>(MODELO_ME.class);
	/**
	 * Kept outside RESOLVERS because an EnumMap takes no null key. resolver(null) returns this
	 * instance.
	 */
	private static final MensagemResolver RESOLVER_SEM_MODELO = new MensagemResolver(null);

	static {
		for (MODELO_ME modelo : MODELO_ME.values()) {
			RESOLVERS.put(modelo, new MensagemResolver(modelo));
		}
	}

	private MensagemResolverFactory() {
	}

	/** O resolvedor do modelo; sem modelo, um que chama o documento de "DF-e". */
	public static MensagemResolver resolver(MODELO_ME modelo) {
		return modelo == null ? RESOLVER_SEM_MODELO : RESOLVERS.get(modelo);
	}
}
