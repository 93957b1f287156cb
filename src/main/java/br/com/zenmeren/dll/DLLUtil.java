package br.com.zenmeren.dll;

import java.io.File;
import java.io.FileNotFoundException;
import java.io.IOException;
import java.io.InputStream;
import java.nio.file.Files;
import java.util.ArrayList;
import java.util.Collections;
import java.util.EnumMap;
import java.util.List;
import java.util.Map;

import org.apache.log4j.Logger;

/**
 * Copia os arquivos de uma biblioteca nativa do classpath para uma pasta temporaria
 * (java.io.tmpdir/oobj-dll-<nome>-<n>), de onde ela e carregada, e apaga as copias de execucoes
 * anteriores.
 */
public final class DLLUtil {

	private static final Logger LOG = Logger.getLogger(DLLUtil.class);

	/**
	 * Guarded by the class lock: every method that touches it is static synchronized.
	 */
	private static final Map<DLL, List<File>> ARQUIVOS_TEMPORARIOS = new EnumMap<>(DLL.class);

	private DLLUtil() {
	}

	private static String getPrefixo(DLL dll) {
		// The trailing dash keeps one library's prefix from matching another library whose name
		// starts the same way.
		return "oobj-dll-" + dll.name().toLowerCase() + "-";
	}

	/** Apaga as pastas temporarias desta biblioteca deixadas por carregamentos anteriores. */
	public static synchronized void deleteDLLTempFilesFromPreviousLoads(DLL dll) {
		// Matches every folder with this prefix, including one made earlier in this run by
		// createDLLTempFiles. Call this before making new copies.
		File[] pastas = new File(System.getProperty("java.io.tmpdir")).listFiles(
				f -> f.isDirectory() && f.getName().startsWith(getPrefixo(dll)));
		if (pastas == null) {
			return;
		}
		for (File pasta : pastas) {
			// Only files directly inside the folder are deleted. A folder with subfolders, or with
			// a file still loaded, stays and is only logged.
			File[] arquivos = pasta.listFiles();
			if (arquivos != null) {
				for (File arquivo : arquivos) {
					arquivo.delete();
				}
			}
			if (pasta.delete()) {
				LOG.debug("Apagada copia anterior da DLL " + dll + ": " + pasta.getAbsolutePath());
			} else {
				LOG.warn("Nao pude apagar a copia anterior da DLL " + dll + " (em uso?): " + pasta.getAbsolutePath());
			}
		}
		// Drops the entry so that it never lists files that may have been deleted.
		ARQUIVOS_TEMPORARIOS.remove(dll);
	}

	/** Copia os arquivos da biblioteca para uma nova pasta temporaria. */
	public static synchronized List<File> createDLLTempFiles(DLL dll) throws IOException {
		// A new, uniquely named folder each time, so copies never collide with files still in use.
		File pasta = Files.createTempDirectory(getPrefixo(dll)).toFile();
		List<File> arquivos = new ArrayList<>();
		for (String recurso : dll.getRecursos()) {
			InputStream in = DLLUtil.class.getClassLoader().getResourceAsStream(recurso);
			if (in == null) {
				throw new FileNotFoundException("Arquivo da DLL " + dll + " nao encontrado no classpath: " + recurso);
			}
			// Keeps each file's own name, so dependent libraries find each other by name in the
			// same folder.
			File arquivo = new File(pasta, recurso.substring(recurso.lastIndexOf('/') + 1));
			try {
				Files.copy(in, arquivo.toPath());
			} finally {
				in.close();
			}
			arquivos.add(arquivo);
		}
		// Recorded only when every file was copied. On failure the folder is left for the next
		// cleanup.
		ARQUIVOS_TEMPORARIOS.put(dll, arquivos);
		LOG.info("DLL " + dll + " copiada para " + pasta.getAbsolutePath());
		return arquivos;
	}

	/** Os arquivos copiados pelo ultimo createDLLTempFiles desta biblioteca (vazio se nenhum). */
	public static synchronized List<File> getDLLTempFiles(DLL dll) {
		List<File> arquivos = ARQUIVOS_TEMPORARIOS.get(dll);
		return arquivos != null ? Collections.unmodifiableList(arquivos) : Collections.<File>emptyList();
	}
}
