// Replacement of the JORAM class fr.dyade.aaa.agent.conf.A3CMLProperty (JORAM is not served by any registry):
// a name/value pair of the agent server configuration.
package fr.dyade.aaa.agent.conf;

public class A3CMLProperty
{
	private final String name;

	private final String value;

	public A3CMLProperty(String name, String value)
	{
		this.name = name;
		this.value = value;
	}

	public String getName()
	{
		return name;
	}

	public String getValue()
	{
		return value;
	}
}
