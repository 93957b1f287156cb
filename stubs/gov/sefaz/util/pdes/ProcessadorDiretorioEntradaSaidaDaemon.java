/*
 * Substituto da biblioteca externa gov.sefaz.util.pdes (sem artefato em registro publico): le a pasta de
 * entrada a cada INTERVALO_MS, entrega cada arquivo aceito ao ProcessadorCallback e move o arquivo
 * processado para <DIRETORIO_TRABALHO>/processados; uma vez por dia organiza e limpa as pastas conforme
 * os PARAMETROS. Varias threads podem executar a mesma instancia: cada arquivo vai a uma so.
 */
package gov.sefaz.util.pdes;

import java.io.File;
import java.io.IOException;
import java.nio.charset.Charset;
import java.nio.file.Files;
import java.nio.file.Path;
import java.text.SimpleDateFormat;
import java.util.Arrays;
import java.util.Comparator;
import java.util.Date;
import java.util.HashMap;
import java.util.List;
import java.util.Map;
import java.util.Set;
import java.util.concurrent.ConcurrentHashMap;
import java.util.stream.Collectors;
import java.util.stream.Stream;

import org.apache.log4j.Logger;

public class ProcessadorDiretorioEntradaSaidaDaemon implements Runnable {

	private static final Logger LOG = Logger.getLogger(ProcessadorDiretorioEntradaSaidaDaemon.class);

	private static final long INTERVALO_PADRAO_MS = 1000L;
	private static final long UM_DIA_MS = 24L * 60 * 60 * 1000;
	private static final String PADRAO_DATA = "yyyy-MM-dd";

	private final ProcessadorCallback processador;
	private final Map<PARAMETROS, Object> parametros;
	private final Set<String> emProcessamento = ConcurrentHashMap.newKeySet();
	private String dataUltimaManutencao;

	public ProcessadorDiretorioEntradaSaidaDaemon(ProcessadorCallback processador, Map<PARAMETROS, Object> parametros) {
		this.processador = processador;
		this.parametros = new HashMap<>(parametros);
		if (getPasta(PARAMETROS.DIRETORIO_ENTRADA) == null) {
			throw new IllegalArgumentException("Parametro DIRETORIO_ENTRADA nao informado");
		}
	}

	@Override
	public void run() {
		long intervalo = getLong(PARAMETROS.INTERVALO_MS, INTERVALO_PADRAO_MS);
		if (intervalo <= 0) {
			intervalo = INTERVALO_PADRAO_MS;
		}
		LOG.info("Lendo a pasta de entrada " + getPasta(PARAMETROS.DIRETORIO_ENTRADA).getAbsolutePath() + " a cada " + intervalo + " ms");
		while (!Thread.currentThread().isInterrupted()) {
			try {
				manterPastas();
				processarPasta();
			} catch (RuntimeException e) {
				LOG.error("Falha ao ler a pasta de entrada: " + e.getMessage(), e);
			}
			try {
				Thread.sleep(intervalo);
			} catch (InterruptedException e) {
				Thread.currentThread().interrupt();
			}
		}
		LOG.info("Leitura da pasta de entrada encerrada: " + getPasta(PARAMETROS.DIRETORIO_ENTRADA).getAbsolutePath());
	}

	/**
	 * Uma leitura da pasta de entrada (e das subpastas, se RECURSIVO), dos arquivos mais antigos para
	 * os mais novos.
	 */
	public void processarPasta() {
		File entrada = getPasta(PARAMETROS.DIRETORIO_ENTRADA);
		if (!entrada.isDirectory() && !entrada.mkdirs()) {
			LOG.warn("Pasta de entrada inexistente: " + entrada.getAbsolutePath());
			return;
		}
		processarPasta(entrada, 0);
	}

	private void processarPasta(File pasta, int nivel) {
		File[] arquivos = pasta.listFiles();
		if (arquivos == null) {
			return;
		}
		// a data de cada arquivo e lida uma vez: pode mudar enquanto o ERP grava
		Map<File, Long> datas = new HashMap<>();
		for (File arquivo : arquivos) {
			datas.put(arquivo, arquivo.lastModified());
		}
		Arrays.sort(arquivos, Comparator.comparing(datas::get));
		for (File arquivo : arquivos) {
			if (Thread.currentThread().isInterrupted()) {
				return;
			}
			if (arquivo.isDirectory()) {
				if (getBoolean(PARAMETROS.RECURSIVO)) {
					processarPasta(arquivo, nivel + 1);
				}
			} else if (processador.accept(arquivo) && emProcessamento.add(arquivo.getAbsolutePath())) {
				try {
					// outra thread pode ter acabado de processar e mover o arquivo
					if (arquivo.isFile()) {
						processarArquivo(arquivo, nivel);
					}
				} finally {
					emProcessamento.remove(arquivo.getAbsolutePath());
				}
			}
		}
	}

	private void processarArquivo(File arquivo, int nivel) {
		String conteudo;
		try {
			conteudo = new String(Files.readAllBytes(arquivo.toPath()), getCodificacao());
		} catch (IOException e) {
			LOG.error("Nao pude ler o arquivo " + arquivo.getAbsolutePath() + ": " + e.getMessage(), e);
			return;
		}
		try {
			processador.processar(conteudo, arquivo, nivel);
		} catch (Exception e) {
			LOG.error("Falha ao processar o arquivo " + arquivo.getAbsolutePath() + " (nova tentativa no proximo intervalo): " + e.getMessage(), e);
			return;
		}
		// o processador pode ter excluido ou movido o arquivo
		if (arquivo.exists()) {
			moverParaProcessados(arquivo);
		}
	}

	private void moverParaProcessados(File arquivo) {
		File destino = new File(getPastaTrabalho(), "processados");
		if (getBoolean(PARAMETROS.ORGANIZAR_PROCESSADOS)) {
			destino = new File(destino, formatar(new Date()));
		}
		// mantem as subpastas abaixo da pasta de entrada
		Path relativo = getPasta(PARAMETROS.DIRETORIO_ENTRADA).getAbsoluteFile().toPath().relativize(arquivo.getAbsoluteFile().toPath());
		mover(arquivo, new File(destino, relativo.toString()));
	}

	/**
	 * Uma vez por dia: organiza as pastas de retorno e exclui os arquivos antigos, conforme os
	 * parametros.
	 */
	private synchronized void manterPastas() {
		String hoje = formatar(new Date());
		if (hoje.equals(dataUltimaManutencao)) {
			return;
		}
		dataUltimaManutencao = hoje;
		if (getBoolean(PARAMETROS.EXCLUIR_PROCESSADOS_ANTIGOS)) {
			excluirAntigos(new File(getPastaTrabalho(), "processados"), getLong(PARAMETROS.TEMPO_PARA_EXCLUIR_PROCESSADOS, 0));
		}
		File saida = getPasta(PARAMETROS.DIRETORIO_SAIDA);
		if (saida == null) {
			return;
		}
		File copia = new File(saida.getAbsoluteFile().getParentFile(), saida.getName() + "Copia");
		long diasRetorno = getLong(PARAMETROS.TEMPO_PARA_EXCLUIR_RETORNOCOPIA, 0);
		if (getBoolean(PARAMETROS.ORGANIZAR_RETORNO)) {
			organizar(saida);
		}
		if (getBoolean(PARAMETROS.ORGANIZAR_RETORNOCOPIA)) {
			organizar(copia);
		}
		if (getBoolean(PARAMETROS.EXCLUIR_RETORNO_ANTIGOS)) {
			excluirAntigos(saida, diasRetorno);
		}
		if (getBoolean(PARAMETROS.EXCLUIR_RETORNOCOPIA_ANTIGOS)) {
			excluirAntigos(copia, diasRetorno);
		}
	}

	/**
	 * Move os arquivos de dias anteriores, da raiz da pasta, para subpastas com a data do arquivo.
	 */
	private void organizar(File pasta) {
		File[] arquivos = pasta.listFiles(File::isFile);
		if (arquivos == null) {
			return;
		}
		String hoje = formatar(new Date());
		for (File arquivo : arquivos) {
			String data = formatar(new Date(arquivo.lastModified()));
			if (!data.equals(hoje)) {
				mover(arquivo, new File(new File(pasta, data), arquivo.getName()));
			}
		}
	}

	/**
	 * Exclui os arquivos modificados ha mais de dias dias e as subpastas que ficarem vazias; dias
	 * menor ou igual a zero nao exclui nada.
	 */
	private void excluirAntigos(File pasta, long dias) {
		if (dias <= 0 || !pasta.isDirectory()) {
			return;
		}
		long limite = System.currentTimeMillis() - dias * UM_DIA_MS;
		List<File> itens;
		try (Stream<Path> caminhos = Files.walk(pasta.toPath())) {
			itens = caminhos.sorted(Comparator.reverseOrder()).map(Path::toFile).collect(Collectors.toList());
		} catch (IOException e) {
			LOG.warn("Nao pude listar a pasta " + pasta.getAbsolutePath() + ": " + e.getMessage(), e);
			return;
		}
		for (File item : itens) {
			if (item.equals(pasta)) {
				continue;
			}
			String[] conteudo = item.list();
			if (item.isFile() ? item.lastModified() < limite : conteudo != null && conteudo.length == 0) {
				if (item.delete()) {
					LOG.debug("Excluido: " + item.getAbsolutePath());
				}
			}
		}
	}

	private static void mover(File origem, File destino) {
		File alvo = destino;
		for (int i = 1; alvo.exists(); i++) {
			String nome = destino.getName();
			int ponto = nome.lastIndexOf('.');
			nome = ponto > 0 ? nome.substring(0, ponto) + "_" + i + nome.substring(ponto) : nome + "_" + i;
			alvo = new File(destino.getParentFile(), nome);
		}
		try {
			Files.createDirectories(alvo.getAbsoluteFile().getParentFile().toPath());
			Files.move(origem.toPath(), alvo.toPath());
		} catch (IOException e) {
			LOG.error("Nao pude mover " + origem.getAbsolutePath() + " para " + alvo.getAbsolutePath() + ": " + e.getMessage(), e);
		}
	}

	private static String formatar(Date data) {
		return new SimpleDateFormat(PADRAO_DATA).format(data);
	}

	private File getPastaTrabalho() {
		File trabalho = getPasta(PARAMETROS.DIRETORIO_TRABALHO);
		return trabalho != null ? trabalho : getPasta(PARAMETROS.DIRETORIO_ENTRADA).getAbsoluteFile().getParentFile();
	}

	private Charset getCodificacao() {
		Object codificacao = parametros.get(PARAMETROS.CODIFICACAO);
		if (codificacao == null || codificacao.toString().trim().isEmpty()) {
			return Charset.forName("UTF-8");
		}
		return Charset.forName(codificacao.toString().trim());
	}

	private File getPasta(PARAMETROS parametro) {
		Object valor = parametros.get(parametro);
		if (valor instanceof File) {
			return (File) valor;
		}
		if (valor == null || valor.toString().trim().isEmpty()) {
			return null;
		}
		return new File(valor.toString().trim());
	}

	private boolean getBoolean(PARAMETROS parametro) {
		Object valor = parametros.get(parametro);
		return valor != null && Boolean.parseBoolean(valor.toString().trim());
	}

	private long getLong(PARAMETROS parametro, long padrao) {
		Object valor = parametros.get(parametro);
		if (valor instanceof Number) {
			return ((Number) valor).longValue();
		}
		if (valor == null || valor.toString().trim().isEmpty()) {
			return padrao;
		}
		try {
			return Long.parseLong(valor.toString().trim());
		} catch (NumberFormatException e) {
			LOG.warn("Parametro " + parametro + " invalido (" + valor + "), usando " + padrao);
			return padrao;
		}
	}
}
