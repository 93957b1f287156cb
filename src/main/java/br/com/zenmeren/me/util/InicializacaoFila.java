/*
 * Starts and stops an embedded JORAM agent server, id 1 named s1 on localhost, whose data
 * directory is s1 under the configured root folder.
 */
package br.com.zenmeren.me.util;

import br.com.zenmeren.util.fila.EnfileiramentoException;
import br.com.zenmeren.util.fila.FilaFactory;

import fr.dyade.aaa.agent.AgentServer;
import fr.dyade.aaa.agent.conf.A3CMLConfig;
import fr.dyade.aaa.agent.conf.A3CMLProperty;
import fr.dyade.aaa.agent.conf.A3CMLServer;
import fr.dyade.aaa.agent.conf.A3CMLService;

import java.io.File;

import org.apache.log4j.Logger;

public class InicializacaoFila
{
	private static final Logger LOGGER = Logger.getLogger(InicializacaoFila.class);

	public static void garantirInicializacaoFila()
	{
		try
		{
			inicializarFila();
		}
		catch (Exception e)
		{
			// If closing the peripheral print queue's enqueuer succeeds, the startup failure is
			// dropped; only when that close also fails is a RuntimeException raised, with the
			// startup error as cause.
			String filaImpressao = "oobj_nfe_impressao" + MotorUtilBureau.SUFIXO_FILAS_PERIFERICO;

			try
			{
				FilaFactory.getInstance().getEnfileirador(filaImpressao).fechar();
			}
			catch (EnfileiramentoException e2)
			{
				LOGGER.trace(e2);

				throw new RuntimeException("Problema na inicializacao do JORAM: " + e.getMessage(), e);
			}
		}
	}

	public static void inicializarFila()
	{
		try
		{
			// Define o diretorio padrao do JORAM
			File dirJoram = new File(MTPConfig.getPastaRaiz(), "s1");

			File lock = new File(dirJoram, "lock");

			// A lock file is removed only when it is a writable regular file; otherwise init runs
			// with it in place.
			if (lock.isFile() && lock.canWrite())
			{
				lock.delete();
			}

			A3CMLConfig config = new A3CMLConfig();

			config.addProperty(new A3CMLProperty("Transaction", "fr.dyade.aaa.util.NTransaction"));

			// The id 1 given here must match the id passed to AgentServer.init below, which must
			// run after setConfig and before start.
			A3CMLServer server = new A3CMLServer((short) 1, "s1", "localhost");

			server.addService(new A3CMLService("org.objectweb.joram.mom.proxies.ConnectionManager", "root root"));

			// Clients reach the server through the TCP proxy on port 16011 and JNDI on 16401.
			server.addService(new A3CMLService("org.objectweb.joram.mom.proxies.tcp.TcpProxyService", "16011"));

			server.addService(new A3CMLService("fr.dyade.aaa.jndi2.server.JndiServer", "16401"));

			config.addServer(server);

			AgentServer.setConfig(config);

			AgentServer.init((short) 1, dirJoram.getAbsolutePath(), null);

			AgentServer.start();
		}
		catch (Exception e2)
		{
			throw new RuntimeException(e2);
		}
	}

	public static void pararFila()
	{
		AgentServer.stop();

		try
		{
			// Waits two seconds after stop; an interrupt ends the wait early and restores the
			// thread's interrupt flag.
			Thread.sleep(2000);
		}
		catch (InterruptedException e)
		{
			LOGGER.trace("Thread interrompida: ", e);

			Thread.currentThread().interrupt();
		}
	}
}
