package br.com.zenmeren.util;

import java.io.File;
import java.io.FileNotFoundException;
import java.io.IOException;

import org.apache.commons.io.FileUtils;

/**
 * Acha, numa pasta, o arquivo proprio de um CNPJ (prefixo + CNPJ + extensao, ex.: dame-12345678000199.jasper, ou com a
 * raiz do CNPJ), ou senao o arquivo padrao.
 */
public class CnpjPastaResourceFinder {

	private final File pasta;
	private final String prefixo;
	private final String extensao;
	private final File padrao;

	public CnpjPastaResourceFinder(File pasta, String prefixo, String extensao, File padrao) {
		this.pasta = pasta;
		this.prefixo = prefixo;
		this.extensao = extensao;
		this.padrao = padrao;
	}

	private File getArquivo(String documento) {
		// Prefix and extension are used as given, so the extension needs its dot: "dame-" +
		// "12345678000199" + ".jasper".
		return new File(pasta, prefixo + documento + extensao);
	}

	/**
	 * O arquivo do CNPJ, o da raiz do CNPJ ou o padrao, o primeiro que existir.
	 *
	 * @throws FileNotFoundException quando nenhum existe
	 */
	public File getResource(UCpfCnpj cnpj) throws FileNotFoundException {
		if (cnpj != null) {
			File arquivo = getArquivo(cnpj.getNoMask());
			if (arquivo.isFile()) {
				return arquivo;
			}
			// A file named for the CNPJ root serves every CNPJ under that root.
			arquivo = getArquivo(cnpj.getCnpjBase().getNoMask());
			if (arquivo.isFile()) {
				return arquivo;
			}
		}
		// A null CNPJ goes straight to the default file.
		File arquivoPadrao = getResourcePadrao(cnpj);
		if (arquivoPadrao != null && arquivoPadrao.isFile()) {
			return arquivoPadrao;
		}
		throw new FileNotFoundException("Nenhum arquivo " + prefixo + "*" + extensao + " em " + pasta + " para " + cnpj);
	}

	/** O arquivo padrao, de quem nao tem um proprio. */
	public File getResourcePadrao(UCpfCnpj cnpj) {
		return padrao;
	}

	/** Copia o arquivo para ser o proprio do CNPJ. */
	public void saveResource(File arquivo, UCpfCnpj cnpj) throws IOException {
		if (arquivo == null || !arquivo.isFile()) {
			throw new FileNotFoundException("Arquivo inexistente: " + arquivo);
		}
		// Always saved under the full CNPJ, which getResource tries first; an existing file there
		// is overwritten.
		FileUtils.copyFile(arquivo, getArquivo(cnpj.getNoMask()));
	}
}
