package br.com.zenmeren.util;

import java.security.MessageDigest;
import java.security.NoSuchAlgorithmException;

import org.apache.xml.security.c14n.CanonicalizationException;
import org.apache.xml.security.c14n.Canonicalizer;
import org.apache.xml.security.c14n.InvalidCanonicalizerException;
import org.w3c.dom.Document;
import org.w3c.dom.NodeList;

/**
 * DigestValue (SHA-1 do elemento canonicalizado, C14N inclusiva) de um elemento de um documento fiscal, o mesmo que a
 * assinatura XML calcula para a referencia ao elemento.
 */
public class DigestValueUtil {

	static {
		// The XML Security library must be initialised before Canonicalizer.getInstance can find
		// its algorithms.
		org.apache.xml.security.Init.init();
	}

	private DigestValueUtil() {
	}

	/**
	 * @throws IllegalArgumentException quando o documento nao tem o elemento
	 */
	public static byte[] calcularDigest(Document documento, String nomeElemento) {
		NodeList nodes = documento.getElementsByTagNameNS("*", nomeElemento);
		// Falls back to the plain name for documents parsed without namespace awareness, where
		// getElementsByTagNameNS finds nothing.
		if (nodes.getLength() == 0) {
			nodes = documento.getElementsByTagName(nomeElemento);
		}
		if (nodes.getLength() == 0) {
			throw new IllegalArgumentException("Elemento " + nomeElemento + " nao encontrado");
		}
		try {
			// Only the first element with the name is digested, using inclusive C14N without
			// comments, as in the signature reference.
			byte[] canonico = Canonicalizer.getInstance(Canonicalizer.ALGO_ID_C14N_OMIT_COMMENTS).canonicalizeSubtree(
					nodes.item(0));
			return MessageDigest.getInstance("SHA-1").digest(canonico);
		} catch (InvalidCanonicalizerException | CanonicalizationException | NoSuchAlgorithmException e) {
			throw new IllegalStateException("Falha ao calcular o digest de " + nomeElemento, e);
		}
	}

	/** O digest em Base64 (os bytes ASCII do texto). */
	public static byte[] calcularDigestCodificadoEmBase64(Document documento, String nomeElemento) {
		return java.util.Base64.getEncoder().encode(calcularDigest(documento, nomeElemento));
	}
}
