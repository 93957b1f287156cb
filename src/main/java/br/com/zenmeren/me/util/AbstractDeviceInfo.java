/*
 * Derives a machine identifier. Subclasses supply the processor and volume ids, and
 * getUniqueMachineUUID joins them with the system name given to the constructor as
 * "name|processor|volume". It hashes that UTF-8 text with SHA-256 and packs the first 16 digest
 * bytes into a UUID string.
 */
package br.com.zenmeren.me.util;

import java.io.IOException;
import java.nio.charset.StandardCharsets;
import java.security.MessageDigest;
import java.security.NoSuchAlgorithmException;
import java.util.UUID;

import org.slf4j.Logger;
import org.slf4j.LoggerFactory;

/**
 * Identificador da maquina montado do sistema operacional, do processador e do volume: o resumo SHA-256
 * dos tres, no formato de um UUID.
 */
public abstract class AbstractDeviceInfo implements DeviceInfo
{
	protected final Logger log = LoggerFactory.getLogger(getClass());

	private final String sistemaOperacional;

	protected AbstractDeviceInfo(String sistemaOperacional)
	{
		this.sistemaOperacional = sistemaOperacional;
	}

	protected abstract String getProcessorID() throws IOException;

	protected abstract String getVolumeID() throws IOException;

	@Override
	public String getUniqueMachineUUID() throws IOException, NoSuchAlgorithmException
	{
		String dados = sistemaOperacional + "|" + getProcessorID() + "|" + getVolumeID();
		byte[] resumo = MessageDigest.getInstance("SHA-256").digest(dados.getBytes(StandardCharsets.UTF_8));
		long maisSignificativos = 0;
		long menosSignificativos = 0;
		// Bytes 0-7 fill the high long and bytes 8-15 the low one, big-endian. The & 0xff turns a
		// byte of -1 into 0xff instead of sign-extending it.
		for (int i = 0; i < 8; i++)
		{
			maisSignificativos = (maisSignificativos << 8) | (resumo[i] & 0xff);
			menosSignificativos = (menosSignificativos << 8) | (resumo[i + 8] & 0xff);
		}
		return new UUID(maisSignificativos, menosSignificativos).toString();
	}
}
