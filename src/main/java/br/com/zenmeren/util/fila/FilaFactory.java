package br.com.zenmeren.util.fila;

import br.com.zenmeren.util.fila.jms.FilaJmsFactory;

import java.io.IOException;
import java.io.InputStream;
import java.util.HashMap;
import java.util.Map;
import java.util.Properties;

import org.apache.log4j.Logger;

/**
 * Da acesso aos mecanismos de fila. Sem id de mecanismo (ou com um id que o arquivo
 * fila-mecanismos.properties do classpath nao nomeia) usa as filas JMS locais; um id nomeado la
 * usa a classe dada, que implementa {@link AbstractFilaFactory} e tem construtor (String idMecanismo).
 */
public final class FilaFactory
{
	private static final Logger LOG = Logger.getLogger(FilaFactory.class);

	private static final String ARQUIVO_MECANISMOS = "/fila-mecanismos.properties";

	private static final String PADRAO = "";

	private static final Map<String, AbstractFilaFactory> INSTANCIAS = new HashMap<String, AbstractFilaFactory>();

	private static Properties mecanismos;

	private FilaFactory()
	{
	}

	public static AbstractFilaFactory getInstance()
	{
		return getInstance(null);
	}

	/**
	 * Keeps one factory per mechanism id, created on the first request. A null id is stored under
	 * PADRAO. An id not named in the file gets its own FilaJmsFactory.
	 */
	public static synchronized AbstractFilaFactory getInstance(String idMecanismo)
	{
		String chave = idMecanismo == null ? PADRAO : idMecanismo;
		AbstractFilaFactory factory = INSTANCIAS.get(chave);
		if (factory == null)
		{
			// Passes the original id, not the key, so a null id reaches criar as null.
			factory = criar(idMecanismo);
			INSTANCIAS.put(chave, factory);
		}
		return factory;
	}

	/**
	 * Valor de "idMecanismo.sufixo" no arquivo de mecanismos, ou null.
	 */
	public static synchronized String getPropriedadeMecanismo(String idMecanismo, String sufixo)
	{
		return getMecanismos().getProperty(idMecanismo + "." + sufixo);
	}

	private static AbstractFilaFactory criar(String idMecanismo)
	{
		// A null id, or one with no entry in the file, falls back to FilaJmsFactory, which still
		// receives that id.
		String classe = idMecanismo == null ? null : getMecanismos().getProperty(idMecanismo);
		if (classe == null)
		{
			return new FilaJmsFactory(idMecanismo);
		}
		try
		{
			LOG.debug("Mecanismo de fila " + idMecanismo + ": " + classe);
			// Trimmed because Properties.load keeps trailing spaces in values.
			return (AbstractFilaFactory) Class.forName(classe.trim()).getConstructor(String.class).newInstance(idMecanismo);
		}
		catch (ReflectiveOperationException e)
		{
			throw new IllegalStateException("Mecanismo de fila " + idMecanismo + " invalido: " + classe, e);
		}
	}

	private static Properties getMecanismos()
	{
		// Loaded once. If the file is missing the set is empty, so every id falls back to JMS.
		// Every caller holds the class lock, which guards this lazy load.
		if (mecanismos == null)
		{
			Properties props = new Properties();
			try (InputStream in = FilaFactory.class.getResourceAsStream(ARQUIVO_MECANISMOS))
			{
				if (in != null)
				{
					props.load(in);
				}
			}
			catch (IOException e)
			{
				throw new IllegalStateException("Falha ao ler " + ARQUIVO_MECANISMOS, e);
			}
			mecanismos = props;
		}
		return mecanismos;
	}
}
