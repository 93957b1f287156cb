/*
 * Resolves a requested type to the class that serves it (the type itself, or the class given by
 * replace) and builds objects by reflection through the first declared constructor whose
 * parameters accept the given arguments. Shared instances for get are cached under both the
 * requested type and the serving class, so two types replaced by the same class share one object.
 * get, set and replace lock on the factory, while create locks only to read the replacement map
 * and builds its object outside the lock.
 */
package br.com.zenmeren.afp;

import java.lang.reflect.Constructor;
import java.lang.reflect.InvocationTargetException;
import java.util.HashMap;
import java.util.Map;

import org.apache.log4j.Logger;

/**
 * {@link Factory} por reflexao. As instancias unicas sao guardadas pelo tipo pedido e pela classe
 * que o atende, de modo que dois tipos atendidos pela mesma classe compartilham a instancia.
 * Construtores nao publicos tambem sao usados (classes que so se deixam obter pela factory).
 */
public class DefaultFactory implements Factory {

	/**
	 * Logs the cause of a constructor failure before it is rethrown.
	 */
	private static final Logger LOG = Logger.getLogger(DefaultFactory.class);

	/**
	 * Maps a requested type to its serving class, looked up one level only: replace(A, B) then
	 * replace(B, C) still makes get(A) build a B.
	 */
	private final Map<Class<?>, Class<?>> substituicoes = new HashMap<Class<?>, Class<?>>();

	/**
	 * Keyed by requested types and by serving classes alike, so one entry under a class may be
	 * reached through several types.
	 */
	private final Map<Class<?>, Object> instancias = new HashMap<Class<?>, Object>();

	@Override
	public synchronized <T> T get(Class<T> tipo) {
		Object instancia = instancias.get(tipo);
		if (instancia == null) {
			Class<?> implementacao = getImplementacao(tipo);
			// A shared instance already built for the serving class is reused; e.g. after
			// replace(A, Impl) and replace(B, Impl), get(B) returns the object that get(A)
			// created.
			instancia = instancias.get(implementacao);
			if (instancia == null) {
				instancia = instanciar(implementacao, new Object[0]);
				instancias.put(implementacao, instancia);
			}
			instancias.put(tipo, instancia);
		}
		// Throws ClassCastException when the class set by replace is not a subtype of tipo.
		return tipo.cast(instancia);
	}

	@Override
	public <T> T create(Class<T> tipo, Object... argumentos) {
		Class<?> implementacao;
		synchronized (this) {
			implementacao = getImplementacao(tipo);
		}
		// A null varargs array counts as no arguments, and the new object is never cached.
		return tipo.cast(instanciar(implementacao, argumentos == null ? new Object[0] : argumentos));
	}

	@Override
	public synchronized <T> void set(Class<T> tipo, T instancia) {
		// Stored under tipo only, so a later get of another type served by the same class does not
		// see it.
		instancias.put(tipo, instancia);
	}

	@Override
	public synchronized DefaultFactory replace(Class<?> tipo, Class<?> implementacao) {
		substituicoes.put(tipo, implementacao);
		// Drops only the entry under tipo so the next get builds the new class; an instance cached
		// under the previous serving class stays for other types that class still serves.
		instancias.remove(tipo);
		return this;
	}

	private Class<?> getImplementacao(Class<?> tipo) {
		Class<?> implementacao = substituicoes.get(tipo);
		return implementacao != null ? implementacao : tipo;
	}

	private Object instanciar(Class<?> classe, Object[] argumentos) {
		Constructor<?> construtor = encontrarConstrutor(classe, argumentos);
		if (construtor == null) {
			throw new IllegalArgumentException("Nenhum construtor de " + classe.getName() + " aceita "
					+ argumentos.length + " argumento(s) destes tipos");
		}
		try {
			// Lets private and package-private constructors be used too.
			construtor.setAccessible(true);
			return construtor.newInstance(argumentos);
		} catch (InvocationTargetException e) {
			LOG.error("Erro ao instanciar " + classe.getName(), e.getCause());
			Throwable causa = e.getCause();
			// Unchecked causes are rethrown unchanged; checked ones are wrapped below.
			if (causa instanceof RuntimeException) {
				throw (RuntimeException) causa;
			}
			if (causa instanceof Error) {
				throw (Error) causa;
			}
			throw new IllegalStateException("Erro ao instanciar " + classe.getName(), causa);
		} catch (InstantiationException | IllegalAccessException e) {
			// InstantiationException arises when the serving class is abstract.
			throw new IllegalStateException("Erro ao instanciar " + classe.getName(), e);
		}
	}

	private static Constructor<?> encontrarConstrutor(Class<?> classe, Object[] argumentos) {
		// Returns the first match in reflection order, which the platform does not fix, so either
		// of two overloads that both accept the arguments may be chosen; the arity must be equal.
		for (Constructor<?> construtor : classe.getDeclaredConstructors()) {
			Class<?>[] parametros = construtor.getParameterTypes();
			if (parametros.length != argumentos.length) {
				continue;
			}
			boolean aceita = true;
			for (int i = 0; i < parametros.length && aceita; i++) {
				aceita = aceita(parametros[i], argumentos[i]);
			}
			if (aceita) {
				return construtor;
			}
		}
		return null;
	}

	private static boolean aceita(Class<?> parametro, Object argumento) {
		if (argumento == null) {
			// A null argument fits any reference parameter but no primitive one.
			return !parametro.isPrimitive();
		}
		if (parametro.isPrimitive()) {
			// No widening: an Integer fits an int parameter but not a long one.
			return getTipoEmpacotado(parametro).isInstance(argumento);
		}
		return parametro.isInstance(argumento);
	}

	private static Class<?> getTipoEmpacotado(Class<?> primitivo) {
		if (primitivo == int.class) {
			return Integer.class;
		}
		if (primitivo == long.class) {
			return Long.class;
		}
		if (primitivo == boolean.class) {
			return Boolean.class;
		}
		if (primitivo == double.class) {
			return Double.class;
		}
		if (primitivo == float.class) {
			return Float.class;
		}
		if (primitivo == short.class) {
			return Short.class;
		}
		if (primitivo == byte.class) {
			return Byte.class;
		}
		// Among parameter types, only char reaches this line.
		return Character.class;
	}

}
