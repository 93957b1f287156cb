/*
 * Queue factory whose real implementation is chosen by configuration. The constructor reflectively
 * instantiates the class returned by MTPConfig's getMecanismoFilaMotorCentral through its public
 * (String) constructor, passing idMecanismo. Every factory method, and ping, then forwards its
 * arguments unchanged to that delegate and returns the delegate's result. Any reflection failure
 * is rethrown as a RuntimeException, so a misconfigured class fails when this object is built
 * rather than on first use.
 */
package br.com.zenmeren.me.controle;

import br.com.zenmeren.me.util.MTPConfig;
import br.com.zenmeren.util.fila.AbstractFilaFactory;
import br.com.zenmeren.util.fila.Consumidor;
import br.com.zenmeren.util.fila.ConsumidorEmBatch;
import br.com.zenmeren.util.fila.Enfileirador;
import br.com.zenmeren.util.fila.EnfileiramentoException;

import java.lang.reflect.Constructor;
import java.lang.reflect.InvocationTargetException;
import java.util.Map;

public class FilaMTPConfig  implements AbstractFilaFactory {

	/**
	 * Assigned once in the constructor and only read afterwards, so all behaviour comes from the
	 * configured class.
	 */
	private AbstractFilaFactory factory;

	private final String idMecanismo;

	public FilaMTPConfig(String idMecanismo) {
		this.idMecanismo = idMecanismo;
		try {
			Class<?> classe = MTPConfig.getInstancePadrao().getMecanismoFilaMotorCentral();
			// getConstructor finds only public constructors. The configured class needs a public
			// constructor taking one String and must implement AbstractFilaFactory, or the cast
			// below throws ClassCastException, which none of these catches handle.
			Constructor<?> constructor = classe.getConstructor(String.class);
			factory = (AbstractFilaFactory) constructor.newInstance(idMecanismo);
		} catch (InstantiationException e) {
			throw new RuntimeException(e);
		} catch (IllegalAccessException e) {
			throw new RuntimeException(e);
		} catch (SecurityException e) {
			throw new RuntimeException(e);
		} catch (NoSuchMethodException e) {
			throw new RuntimeException(e);
		} catch (IllegalArgumentException e) {
			throw new RuntimeException(e);
		} catch (InvocationTargetException e) {
			// Here the configured class's own constructor threw, and that original exception is
			// reachable as the cause of this InvocationTargetException.
			throw new RuntimeException(e);
		}
	}

	@Override
	public Consumidor getConsumidor(String idFila, boolean autoCommit, Map<String, String> messageProperties)
			throws EnfileiramentoException {
		return factory.getConsumidor(idFila, autoCommit, messageProperties);
	}

	@Override
	public Consumidor getConsumidor(String idFila, boolean autoCommit, String messageSelector)
			throws EnfileiramentoException {
		return factory.getConsumidor(idFila, autoCommit, messageSelector);
	}

	@Override
	public Consumidor getConsumidor(String idFila, boolean autoCommit, int ackmode, String messageSelector)
			throws EnfileiramentoException {
		return factory.getConsumidor(idFila, autoCommit, ackmode, messageSelector);
	}

	@Override
	public Consumidor getConsumidor(String idFila, boolean autoCommit) throws EnfileiramentoException {
		return factory.getConsumidor(idFila, autoCommit);
	}

	@Override
	public Consumidor getConsumidor(String idFila, Map<String, String> messageProperties)
			throws EnfileiramentoException {
		return factory.getConsumidor(idFila, messageProperties);
	}

	@Override
	public Consumidor getConsumidor(String idFila, String messageSelector) throws EnfileiramentoException {
		return factory.getConsumidor(idFila, messageSelector);
	}

	@Override
	public Consumidor getConsumidor(String idFila) throws EnfileiramentoException {
		return factory.getConsumidor(idFila);
	}

	@Override
	public Enfileirador getEnfileirador(String idFila, boolean autoCommit) throws EnfileiramentoException {
		return factory.getEnfileirador(idFila, autoCommit);
	}

	@Override
	public Enfileirador getEnfileirador(String idFila) throws EnfileiramentoException {
		return factory.getEnfileirador(idFila);
	}

	@Override
	public boolean ping() {
		return factory.ping();
	}

	/**
	 * The same id that was handed to the delegate's constructor.
	 */
	public String getIdMecanismo() {
		return idMecanismo;
	}

	@Override
	public ConsumidorEmBatch getConsumidorEmBatch(String idFila, int ackmode, String messageSelector)
			throws EnfileiramentoException {
		return factory.getConsumidorEmBatch(idFila, ackmode, messageSelector);
	}

}
