/*
 * Substituto da biblioteca externa gov.sefaz.util.pdes (sem artefato em registro publico): thread que le
 * uma pasta com o ProcessadorDiretorioEntradaSaidaDaemon e poe o conteudo de cada arquivo aceito pelo
 * filtro numa fila, com as propriedades do ArquivoPropertyReader ("nome" = nome do arquivo). Os
 * processados vao para <dirTrabalho>/processados/<data>, ou sao excluidos se excluirProcessados.
 */
package gov.sefaz.util.pdes.util;

import br.com.zenmeren.util.fila.Enfileirador;

import gov.sefaz.util.pdes.PARAMETROS;
import gov.sefaz.util.pdes.ProcessadorCallback;
import gov.sefaz.util.pdes.ProcessadorDiretorioEntradaSaidaDaemon;
import gov.sefaz.util.pdes.RetornoProcessamento;

import java.io.File;
import java.io.FileFilter;
import java.util.Collection;
import java.util.HashMap;
import java.util.Map;

import org.apache.log4j.Logger;

public class EnfileiradorArquivos extends Thread implements ProcessadorCallback {

	private static final Logger LOG = Logger.getLogger(EnfileiradorArquivos.class);

	private final Enfileirador enfileirador;
	private final File dirEntrada;
	private final File dirTrabalho;
	private final FileFilter filter;
	private final ArquivoPropertyReader propReader;
	private final boolean excluirProcessados;

	public EnfileiradorArquivos(Enfileirador enfileirador, File dirEntrada, File dirTrabalho, FileFilter filter, ArquivoPropertyReader propReader, boolean excluirProcessados) {
		super("EnfileiradorArquivos-" + dirEntrada.getName());
		this.enfileirador = enfileirador;
		this.dirEntrada = dirEntrada;
		this.dirTrabalho = dirTrabalho;
		this.filter = filter;
		this.propReader = propReader;
		this.excluirProcessados = excluirProcessados;
	}

	@Override
	public void run() {
		Map<PARAMETROS, Object> params = new HashMap<>();
		params.put(PARAMETROS.DIRETORIO_ENTRADA, dirEntrada);
		params.put(PARAMETROS.DIRETORIO_TRABALHO, dirTrabalho);
		params.put(PARAMETROS.ORGANIZAR_PROCESSADOS, true);
		new ProcessadorDiretorioEntradaSaidaDaemon(this, params).run();
	}

	@Override
	public Collection<RetornoProcessamento> processar(String input, File file, int nivel) throws Exception {
		HashMap<String, Object> props = new HashMap<>();
		props.put("nome", file.getName());
		if (propReader != null) {
			propReader.readProperties(input, file, props);
		}
		enfileirador.enfileirar(input, props);
		LOG.info(String.format("Arquivo enfileirado (Fila %s): %s", enfileirador.getNomeFila(), file.getAbsolutePath()));
		if (excluirProcessados && !file.delete()) {
			LOG.warn("Nao pude excluir o arquivo processado " + file.getAbsolutePath());
		}
		return null;
	}

	@Override
	public boolean accept(File pathname) {
		return pathname.isFile() && (filter == null || filter.accept(pathname));
	}
}
