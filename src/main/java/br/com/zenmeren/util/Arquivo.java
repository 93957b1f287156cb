package br.com.zenmeren.util;

import java.io.ByteArrayInputStream;
import java.io.ByteArrayOutputStream;
import java.io.File;
import java.io.FileNotFoundException;
import java.io.IOException;
import java.io.InputStream;
import java.io.UncheckedIOException;
import java.net.URISyntaxException;
import java.net.URL;
import java.nio.charset.StandardCharsets;
import java.util.List;
import java.util.zip.GZIPInputStream;
import java.util.zip.InflaterInputStream;
import java.util.zip.ZipEntry;
import java.util.zip.ZipInputStream;
import java.util.zip.ZipOutputStream;

import org.apache.commons.io.FileUtils;
import org.apache.commons.io.FilenameUtils;
import org.apache.commons.io.IOUtils;
import org.apache.log4j.Logger;

/**
 * Leitura, gravacao e compactacao de arquivos e recursos do classpath.
 */
public class Arquivo {

	private static final Logger LOGGER = Logger.getLogger(Arquivo.class);

	private static final String UTF_8 = "UTF-8";

	private Arquivo() {
	}

	/**
	 * @throws UncheckedIOException quando o arquivo nao pode ser lido
	 */
	public static String getConteudos(File arquivo) {
		// Read failures surface as UncheckedIOException, so callers need no throws clause.
		return getConteudos(arquivo, UTF_8);
	}

	public static String getConteudos(File arquivo, String codificacao) {
		try {
			return FileUtils.readFileToString(arquivo, codificacao);
		} catch (IOException e) {
			throw new UncheckedIOException(e);
		}
	}

	/**
	 * The stream is closed here even when reading fails, so the caller must not use it afterwards.
	 */
	public static String getConteudos(InputStream is, String codificacao) throws IOException {
		try {
			return IOUtils.toString(is, codificacao);
		} finally {
			IOUtils.closeQuietly(is);
		}
	}

	/** As linhas do arquivo (UTF-8). */
	public static String[] readLines(File arquivo) throws IOException {
		List<String> linhas = FileUtils.readLines(arquivo, UTF_8);
		return linhas.toArray(new String[linhas.size()]);
	}

	public static byte[] toByteArray(File arquivo) throws IOException {
		return FileUtils.readFileToByteArray(arquivo);
	}

	public static byte[] toByteArray(String caminho) throws IOException {
		return toByteArray(new File(caminho));
	}

	/** Grava o texto em UTF-8, criando as pastas que faltam. */
	public static void salvarArquivo(File arquivo, String conteudo) throws IOException {
		salvarArquivo(arquivo, conteudo, UTF_8);
	}

	public static void salvarArquivo(File arquivo, String conteudo, String codificacao) throws IOException {
		FileUtils.writeStringToFile(arquivo, conteudo, codificacao);
	}

	public static void salvarArquivoBinario(File arquivo, byte[] conteudo) throws IOException {
		FileUtils.writeByteArrayToFile(arquivo, conteudo);
	}

	public static void salvarArquivoBinario(File arquivo, InputStream conteudo) throws IOException {
		// A null stream, such as the null getResourceAsStream gives for a missing resource, fails
		// here naming the target file.
		if (conteudo == null) {
			throw new FileNotFoundException("Conteudo inexistente para " + arquivo);
		}
		try {
			FileUtils.copyInputStreamToFile(conteudo, arquivo);
		} finally {
			IOUtils.closeQuietly(conteudo);
		}
	}

	/** Grava o PDF como nome.pdf na pasta, sem sobrescrever um arquivo que ja exista. */
	public static File salvarArquivoPdf(File pasta, byte[] pdf, String nome) {
		try {
			// A path that exists as a regular file makes this throw before anything is written.
			garantirExistencia(pasta, true);
			// If report.pdf is taken, this gives report_1.pdf, then report_2.pdf.
			File arquivo = garantirNaoConflito(new File(pasta, nome + ".pdf"), "_");
			salvarArquivoBinario(arquivo, pdf);
			return arquivo;
		} catch (IOException e) {
			throw new UncheckedIOException(e);
		}
	}

	/** Cria a pasta (diretorio = true) ou o arquivo vazio, com as pastas acima dele. */
	public static void garantirExistencia(File arquivo, boolean diretorio) throws IOException {
		if (diretorio) {
			// mkdirs also returns false when the folder appeared in the meantime; the second
			// isDirectory check accepts that case.
			if (!arquivo.isDirectory() && !arquivo.mkdirs() && !arquivo.isDirectory()) {
				throw new IOException("Nao foi possivel criar a pasta " + arquivo.getAbsolutePath());
			}
		} else if (!arquivo.exists()) {
			// The path is made absolute so that a bare name like "a.txt" still has a parent, the
			// working directory.
			File pai = arquivo.getAbsoluteFile().getParentFile();
			if (pai != null) {
				garantirExistencia(pai, true);
			}
			// createNewFile returns false if the file already exists; only a file that is still
			// missing is an error.
			if (!arquivo.createNewFile() && !arquivo.exists()) {
				throw new IOException("Nao foi possivel criar o arquivo " + arquivo.getAbsolutePath());
			}
		}
	}

	public static void garantirExistencia(File arquivo) throws IOException {
		garantirExistencia(arquivo, false);
	}

	/**
	 * Um arquivo que ainda nao existe: o proprio ou, se ele existir, o mesmo nome com separador e numero antes da
	 * extensao (nome_1.xml, nome_2.xml...).
	 */
	public static File garantirNaoConflito(File arquivo, String separador) {
		File livre = arquivo;
		String base = FilenameUtils.getBaseName(arquivo.getName());
		String extensao = FilenameUtils.getExtension(arquivo.getName());
		// Numbers always count from the original name: nome.xml, nome_1.xml, nome_2.xml. A name
		// without an extension gets no trailing dot. A file that does not exist is returned
		// unchanged.
		for (int i = 1; livre.exists(); i++) {
			livre = new File(arquivo.getParentFile(), base + separador + i + (extensao.isEmpty() ? "" : "." + extensao));
		}
		return livre;
	}

	/**
	 * Tira do caminho um arquivo que ja exista com este nome, renomeando-o para o primeiro nome livre (ver
	 * {@link #garantirNaoConflito(File, String)}). Devolve false quando nao consegue.
	 */
	public static boolean renomearConflitos(File arquivo, String separador) {
		if (!arquivo.exists()) {
			return true;
		}
		// The existing file moves aside so the given name is free; true when nothing was there.
		return arquivo.renameTo(garantirNaoConflito(arquivo, separador));
	}

	public static void renomear(File origem, File destino) {
		// renameTo can fail, for example across file systems; mover then replaces the destination.
		if (!origem.renameTo(destino)) {
			mover(origem, destino);
		}
	}

	/** Move o arquivo, substituindo o destino. */
	public static void mover(File origem, File destino) {
		try {
			// moveFile refuses an existing destination, so it is deleted first; if the move then
			// fails, the old destination is already gone.
			if (destino.exists()) {
				FileUtils.forceDelete(destino);
			}
			FileUtils.moveFile(origem, destino);
		} catch (IOException e) {
			throw new UncheckedIOException(e);
		}
	}

	/**
	 * Renomeia a pasta para pasta_backup (ou pasta_backup_1, _2... se ja existir), ao lado dela. Devolve false quando
	 * nao consegue.
	 */
	public static boolean moverDiretorioBackup(File pasta) {
		File absoluta = pasta.getAbsoluteFile();
		// Example: /dados/fila becomes /dados/fila_backup, or fila_backup_1 if that is taken. The
		// absolute path gives a relative folder a parent.
		File backup = garantirNaoConflito(new File(absoluta.getParentFile(), absoluta.getName() + "_backup"), "_");
		return absoluta.renameTo(backup);
	}

	/** Apaga a pasta com tudo o que ela contem. */
	public static boolean apagarDiretorio(File pasta) {
		try {
			FileUtils.deleteDirectory(pasta);
			return true;
		} catch (IOException e) {
			LOGGER.warn("Nao foi possivel apagar " + pasta + ": " + e.getMessage());
			return false;
		}
	}

	public static File createTempFile(String prefixo, String extensao) throws IOException {
		// File.createTempFile rejects prefixes shorter than 3 characters, so they are padded: "nf"
		// becomes "nf___".
		return File.createTempFile(prefixo.length() < 3 ? prefixo + "___" : prefixo, extensao);
	}

	/** O arquivo temporario e apagado quando o programa termina. */
	public static void trackFile(File arquivo) {
		arquivo.deleteOnExit();
	}

	/** A pasta onde o programa pode gravar: a do usuario. */
	public static File getWritableRootDir() {
		return new File(System.getProperty("user.home"));
	}

	/** O caminho com o separador de pastas deste sistema; vazio da null. */
	public static File getFileSensivelAmbiente(String caminho) {
		if (caminho == null || caminho.trim().isEmpty()) {
			return null;
		}
		// Slashes and backslashes become this system's separator, so a path written on one system
		// opens on another.
		return new File(FilenameUtils.separatorsToSystem(caminho.trim()));
	}

	private static String semBarraInicial(String caminho) {
		// ClassLoader resource names have no leading slash; "/x/y.xml" and "x/y.xml" find the same
		// resource.
		return caminho.startsWith("/") ? caminho.substring(1) : caminho;
	}

	/** A URL de um recurso do classpath, ou null. */
	public static URL getURLRelativaClasspath(String caminho) {
		return Arquivo.class.getClassLoader().getResource(semBarraInicial(caminho));
	}

	public static InputStream getInputStreamRelativoClasspath(String caminho) {
		return Arquivo.class.getClassLoader().getResourceAsStream(semBarraInicial(caminho));
	}

	public static InputStream getInputStreamArquivoEmJar(String caminho) {
		return getInputStreamRelativoClasspath(caminho);
	}

	/**
	 * O recurso do classpath como arquivo. Dentro de um jar o caminho fica como o da URL
	 * ("file:...jar!/..."), que os chamadores reconhecem.
	 */
	public static File getArquivoRelativoClasspath(String caminho) throws FileNotFoundException {
		URL url = getURLRelativaClasspath(caminho);
		if (url == null) {
			throw new FileNotFoundException("Recurso nao encontrado no classpath: " + caminho);
		}
		// Inside a jar the URL is jar:file:...!/..., and the File keeps the file:...jar!/... path,
		// which is not a file on disk.
		if (!"file".equals(url.getProtocol())) {
			return new File(url.getPath());
		}
		try {
			// toURI decodes escapes such as %20 that getPath keeps; getPath is the fallback when
			// the URL is not a valid URI.
			return new File(url.toURI());
		} catch (URISyntaxException e) {
			return new File(url.getPath());
		}
	}

	/** O conteudo (UTF-8) de um recurso do classpath. */
	public static String lerResourceRelativoClasspathString(String caminho) throws IOException {
		InputStream is = getInputStreamRelativoClasspath(caminho);
		if (is == null) {
			throw new FileNotFoundException("Recurso nao encontrado no classpath: " + caminho);
		}
		return getConteudos(is, UTF_8);
	}

	public static String criarStringFromResource(String caminho) throws IOException {
		return lerResourceRelativoClasspathString(caminho);
	}

	/** Compacta o texto (UTF-8) num ZIP com uma entrada do nome dado. */
	public static byte[] zip(String conteudo, int nivel, String nomeEntrada) {
		return zip(conteudo.getBytes(StandardCharsets.UTF_8), nivel, nomeEntrada);
	}

	public static byte[] zip(byte[] conteudo, int nivel, String nomeEntrada) {
		try {
			ByteArrayOutputStream baos = new ByteArrayOutputStream();
			ZipOutputStream zos = new ZipOutputStream(baos);
			// Deflater levels run from 0 to 9, with -1 for the default.
			zos.setLevel(nivel);
			zos.putNextEntry(new ZipEntry(nomeEntrada));
			zos.write(conteudo);
			zos.closeEntry();
			// close writes the ZIP central directory; taking the bytes before it would give an
			// incomplete archive.
			zos.close();
			return baos.toByteArray();
		} catch (IOException e) {
			throw new UncheckedIOException(e);
		}
	}

	/**
	 * O texto (UTF-8) compactado: a primeira entrada de um ZIP, um GZIP ou um fluxo deflate, conforme a assinatura dos
	 * bytes.
	 *
	 * @throws UncheckedIOException quando o conteudo nao esta compactado num desses formatos
	 */
	public static String unzipString(byte[] compactado) {
		// Null in, null out, rather than an exception.
		if (compactado == null) {
			return null;
		}
		try {
			return new String(descompactar(compactado), StandardCharsets.UTF_8);
		} catch (IOException e) {
			throw new UncheckedIOException(e);
		}
	}

	static byte[] descompactar(byte[] compactado) throws IOException {
		InputStream is;
		// "PK" marks a ZIP and 0x1f 0x8b a GZIP, masked with 0xff because Java bytes are signed.
		// Anything else is read as a zlib deflate stream and fails on reading if it is not one. Of
		// a ZIP only the first entry is read.
		if (compactado.length > 1 && compactado[0] == 'P' && compactado[1] == 'K') {
			ZipInputStream zis = new ZipInputStream(new ByteArrayInputStream(compactado));
			// Without this check, an empty ZIP would read as empty text.
			if (zis.getNextEntry() == null) {
				throw new IOException("ZIP sem entradas");
			}
			is = zis;
		} else if (compactado.length > 1 && (compactado[0] & 0xff) == 0x1f && (compactado[1] & 0xff) == 0x8b) {
			is = new GZIPInputStream(new ByteArrayInputStream(compactado));
		} else {
			is = new InflaterInputStream(new ByteArrayInputStream(compactado));
		}
		try {
			return IOUtils.toByteArray(is);
		} finally {
			is.close();
		}
	}
}
