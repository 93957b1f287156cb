/*
 * Checks that AssinadorString signs text with the private key of a PKCS12 A1 certificate generated
 * for each test by the JDK keytool, and that the Base64 signature verifies against that
 * certificate's public key. The key store factory reads the file on every call and takes only the
 * base CNPJ from the document. With the wrong password, signing must fail with
 * PrivateKeyRecoverException whose message names that base CNPJ.
 */
package br.com.zenmeren.me.util;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;
import static org.junit.Assert.fail;

import br.com.zenmeren.util.UCpfCnpj;
import br.com.zenmeren.xml.sign.IKeyStoreDataFactory;
import br.com.zenmeren.xml.sign.internal.KeyStoreData;
import br.com.zenmeren.xml.sign.internal.KeyStoreRecoverImpl;
import br.com.zenmeren.xml.sign.internal.PrivateKeyRecoverImpl;
import br.com.zenmeren.xml.sign.support.PrivateKeyRecoverException;

import java.io.File;
import java.io.FileInputStream;
import java.nio.file.Files;
import java.security.KeyStore;
import java.security.Signature;
import java.security.cert.Certificate;

import org.apache.commons.codec.binary.Base64;
import org.junit.Rule;
import org.junit.Test;
import org.junit.rules.TemporaryFolder;

/**
 * Assinatura com o certificado A1 (.p12) do emitente, como o GeradorQRCodeCTeMDFe a usa.
 */
public class AssinadorStringTest {

	@Rule
	public TemporaryFolder temp = new TemporaryFolder();

	/**
	 * Creates a 2048-bit RSA pair under alias emitente, valid 30 days, with the CNPJ after the
	 * colon in the CN; store and key share one password, and a non-zero keytool exit fails the
	 * test.
	 */
	private File gerarA1(String senha) throws Exception {
		File p12 = new File(temp.getRoot(), "a1.p12");
		Process keytool = new ProcessBuilder(System.getProperty("java.home") + "/bin/keytool", "-genkeypair", "-alias", "emitente",
				"-keyalg", "RSA", "-keysize", "2048", "-dname", "CN=EMITENTE:11222333000181", "-validity", "30",
				"-storetype", "PKCS12", "-keystore", p12.getAbsolutePath(), "-storepass", senha, "-keypass", senha)
				.redirectErrorStream(true).start();
		assertEquals(0, keytool.waitFor());
		return p12;
	}

	private static AssinadorString assinador(File p12, String senha) {
		// The lambda cannot throw IOException, so a read failure is rethrown unchecked.
		IKeyStoreDataFactory fabrica = documento -> {
			try {
				return new KeyStoreData(documento.getCnpjBase().getNoMask(), senha, Files.readAllBytes(p12.toPath()));
			} catch (java.io.IOException e) {
				throw new IllegalStateException(e);
			}
		};
		return new AssinadorString(fabrica, new PrivateKeyRecoverImpl(new KeyStoreRecoverImpl()));
	}

	@Test
	public void assinaComAChaveDoA1() throws Exception {
		File p12 = gerarA1("segredo");

		// The result is Base64 text, decoded before verification below.
		String assinatura = assinador(p12, "segredo").sign(new UCpfCnpj("11222333000181"), "chave|1|2", AlgorithmMethod.SHA1_WITH_RSA);

		KeyStore ks = KeyStore.getInstance("PKCS12");
		try (FileInputStream in = new FileInputStream(p12)) {
			ks.load(in, "segredo".toCharArray());
		}
		Certificate cert = ks.getCertificate("emitente");
		Signature verificador = Signature.getInstance("SHA1withRSA");
		verificador.initVerify(cert.getPublicKey());
		// Verifies exactly the same text that was signed; getBytes uses the default charset, which
		// only matters for non-ASCII input.
		verificador.update("chave|1|2".getBytes());
		assertTrue(verificador.verify(Base64.decodeBase64(assinatura)));
	}

	@Test
	public void senhaErradaNaoAbreOCertificado() throws Exception {
		File p12 = gerarA1("segredo");
		try {
			assinador(p12, "errada").sign(new UCpfCnpj("11222333000181"), "x", AlgorithmMethod.SHA256_WITH_RSA);
			fail();
		} catch (PrivateKeyRecoverException e) {
			// 11222333 is the base part of the CNPJ, the first eight digits that the factory uses.
			assertTrue(e.getMessage().contains("11222333"));
		}
	}
}
