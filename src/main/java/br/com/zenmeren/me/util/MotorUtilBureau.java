package br.com.zenmeren.me.util;

import br.com.zenmeren.util.Arquivo;

import java.io.File;
import java.io.FileNotFoundException;

import org.dom4j.Document;
import org.dom4j.DocumentException;
import org.dom4j.DocumentHelper;
import org.dom4j.Element;

public class MotorUtilBureau
{
	public static final String SUFIXO_FILAS_PERIFERICO = "_MTP";

	/**
	 * Fila onde será colocada a mensagem rejeitada.
	 */
	public static final String FILA_MENSAGEM_REJEITADA = "oobj_nfe_mensagensrejeitadas";

	/**
	 * Fila para identificar se uma mensagem é recorrente
	 */
	public static final String FILA_MENSAGEM_RECORRENTE = "oobj_evento_recorrentes";

	/**
	 * Carrega o arquivo XML de configuracao, procurando primeiro na pasta raiz e depois no classpath.
	 *
	 * @param filename O nome do arquivo XML
	 * @param tag A tag, significando o sub-elemento que se quer retornar.
	 */
	public static Element getConfigRoot(String filename, String tag) throws FileNotFoundException, DocumentException
	{
		File f = new File(MTPConfig.getPastaRaiz(), filename);

		if (!f.isFile())
		{
			f = Arquivo.getArquivoRelativoClasspath(filename);

			if (!f.isFile())
			{
				throw new RuntimeException("Arquivo de configuracao nao encontrado: " + f.getAbsolutePath());
			}
		}

		// The file is always read as UTF-8.
		Document conf = DocumentHelper.parseText(Arquivo.getConteudos(f, "UTF-8"));

		Element root = conf.getRootElement();

		if (tag.equals(root.getName()))
		{
			return root;
		}
		else
		{
			return root.element(tag);
		}
	}
}
