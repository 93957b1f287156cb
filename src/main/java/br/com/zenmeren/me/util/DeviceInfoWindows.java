/*
 * Reads Windows identifiers by running commands and keeping the last non-blank line of their
 * output: the processor id from wmic, and the last space-separated word that vol prints for drive
 * C:. A fixed marker replaces any empty result.
 */
package br.com.zenmeren.me.util;

import java.io.IOException;
import java.util.Scanner;

import org.apache.commons.lang3.StringUtils;

/**
 * Processador pelo wmic (ProcessorId) e volume pelo numero de serie do disco C: (comando vol).
 */
public class DeviceInfoWindows extends AbstractDeviceInfo
{
	public DeviceInfoWindows()
	{
		super("WINDOWS");
	}

	@Override
	protected String getProcessorID() throws IOException
	{
		log.info("Obtendo Serial do Processador");
		String result = ultimaLinha(new String[] { "wmic", "cpu", "get", "ProcessorId" });
		// If wmic prints only its header, the header is the last line and counts as no id.
		return StringUtils.isNotEmpty(result) && !"ProcessorId".equals(result) ? result : "PROCESSOR-SEM-ID";
	}

	@Override
	protected String getVolumeID() throws IOException
	{
		log.info("Obtendo ID do Volume");
		String result = ultimaLinha(new String[] { "cmd.exe", "/c", "vol", "C:" });
		int espaco = result.lastIndexOf(' ');
		result = espaco >= 0 ? result.substring(espaco + 1) : result;
		return StringUtils.isNotEmpty(result) ? result : "VOLUME-SEM-ID";
	}

	private String ultimaLinha(String[] comando) throws IOException
	{
		Process process = Runtime.getRuntime().exec(comando);
		// Closing the child's stdin right away gives it end-of-input instead of leaving it
		// waiting.
		process.getOutputStream().close();
		String result = "";
		try (Scanner scanner = new Scanner(process.getInputStream()))
		{
			while (scanner.hasNextLine())
			{
				String line = scanner.nextLine().trim();
				log.debug("Linha: [{}]", line);
				if (!line.isEmpty())
				{
					result = line;
				}
			}
		}
		return result;
	}
}
