// Replacement of the JORAM class fr.dyade.aaa.agent.conf.A3CMLConfig (JORAM is not served by any registry):
// holds the servers and global properties that InicializacaoFila gives to AgentServer.
package fr.dyade.aaa.agent.conf;

import java.util.ArrayList;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Map;

public class A3CMLConfig
{
	private final Map<String, String> properties = new LinkedHashMap<String, String>();

	private final List<A3CMLServer> servers = new ArrayList<A3CMLServer>();

	public void addProperty(A3CMLProperty property)
	{
		properties.put(property.getName(), property.getValue());
	}

	public String getProperty(String name)
	{
		return properties.get(name);
	}

	public void addServer(A3CMLServer server)
	{
		servers.add(server);
	}

	public A3CMLServer getServer(short sid)
	{
		for (A3CMLServer server : servers)
		{
			if (server.getSid() == sid)
			{
				return server;
			}
		}
		return null;
	}
}
