// Replacement of the JORAM class fr.dyade.aaa.agent.conf.A3CMLServer (JORAM is not served by any registry):
// one agent server (id, name, host) and its services.
package fr.dyade.aaa.agent.conf;

import java.util.ArrayList;
import java.util.List;

public class A3CMLServer
{
	private final short sid;

	private final String name;

	private final String hostname;

	private final List<A3CMLService> services = new ArrayList<A3CMLService>();

	public A3CMLServer(short sid, String name, String hostname)
	{
		this.sid = sid;
		this.name = name;
		this.hostname = hostname;
	}

	public void addService(A3CMLService service)
	{
		services.add(service);
	}

	/**
	 * Returns the service whose class name ends with the given suffix, or null.
	 */
	public A3CMLService getService(String sufixoClasse)
	{
		for (A3CMLService service : services)
		{
			if (service.getClassname().endsWith(sufixoClasse))
			{
				return service;
			}
		}
		return null;
	}

	public short getSid()
	{
		return sid;
	}

	public String getName()
	{
		return name;
	}

	public String getHostname()
	{
		return hostname;
	}
}
