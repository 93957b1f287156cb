package br.com.zenmeren.util;

import java.nio.charset.StandardCharsets;

/**
 * Base64 do conteudo das mensagens (textos em UTF-8).
 */
public class Base64 {

	private Base64() {
	}

	public static String encodeBytes(byte[] bytes) {
		return java.util.Base64.getEncoder().encodeToString(bytes);
	}

	public static String encodeString(String texto) {
		return encodeBytes(texto.getBytes(StandardCharsets.UTF_8));
	}

	/** Os bytes do texto em Base64; quebras de linha e espacos sao ignorados. */
	public static byte[] decodeString(String base64) {
		// The MIME decoder skips line breaks and other characters outside the alphabet, which the
		// basic decoder would reject.
		return java.util.Base64.getMimeDecoder().decode(base64);
	}

	public static String decodeToString(String base64) {
		return new String(decodeString(base64), StandardCharsets.UTF_8);
	}
}
