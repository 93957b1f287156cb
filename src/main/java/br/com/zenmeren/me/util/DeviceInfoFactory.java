/*
 * Returns a new DeviceInfo matching the running operating system.
 */
package br.com.zenmeren.me.util;

public class DeviceInfoFactory
{
	private DeviceInfoFactory()
	{
		throw new IllegalStateException("Classe utilitária");
	}

	public static DeviceInfo getDeviceInfo()
	{
		String os = System.getProperty("os.name");

		// Matched by substring of os.name; any other name, such as Mac OS X, throws
		// UnsupportedOperationException.
		if (os.contains("Windows"))
		{
			return new DeviceInfoWindows();
		}
		else if (os.contains("Linux"))
		{
			return new DeviceInfoLinux();
		}
		else
		{
			throw new UnsupportedOperationException("Sistema operacional não suportado.");
		}
	}
}
