/*
 * Reads one certificate's holder data. The name is taken from the subject CN, and the CNPJ from
 * the first 14-digit run after the OID_CNPJ bytes in an otherName alternative name. When that
 * yields nothing, the CNPJ is the first 14-digit run in the CN. A subject without a CN gives an
 * empty name, and no match gives a null CNPJ.
 */
package br.com.zenmeren.util.ca;

import java.security.cert.CertificateParsingException;
import java.security.cert.X509Certificate;
import java.util.Collection;
import java.util.List;
import java.util.regex.Matcher;
import java.util.regex.Pattern;

import javax.security.auth.x500.X500Principal;

/**
 * Extrai os dados do titular de um certificado ICP-Brasil: o CNPJ vem do nome alternativo 2.16.76.1.3.3 ou, na
 * falta dele, do CN no formato "RAZAO SOCIAL:CNPJ".
 */
public class Extrator {

	private static final Pattern CN = Pattern.compile("CN=([^,]*)");
	private static final Pattern CNPJ = Pattern.compile("(\\d{14})");
	private static final byte[] OID_CNPJ = { 0x06, 0x05, 0x60, 0x4c, 0x01, 0x03, 0x03 };

	private final X509Certificate certificado;

	public Extrator(X509Certificate certificado) {
		this.certificado = certificado;
	}

	public EDadosCertificado getEDadosCertificado() throws CertificateParsingException {
		EDadosCertificado dados = new EDadosCertificado();
		Matcher cn = CN.matcher(certificado.getSubjectX500Principal().getName(X500Principal.RFC2253));
		String nome = cn.find() ? cn.group(1) : "";
		// "EMPRESA X:12345678000199" gives the name "EMPRESA X", cut at the last colon.
		dados.setNome(nome.contains(":") ? nome.substring(0, nome.lastIndexOf(':')) : nome);
		String cnpj = cnpjNomeAlternativo();
		if (cnpj == null) {
			// The fallback searches the whole CN, including the name part, and takes its first
			// 14-digit run.
			Matcher m = CNPJ.matcher(nome);
			cnpj = m.find() ? m.group(1) : null;
		}
		dados.setCnpj(cnpj);
		return dados;
	}

	/** CNPJ do otherName 2.16.76.1.3.3 (o valor e texto ASCII de 14 digitos dentro do DER). */
	private String cnpjNomeAlternativo() throws CertificateParsingException {
		Collection<List<?>> nomes = certificado.getSubjectAlternativeNames();
		if (nomes == null) {
			return null;
		}
		for (List<?> nome : nomes) {
			// Type 0 entries are otherName, which Java returns as raw DER bytes.
			if (Integer.valueOf(0).equals(nome.get(0)) && nome.get(1) instanceof byte[]) {
				byte[] der = (byte[]) nome.get(1);
				int i = indice(der, OID_CNPJ);
				if (i >= 0) {
					// ISO-8859-1 maps each byte to one char, so ASCII digits after the OID survive
					// whatever the surrounding bytes are.
					Matcher m = CNPJ.matcher(new String(der, i + OID_CNPJ.length, der.length - i - OID_CNPJ.length,
							java.nio.charset.StandardCharsets.ISO_8859_1));
					if (m.find()) {
						return m.group(1);
					}
				}
			}
		}
		return null;
	}

	private static int indice(byte[] dados, byte[] procurado) {
		// Plain byte-by-byte search that returns the first offset, or -1.
		for (int i = 0; i + procurado.length <= dados.length; i++) {
			int j = 0;
			while (j < procurado.length && dados[i + j] == procurado[j]) {
				j++;
			}
			if (j == procurado.length) {
				return i;
			}
		}
		return -1;
	}
}
