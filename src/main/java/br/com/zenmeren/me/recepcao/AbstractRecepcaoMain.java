/*
 * Reads a dom4j configuration element and starts the reception consumers it describes. iniciar
 * first builds one ValidacaoExceptionHandler, then one callback per child of "receptores", then
 * resolves a default queue name, and finally calls startConsumidorRecepcao once per consumer
 * wanted. Every consumer gets the same callback list and handler instance. Subclasses decide how a
 * consumer is created and run. Loading the class first sets up a Hazelcast-backed lock manager.
 */
package br.com.zenmeren.me.recepcao;

import br.com.zenmeren.lock.LockManagerFacade;
import br.com.zenmeren.lock.LockProvider;
import br.com.zenmeren.me.entidade.envelope.EMensagemCrua;
import br.com.zenmeren.me.separacao.Separador;

import java.lang.reflect.Constructor;
import java.lang.reflect.InvocationTargetException;
import java.util.ArrayList;
import java.util.List;

import org.apache.commons.lang3.StringUtils;
import org.apache.log4j.Logger;
import org.dom4j.Element;

public abstract class AbstractRecepcaoMain<M extends EMensagemCrua, C extends AbstractRecepcaoCallback<M>>
{
	private static Logger log = Logger.getLogger(AbstractRecepcaoMain.class);
	
	/**
	 * Runs once when the class is loaded, so the lock manager exists before any iniciar call.
	 */
	static
	{
		LockManagerFacade.createLockManager(LockProvider.HAZELCAST);
	}

	public void iniciar(Element xrecepcao)
	{
		log.info("Iniciando Modulo de Recepcao");

		Element xhandler = xrecepcao.element("exceptionHandler");
		// The handler class name is taken from the "classe" attribute, or from the element text
		// when that is blank; either way the handler is built with the exceptionHandler element
		// itself.
		String clExHandler = xhandler.attributeValue("classe");;
		if(StringUtils.isBlank(clExHandler))
			clExHandler = xrecepcao.elementText("exceptionHandler");
		ValidacaoExceptionHandler veh;
		// Every reflection failure is rethrown unchecked, so a bad handler setting stops startup.
		try
		{
			veh  = (ValidacaoExceptionHandler) Class
					.forName(clExHandler)
					.getConstructor(Element.class)
					.newInstance(xhandler);
		}
		catch(InstantiationException e)
		{
			throw new RuntimeException(e);
		}
		catch(IllegalAccessException e)
		{
			throw new RuntimeException(e);
		}
		catch(ClassNotFoundException e)
		{
			throw new RuntimeException(e);
		}
		catch(IllegalArgumentException e)
		{
			throw new RuntimeException(e);
		}
		catch(SecurityException e)
		{
			throw new RuntimeException(e);
		}
		catch(InvocationTargetException e)
		{
			throw new RuntimeException(e);
		}
		catch(NoSuchMethodException e)
		{
			throw new RuntimeException(e);
		}

		// Converte todos os callbacks;
		List<C> callbacks = new ArrayList<>();
		// Each child must be "receptorLote" or "receptor"; any other tag aborts startup with a
		// RuntimeException.
		List<Element> recs = xrecepcao.element("receptores").elements();
		for(Element xrec : recs)
		{
			if("receptorLote".equals(xrec.getName()))
				callbacks.add(buildRecLote(xrec));
			else if("receptor".equals(xrec.getName()))
				callbacks.add(buildRec(xrec));
			else
				throw new RuntimeException("Tag nao reconhecida: " + xrec.getName());
		}

		// Default queue name, replaced by the trimmed "nome" attribute of an optional "fila"
		// element when that is not blank.
		String nomeFila = "oobj_nfe_recepcao";
		Element xfila = xrecepcao.element("fila");
		if(xfila != null)
		{
			String nome = xfila.attributeValue("nome");
			if(StringUtils.isNotBlank(nome))
				nomeFila = nome.trim();
		}
		
		// Busca todas as threads declaradas no xml

		List<Element> xthreads = xrecepcao.elements("thread");
		// With no "thread" elements, exactly one consumer starts on the default queue with a null
		// selector.
		if(xthreads == null || xthreads.size() == 0)
		{
			startConsumidorRecepcao(callbacks, veh, null, nomeFila);
		}
		else
		{


			for(Element xthread : xthreads)
			{
				// "quantidade" defaults to 1. For example, quantidade="3" selector="x" starts
				// three consumers that share selector "x" and the default or given "fila" queue.
				int qtdeThreads = Integer.parseInt(xthread.attributeValue("quantidade", "1"));
				for(int i = 0; i < qtdeThreads; i++)
				{
					String selector = xthread.attributeValue("selector", null);
					String fila = xthread.attributeValue("fila", nomeFila);
					startConsumidorRecepcao(callbacks, veh, selector, fila);
				}
			}

		}

		log.info("Modulo Recepcao inicializado");
	}
	
	/**
	 * Subclasses create and start one consumer for the given selector (possibly null) and queue
	 * name.
	 */
	protected abstract void startConsumidorRecepcao(List<C> callbacks, ValidacaoExceptionHandler handler,
			String selector, String fila);

	/**
	 * Instantiates the class named in "classe" through its public constructor taking the Element;
	 * any reflection failure becomes a RuntimeException.
	 */
	public C buildRec(Element xrec)
	{
		try
		{
			Class<?> clServ = Class.forName(xrec.attributeValue("classe"));
			Constructor<?> constructor = clServ.getConstructor(Element.class);
			@SuppressWarnings("unchecked")
			C servico = (C) constructor.newInstance(xrec);
			return servico;
		}
		catch(ClassNotFoundException e)
		{
			throw new RuntimeException(e);
		}
		catch(IllegalAccessException e)
		{
			throw new RuntimeException(e);
		}
		catch(InstantiationException e)
		{
			throw new RuntimeException(e);
		}
		catch(SecurityException e)
		{
			throw new RuntimeException(e);
		}
		catch(NoSuchMethodException e)
		{
			throw new RuntimeException(e);
		}
		catch(IllegalArgumentException e)
		{
			throw new RuntimeException(e);
		}
		catch(InvocationTargetException e)
		{
			throw new RuntimeException(e);
		}
	}

	/**
	 * Builds a batch receiver in two steps: first the Separador named by the "separador" child's
	 * "classe", constructed with that child; then the receiver class, constructed with that
	 * Separador and the whole receptorLote element.
	 */
	@SuppressWarnings("unchecked")
	private C buildRecLote(Element xRecLote)
	{
		try
		{
			Element xsep = xRecLote.element("separador");
			String clSeparador = xsep.attributeValue("classe");
			Constructor<?> c = Class.forName(clSeparador).getConstructor(Element.class);
			Separador separador = (Separador) c.newInstance(xsep);

			Class<?> clServ = Class.forName(xRecLote.attributeValue("classe"));
			c = clServ.getConstructor(Separador.class, Element.class);
			C servico = (C) c.newInstance(separador, xRecLote);
			return servico;
		}
		catch(NoSuchMethodException e)
		{
			throw new RuntimeException(e);
		}
		catch(ClassNotFoundException e)
		{
			throw new RuntimeException(e);
		}
		catch(IllegalAccessException e)
		{
			throw new RuntimeException(e);
		}
		catch(InvocationTargetException e)
		{
			throw new RuntimeException(e);
		}
		catch(InstantiationException e)
		{
			throw new RuntimeException(e);
		}
	}
}
