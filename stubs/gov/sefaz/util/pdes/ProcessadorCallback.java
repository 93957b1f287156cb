/*
 * Substituto da biblioteca externa gov.sefaz.util.pdes (sem artefato em registro publico): quem recebe
 * cada arquivo lido pelo ProcessadorDiretorioEntradaSaidaDaemon.
 */
package gov.sefaz.util.pdes;

import java.io.File;
import java.io.FileFilter;
import java.util.Collection;

public interface ProcessadorCallback extends FileFilter {

	/**
	 * Processa o conteudo de um arquivo aceito. nivel e a profundidade do arquivo abaixo da pasta de
	 * entrada (0 para os arquivos da propria pasta). Uma excecao deixa o arquivo na entrada, para nova
	 * tentativa no proximo intervalo.
	 */
	Collection<RetornoProcessamento> processar(String input, File file, int nivel) throws Exception;
}
