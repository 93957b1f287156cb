// Replacement of the JORAM class fr.dyade.aaa.agent.AgentServer (JORAM is not served by any registry):
// starts, in this JVM, an embedded ActiveMQ broker with the name, host and TCP port of the configured
// server (the TcpProxyService argument) and its data (KahaDB) in the server folder. The JNDI and
// connection manager services have no counterpart: clients reach the queues straight over TCP.
// Start of the broker alone (the server programs don't start it): AgentServer [porta, 16011] [pasta dos dados, s1].
package fr.dyade.aaa.agent;

import fr.dyade.aaa.agent.conf.A3CMLConfig;
import fr.dyade.aaa.agent.conf.A3CMLServer;
import fr.dyade.aaa.agent.conf.A3CMLService;

import java.io.File;

import org.apache.activemq.broker.BrokerService;
import org.apache.activemq.store.kahadb.KahaDBPersistenceAdapter;
import org.apache.log4j.Logger;

public final class AgentServer
{
	private static final Logger LOGGER = Logger.getLogger(AgentServer.class);

	private static final String SERVICO_TCP = "TcpProxyService";

	private static final String TRANSACAO_NAO_PERSISTENTE = "NullTransaction";

	private static A3CMLConfig config;

	private static A3CMLServer servidor;

	private static File diretorio;

	private static BrokerService broker;

	private AgentServer()
	{
	}

	/**
	 * O broker sozinho, como o InicializacaoFila o configura (servidor s1 em localhost), para os programas do
	 * servidor, que nao o iniciam; fica no ar ate o processo terminar.
	 */
	public static void main(String[] args) throws Exception
	{
		// JORAM's own main takes the server id and storage folder as arguments; here the id is
		// always 1.
		A3CMLServer s1 = new A3CMLServer((short) 1, "s1", "localhost");
		s1.addService(new A3CMLService("org.objectweb.joram.mom.proxies.tcp.TcpProxyService", args.length > 0 ? args[0] : "16011"));
		A3CMLConfig nova = new A3CMLConfig();
		nova.addServer(s1);
		setConfig(nova);
		init((short) 1, args.length > 1 ? args[1] : "s1", null);
		start();
		broker.waitUntilStopped();
	}

	public static synchronized void setConfig(A3CMLConfig novaConfig)
	{
		config = novaConfig;
	}

	/**
	 * Chooses the server of the configuration with the given id and its data folder. The third
	 * argument (a logger factory) is not used.
	 */
	public static synchronized void init(short sid, String path, Object loggerFactory) throws Exception
	{
		if (config == null || config.getServer(sid) == null)
		{
			throw new IllegalStateException("Servidor " + sid + " nao configurado");
		}
		servidor = config.getServer(sid);
		diretorio = new File(path);
	}

	public static synchronized void start() throws Exception
	{
		if (servidor == null)
		{
			throw new IllegalStateException("AgentServer nao inicializado");
		}
		if (broker != null && broker.isStarted())
		{
			return;
		}
		A3CMLService tcp = servidor.getService(SERVICO_TCP);
		if (tcp == null)
		{
			throw new IllegalStateException("Servico " + SERVICO_TCP + " nao configurado no servidor " + servidor.getName());
		}
		int porta = Integer.parseInt(tcp.getArgs().trim());

		BrokerService novo = new BrokerService();
		novo.setBrokerName(servidor.getName());
		novo.setUseJmx(false);
		novo.setUseShutdownHook(true);
		novo.setDataDirectoryFile(diretorio);
		String transacao = config.getProperty("Transaction");
		boolean persistente = transacao == null || !transacao.endsWith(TRANSACAO_NAO_PERSISTENTE);
		novo.setPersistent(persistente);
		if (persistente)
		{
			KahaDBPersistenceAdapter kahadb = new KahaDBPersistenceAdapter();
			kahadb.setDirectory(diretorio);
			novo.setPersistenceAdapter(kahadb);
		}
		novo.addConnector("tcp://" + servidor.getHostname() + ":" + porta);
		try
		{
			novo.start();
			if (!novo.waitUntilStarted())
			{
				throw new IllegalStateException("Broker " + servidor.getName() + " nao iniciou");
			}
		}
		catch (Exception e)
		{
			// libera a porta e a trava do armazenamento
			novo.stop();
			throw e;
		}
		broker = novo;
		LOGGER.info("Broker " + servidor.getName() + " iniciado em " + servidor.getHostname() + ":" + porta);
	}

	public static synchronized void stop()
	{
		if (broker == null)
		{
			return;
		}
		try
		{
			broker.stop();
			broker.waitUntilStopped();
		}
		catch (Exception e)
		{
			LOGGER.warn("Falha ao parar o broker: " + e.getMessage(), e);
		}
		broker = null;
	}
}
