// Stand-in for the maker's central service (not had here): the documents that the central would
// distribute to the branches they are addressed to. A user hands it an NF-e nfeProc XML by dropping
// it into a folder (see ServidorCentral's start); the recipient (dest CNPJ or CPF), the access key,
// the environment and the issuer are read from the document, which is put on the central queue
// oobj_nfe_recebeme with the properties that RecebimentoMainBureau reads and "unidade" set to the
// recipient, so only the peripheral that serves that branch takes it. The delivery report that comes
// back (mcs_ac=EP) is recorded by EstadoCentral. Handed files move to "enviados", unreadable ones to
// "rejeitados".
package br.com.zenmeren.central;

import br.com.zenmeren.util.fila.http.ConstantesFilaHttp;

import java.io.File;
import java.io.IOException;
import java.io.StringReader;
import java.nio.charset.StandardCharsets;
import java.nio.file.Files;
import java.nio.file.StandardCopyOption;
import java.util.HashMap;
import java.util.Map;

import org.apache.log4j.Logger;
import org.dom4j.DocumentException;
import org.dom4j.Element;
import org.dom4j.io.SAXReader;
import org.xml.sax.SAXException;

public class DistribuidorRecebimento
{
	private static final Logger LOG = Logger.getLogger(DistribuidorRecebimento.class);

	static final String FILA = "oobj_nfe_recebeme";

	private static final long INTERVALO_MS = 1000L;

	private final FilasCentral filas;

	private final File pasta;

	private volatile boolean parado;

	public DistribuidorRecebimento(FilasCentral filas, File pasta)
	{
		this.filas = filas;
		this.pasta = pasta;
	}

	public void iniciar()
	{
		pasta.mkdirs();
		Thread thread = new Thread(new Runnable()
		{
			@Override
			public void run()
			{
				while (!parado)
				{
					lerPasta();
					try
					{
						Thread.sleep(INTERVALO_MS);
					}
					catch (InterruptedException e)
					{
						return;
					}
				}
			}
		}, "central-" + getClass().getSimpleName());
		thread.setDaemon(true);
		thread.start();
		LOG.info(getDescricao() + " sao lidos da pasta " + pasta.getAbsolutePath());
	}

	public void parar()
	{
		parado = true;
	}

	private void lerPasta()
	{
		File[] arquivos = pasta.listFiles();
		for (File arquivo : arquivos == null ? new File[0] : arquivos)
		{
			// um arquivo ainda sendo copiado fica para a proxima volta
			if (!arquivo.isFile() || !arquivo.getName().toLowerCase().endsWith(getExtensao())
					|| System.currentTimeMillis() - arquivo.lastModified() < INTERVALO_MS)
			{
				continue;
			}
			String destino = "rejeitados";
			try
			{
				enfileirar(new String(Files.readAllBytes(arquivo.toPath()), StandardCharsets.UTF_8));
				destino = "enviados";
			}
			catch (IOException | DocumentException | RuntimeException e)
			{
				LOG.error("Documento " + arquivo.getName() + " nao distribuido: " + e.getMessage());
			}
			try
			{
				File pastaDestino = new File(pasta, destino);
				pastaDestino.mkdirs();
				Files.move(arquivo.toPath(), new File(pastaDestino, arquivo.getName()).toPath(), StandardCopyOption.REPLACE_EXISTING);
			}
			catch (IOException e)
			{
				LOG.error("Falha ao mover " + arquivo.getName() + " para " + destino + ": " + e.getMessage(), e);
			}
		}
	}

	protected String getDescricao()
	{
		return "Documentos destinados as filiais (nfeProc em XML)";
	}

	protected String getExtensao()
	{
		return ".xml";
	}

	protected FilasCentral getFilas()
	{
		return filas;
	}

	/**
	 * O nfeProc na fila, com as propriedades lidas dele.
	 */
	protected void enfileirar(String xml) throws DocumentException, IOException
	{
		SAXReader leitor = new SAXReader();
		try
		{
			leitor.setFeature("http://apache.org/xml/features/disallow-doctype-decl", true);
		}
		catch (SAXException e)
		{
			throw new DocumentException(e);
		}
		Element proc = leitor.read(new StringReader(xml)).getRootElement();
		Element infNFe = "nfeProc".equals(proc.getName()) && proc.element("NFe") != null ? proc.element("NFe").element("infNFe") : null;
		Element dest = infNFe == null ? null : infNFe.element("dest");
		String chave = infNFe == null ? null : String.valueOf(infNFe.attributeValue("Id")).replaceFirst("^NFe", "");
		String destinatario = dest == null ? null : dest.elementTextTrim("CNPJ") != null ? dest.elementTextTrim("CNPJ") : dest.elementTextTrim("CPF");
		if (destinatario == null || !ProcessadorRecepcao.isChaveValida(chave))
		{
			throw new DocumentException("nao e um nfeProc com chave de acesso valida e CNPJ ou CPF do destinatario");
		}
		Element emit = infNFe.element("emit");
		Element infProt = proc.element("protNFe") == null ? null : proc.element("protNFe").element("infProt");
		String cStat = infProt == null ? null : infProt.elementTextTrim("cStat");

		Map<String, Object> propriedades = new HashMap<String, Object>();
		propriedades.put("unidade", destinatario);
		propriedades.put("chaveAcesso", chave);
		propriedades.put("amb", infNFe.element("ide").elementTextTrim("tpAmb"));
		propriedades.put("nomeArquivoEntrada", chave + "-procNFe.xml");
		propriedades.put("cnpjOriginadorEntrega", emit.elementTextTrim("CNPJ") != null ? emit.elementTextTrim("CNPJ") : emit.elementTextTrim("CPF"));
		propriedades.put("gerarDadfe", "100".equals(cStat) || "150".equals(cStat));
		propriedades.put("data_mensagem", System.currentTimeMillis());
		propriedades.values().removeIf(valor -> valor == null);
		Map<String, Object> mensagem = new HashMap<String, Object>();
		mensagem.put("tipo", ConstantesFilaHttp.TIPO_TEXTO);
		mensagem.put("conteudo", xml);
		mensagem.put("propriedades", propriedades);
		filas.enfileirar(FILA, mensagem);
		LOG.info("Documento " + chave + " destinado a " + destinatario + " na fila " + FILA);
	}
}
