// Replacement of the JORAM class fr.dyade.aaa.agent.conf.A3CMLService (JORAM is not served by any registry):
// a service of an agent server, named by its class, with its start argument (e.g. the TCP port).
package fr.dyade.aaa.agent.conf;

public class A3CMLService
{
	private final String classname;

	private final String args;

	public A3CMLService(String classname, String args)
	{
		this.classname = classname;
		this.args = args;
	}

	public String getClassname()
	{
		return classname;
	}

	public String getArgs()
	{
		return args;
	}
}
