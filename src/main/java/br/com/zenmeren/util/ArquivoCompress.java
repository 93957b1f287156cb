package br.com.zenmeren.util;

import java.io.ByteArrayOutputStream;
import java.io.IOException;
import java.io.UncheckedIOException;
import java.nio.charset.StandardCharsets;
import java.util.zip.Deflater;
import java.util.zip.GZIPOutputStream;

/**
 * Compactacao do conteudo das mensagens das filas.
 */
public class ArquivoCompress {

	private static final String NOME_ENTRADA = "conteudo.xml";

	private ArquivoCompress() {
	}

	/** O texto (UTF-8) num ZIP de uma entrada. */
	public static byte[] zip(String conteudo) {
		// Always best compression under a fixed entry name; unzipString reads the first entry
		// whatever its name.
		return Arquivo.zip(conteudo, Deflater.BEST_COMPRESSION, NOME_ENTRADA);
	}

	/** O texto (UTF-8) em GZIP. */
	public static byte[] zipWithGzip(String conteudo) throws IOException {
		ByteArrayOutputStream baos = new ByteArrayOutputStream();
		GZIPOutputStream gzip = new GZIPOutputStream(baos);
		gzip.write(conteudo.getBytes(StandardCharsets.UTF_8));
		// close writes the GZIP trailer; the bytes taken before it would be truncated.
		gzip.close();
		return baos.toByteArray();
	}

	/** Descompacta um ZIP, GZIP ou deflate (ver {@link Arquivo#unzipString(byte[])}). */
	public static String unzipString(byte[] compactado) {
		return Arquivo.unzipString(compactado);
	}

	/**
	 * O texto (UTF-8) de um conteudo GZIP, dado em bytes (como o docZip da distribuicao de DF-e) ou como os caracteres
	 * do seu Base64.
	 */
	public static String decompressGZip(byte[] compactado) throws DecompressBase64Exception {
		try {
			// Bytes with the GZIP signature are used as they are; anything else is decoded as
			// Base64 text, and the result may then be ZIP, GZIP or deflate. Bad Base64 and bad
			// compression both become DecompressBase64Exception.
			boolean gzip = compactado.length > 1 && (compactado[0] & 0xff) == 0x1f && (compactado[1] & 0xff) == 0x8b;
			byte[] bytes = gzip ? compactado : Base64.decodeString(new String(compactado, StandardCharsets.US_ASCII));
			return Arquivo.unzipString(bytes);
		} catch (UncheckedIOException | IllegalArgumentException e) {
			throw new DecompressBase64Exception("Conteudo GZIP invalido", e);
		}
	}
}
