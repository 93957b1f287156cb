package br.com.zenmeren.util.config;

import java.io.File;
import java.io.FileInputStream;
import java.io.FileOutputStream;
import java.io.IOException;
import java.io.InputStream;
import java.io.OutputStream;
import java.util.Properties;

import org.apache.log4j.Logger;

/**
 * Propriedades de um arquivo .properties. salvar() grava no arquivo; com dynamic, cada leitura
 * recarrega o arquivo se ele mudou desde a ultima leitura.
 */
public class Config
{
	private static final Logger LOG = Logger.getLogger(Config.class);

	private final File arquivo;

	private final Properties propriedades = new Properties();

	private boolean dynamic;

	private long modificacaoLida;

	/**
	 * Le o arquivo, se existir; sem ele a configuracao comeca vazia e salvar() o cria.
	 */
	public Config(File arquivo)
	{
		this.arquivo = arquivo;
		// A missing file leaves the configuration empty.
		recarregar();
	}

	/**
	 * Configuracao so de leitura, lida de um recurso (salvar() grava no arquivo dado).
	 */
	Config(File arquivo, InputStream recurso) throws IOException
	{
		this.arquivo = arquivo;
		// modificacaoLida stays 0, so with dynamic set an existing file would replace these values
		// on the next read.
		propriedades.load(recurso);
	}

	private synchronized void recarregar()
	{
		if (!arquivo.isFile())
		{
			return;
		}
		try (InputStream in = new FileInputStream(arquivo))
		{
			// The file is read into a separate object first, so a failed read keeps the values
			// already loaded.
			Properties lidas = new Properties();
			lidas.load(in);
			propriedades.clear();
			propriedades.putAll(lidas);
			modificacaoLida = arquivo.lastModified();
		}
		catch (IOException e)
		{
			LOG.error("Falha ao ler " + arquivo + ": " + e.getMessage(), e);
		}
	}

	private void atualizar()
	{
		// Checked only when dynamic is set. A reload discards values set but not yet saved.
		if (dynamic && arquivo.isFile() && arquivo.lastModified() != modificacaoLida)
		{
			recarregar();
		}
	}

	public String getProperty(String chave)
	{
		atualizar();
		return propriedades.getProperty(chave);
	}

	public String getProperty(String chave, String padrao)
	{
		atualizar();
		return propriedades.getProperty(chave, padrao);
	}

	/**
	 * Com obrigatoria, a falta da propriedade e um erro.
	 */
	public String getProperty(String chave, boolean obrigatoria)
	{
		String valor = getProperty(chave);
		if (obrigatoria && valor == null)
		{
			throw new IllegalStateException("Propriedade " + chave + " nao configurada em " + arquivo);
		}
		return valor;
	}

	public synchronized void setProperty(String chave, String valor)
	{
		propriedades.setProperty(chave, valor);
	}

	public Properties getProperties()
	{
		atualizar();
		// This is the live object and not a copy, so changes to it affect this configuration.
		return propriedades;
	}

	public synchronized void salvar() throws IOException
	{
		File pasta = arquivo.getAbsoluteFile().getParentFile();
		if (pasta != null && !pasta.isDirectory() && !pasta.mkdirs())
		{
			throw new IOException("Nao consegui criar a pasta " + pasta);
		}
		try (OutputStream out = new FileOutputStream(arquivo))
		{
			propriedades.store(out, null);
		}
		// Recording our own write time keeps the save from causing a reload.
		modificacaoLida = arquivo.lastModified();
	}

	public void setDynamic(boolean dynamic)
	{
		this.dynamic = dynamic;
	}

	public File getArquivo()
	{
		return arquivo;
	}
}
