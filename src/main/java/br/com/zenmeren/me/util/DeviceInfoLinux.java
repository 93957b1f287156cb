/*
 * Supplies the Linux processor and volume identifiers for the base device-info class by running
 * cat and lsblk and scanning their standard output. When a command yields nothing, it falls back
 * to fixed placeholder strings.
 */
package br.com.zenmeren.me.util;

import java.io.IOException;
import java.util.Scanner;

import org.apache.commons.lang3.StringUtils;

public class DeviceInfoLinux extends AbstractDeviceInfo
{
	public DeviceInfoLinux()
	{
		super("LINUX");
	}

	@Override
	protected String getProcessorID() throws IOException
	{
		log.info("Obtendo Serial do Processador");

		String result = "";

		Process process = Runtime.getRuntime().exec(new String[]
		{ "cat", "/proc/cpuinfo" });

		// The commands read no input, so their standard input is closed at once.
		process.getOutputStream().close();

		Scanner scanner = new Scanner(process.getInputStream());

		{
			while (scanner.hasNext())
			{
				String line = scanner.nextLine();

				log.debug("CPUInfo Linha: [{}]", line);

				if (line.contains("model name"))
				{
					// Keeps the trimmed text after the first colon of the first model name line:
					// "model name : Example CPU" gives "Example CPU".
					result = line.split(":")[1].trim();
					break;
				}
			}
		}

		scanner.close();

		return StringUtils.isNotEmpty(result) ? result : "PROCESSOR-SEM-ID";
	}

	/**
	 * Takes the first filesystem UUID that lsblk lists (its UUID column, with no header line). No
	 * UUID gives "VOLUME-SEM-ID".
	 */
	@Override
	protected String getVolumeID() throws IOException
	{
		log.info("Obtendo ID do Volume");

		String result = "";

		Process process = Runtime.getRuntime().exec(new String[]
		{ "lsblk", "-n", "-o", "UUID" });

		process.getOutputStream().close();

		Scanner scanner = new Scanner(process.getInputStream());

		{
			if (scanner.hasNext())
			{
				// next() skips whitespace, so the blank lines lsblk prints for devices without a
				// UUID are passed over.
				result = scanner.next();
			}

			log.debug("lsblk Linha: [{}]", result);
		}

		scanner.close();

		return StringUtils.isNotEmpty(result) ? result : "VOLUME-SEM-ID";
	}
}
