/*
 * Writes text built from an order into a file inside a fixed output directory. processOrder asks
 * the subclass for the content first and then for the name, which may depend on that content. It
 * resolves the name against outputDir, refuses any target not strictly inside that directory, and
 * saves. IOExceptions, including that refusal, are logged and swallowed, while runtime exceptions
 * from the subclass hooks leave processOrder.
 */
package br.com.zenmeren.me.orderprocessor.impl;

import br.com.zenmeren.me.orderprocessor.model.IOrderProcessor;
import br.com.zenmeren.me.orderprocessor.model.OrderBean;
import br.com.zenmeren.util.Arquivo;

import java.io.File;
import java.io.IOException;

import org.apache.log4j.Logger;

/**
 * Permite escrever em arquivo um conteudo gerado a partir do pedido.
 */
public abstract class AbstractGravaArquivoOrderProcessor<RO, EID> implements IOrderProcessor<RO, EID>{
	private static Logger log = Logger.getLogger(AbstractGravaArquivoOrderProcessor.class);
	private File outputDir;

	public AbstractGravaArquivoOrderProcessor(File dir) {
		super();
		this.outputDir = dir;
	}

	@Override
	public void processOrder(OrderBean<RO, EID>order, String enterpriseIdentifier) {
		try {
			String conteudo = getFileContent(order, enterpriseIdentifier);
			String nome = getName(order, enterpriseIdentifier, conteudo);
			File arquivo = new File(outputDir, nome);
			if (!isDentroDoOutputDir(arquivo)) {
				throw new IOException("Nome de arquivo fora do diretorio de saida: " + nome);
			}
			Arquivo.salvarArquivo(arquivo, conteudo);
		} catch (IOException e) {
			log.error(e.getMessage(), e);
		}
	}

	private boolean isDentroDoOutputDir(File arquivo) throws IOException {
		// A null outputDir makes new File(outputDir, nome) resolve against the working directory,
		// so the base falls back to new File(""), whose canonical form is that same directory.
		File base = (outputDir == null ? new File("") : outputDir).getCanonicalFile();
		File destino = arquivo.getCanonicalFile();
		// Canonical paths resolve .. segments first; Path.startsWith compares whole name elements,
		// so with base /out a sibling /out2 fails, and the base itself is refused.
		return destino.toPath().startsWith(base.toPath()) && !destino.equals(base);
	}

	protected abstract String getName(OrderBean<RO, EID> order, String enterpriseIdentifier, String conteudo);

	protected abstract String getFileContent(OrderBean<RO, EID> order, String enterpriseIdentifier);
}
