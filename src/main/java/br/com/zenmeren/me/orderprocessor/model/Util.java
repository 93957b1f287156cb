package br.com.zenmeren.me.orderprocessor.model;

import br.com.zenmeren.util.Arquivo;

import java.io.File;
import java.io.FileNotFoundException;

public class Util {

	/**
	 * The config dir is the folder holding the anchor file found on the classpath. Inside a jar,
	 * the path contains ".jar!" and has no usable parent folder, so it throws instead. A missing
	 * file is rethrown unchecked.
	 */
	public static File getConfigDir() {
		try {
			File arquivoRes = Arquivo.getArquivoRelativoClasspath("configAnchorNaoApague.txt");
			//se o arquivoRes for do proprio jar, ele vai ter uma estrutura de path estranha
			if (arquivoRes.getAbsolutePath().contains(".jar!")) {
				throw new RuntimeException("Deve haver um arquivo chamado 'configAnchorNaoApague.txt' na pasta config (o conteudo nao importa).");
			}else {
				return arquivoRes.getParentFile();
			}
		} catch (FileNotFoundException e) {
			throw new RuntimeException(e.getMessage(), e);
		}
	}

}
