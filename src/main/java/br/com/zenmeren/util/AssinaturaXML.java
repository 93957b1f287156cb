/*
 * Parses an XML string and checks every XML-DSig Signature element against the public key of the
 * X.509 certificate carried in that signature's own KeyInfo, answering false when none exists, on
 * the first failure or on any unmarshal or signature error. getX509Certificate separately opens
 * the client's keystore from DadosCertCliente, either PKCS#12 bytes or file or a PKCS#11 token,
 * and returns the first X.509 certificate whose alias holds a private key.
 */
package br.com.zenmeren.util;

import java.io.ByteArrayInputStream;
import java.io.FileInputStream;
import java.io.IOException;
import java.io.InputStream;
import java.security.GeneralSecurityException;
import java.security.Key;
import java.security.KeyStore;
import java.security.KeyStoreException;
import java.security.Provider;
import java.security.Security;
import java.security.cert.Certificate;
import java.security.cert.X509Certificate;
import java.util.Enumeration;
import java.util.List;

import javax.xml.crypto.AlgorithmMethod;
import javax.xml.crypto.KeySelector;
import javax.xml.crypto.KeySelectorException;
import javax.xml.crypto.KeySelectorResult;
import javax.xml.crypto.XMLCryptoContext;
import javax.xml.crypto.dsig.XMLSignature;
import javax.xml.crypto.dsig.XMLSignatureException;
import javax.xml.crypto.dsig.XMLSignatureFactory;
import javax.xml.crypto.dsig.dom.DOMValidateContext;
import javax.xml.crypto.dsig.keyinfo.KeyInfo;
import javax.xml.crypto.dsig.keyinfo.X509Data;
import javax.xml.crypto.MarshalException;

import org.apache.log4j.Logger;
import org.w3c.dom.Document;
import org.w3c.dom.Element;
import org.w3c.dom.NodeList;
import org.xml.sax.SAXException;

import br.com.zenmeren.util.xml.DOMUtil;

/**
 * Conferencia de assinaturas XML (XML-DSig com o certificado X.509 da propria assinatura) e leitura do certificado do
 * cliente.
 */
public class AssinaturaXML {

	private static final Logger LOGGER = Logger.getLogger(AssinaturaXML.class);

	private AssinaturaXML() {
	}

	/**
	 * Se o XML tem assinatura e todas conferem com o certificado que trazem. Sem assinatura, false.
	 */
	public static boolean isAssinaturaValida(String xml) throws SAXException {
		Document doc = DOMUtil.parse(xml);
		NodeList assinaturas = doc.getElementsByTagNameNS(XMLSignature.XMLNS, "Signature");
		// An unsigned document gives the same false as a bad signature, so callers cannot tell the
		// two apart by the result.
		if (assinaturas.getLength() == 0) {
			return false;
		}
		XMLSignatureFactory fabrica = XMLSignatureFactory.getInstance("DOM");
		try {
			for (int i = 0; i < assinaturas.getLength(); i++) {
				// Each signature gets its own context, anchored at that Signature element, and a
				// fresh selector that takes the key from that signature's KeyInfo.
				DOMValidateContext ctx = new DOMValidateContext(new CertificadoKeySelector(), assinaturas.item(i));
				// Ids must be registered before unmarshal and validate, because same-document
				// references such as URI="#NFe..." resolve only to attributes marked as IDs.
				registrarIds(doc.getDocumentElement(), ctx);
				// o leiaute fiscal usa RSA-SHA1, que a validacao segura do Java 17 recusa
				ctx.setProperty("org.jcp.xml.dsig.secureValidation", Boolean.FALSE);
				if (!fabrica.unmarshalXMLSignature(ctx).validate(ctx)) {
					return false;
				}
			}
			return true;
		} catch (MarshalException | XMLSignatureException e) {
			// validate reports a key selection failure, such as a signature without a certificate,
			// as XMLSignatureException, so it also ends here as a logged warning and false.
			LOGGER.warn("Assinatura invalida: " + e.getMessage());
			return false;
		}
	}

	/** Os atributos Id apontados pelas referencias da assinatura (ex.: infNFe Id="NFe..."). */
	private static void registrarIds(Element elemento, DOMValidateContext ctx) {
		// Recurses over the whole tree from the root and marks only the unnamespaced attribute
		// spelled "Id".
		if (elemento.hasAttribute("Id")) {
			ctx.setIdAttributeNS(elemento, null, "Id");
		}
		NodeList filhos = elemento.getChildNodes();
		for (int i = 0; i < filhos.getLength(); i++) {
			if (filhos.item(i) instanceof Element) {
				registrarIds((Element) filhos.item(i), ctx);
			}
		}
	}

	/**
	 * Returns the public key of the first X509Certificate in any X509Data of the KeyInfo; purpose,
	 * algorithm and context are not consulted.
	 */
	private static class CertificadoKeySelector extends KeySelector {

		@Override
		public KeySelectorResult select(KeyInfo keyInfo, Purpose purpose, AlgorithmMethod method, XMLCryptoContext context)
				throws KeySelectorException {
			if (keyInfo != null) {
				for (Object info : keyInfo.getContent()) {
					if (info instanceof X509Data) {
						for (Object dado : (List<?>) ((X509Data) info).getContent()) {
							if (dado instanceof X509Certificate) {
								final Key chave = ((X509Certificate) dado).getPublicKey();
								return new KeySelectorResult() {

									public Key getKey() {
										return chave;
									}
								};
							}
						}
					}
				}
			}
			throw new KeySelectorException("A assinatura nao traz o certificado X.509");
		}
	}

	/**
	 * O certificado configurado para o cliente: o arquivo PKCS#12 (A1), em bytes ou no caminho, ou o token PKCS#11 (A3),
	 * pela biblioteca e o slot.
	 */
	public static X509Certificate getX509Certificate(DadosCertCliente dados) throws GeneralSecurityException, IOException {
		char[] senha = dados.getKeystorePass() == null ? null : dados.getKeystorePass().toCharArray();
		KeyStore ks;
		// When both are set, the in-memory bytes win over the path; the token branch runs only
		// when neither is set.
		if (dados.getKeystoreByteArray() != null || dados.getKeystorePath() != null) {
			ks = KeyStore.getInstance("PKCS12");
			InputStream is = dados.getKeystoreByteArray() != null ? new ByteArrayInputStream(dados.getKeystoreByteArray())
					: new FileInputStream(dados.getKeystorePath());
			try {
				ks.load(is, senha);
			} finally {
				is.close();
			}
		} else if (dados.getKeystoreDll() != null) {
			// The leading "--" makes configure read the string as the configuration itself rather
			// than a file name; slot 2 gives the name A3-2. The configured provider is used
			// directly and not added to Security.
			Provider pkcs11 = Security.getProvider("SunPKCS11").configure(
					"--name=A3-" + dados.getKeySlot() + "\nlibrary=" + dados.getKeystoreDll() + "\nslot=" + dados.getKeySlot());
			ks = KeyStore.getInstance("PKCS11", pkcs11);
			ks.load(null, senha);
		} else {
			throw new KeyStoreException("Certificado do cliente nao configurado");
		}
		// Aliases are tried in the keystore's enumeration order, so with several keys the first
		// key entry with an X.509 certificate is returned and entries holding only certificates
		// are skipped.
		for (Enumeration<String> aliases = ks.aliases(); aliases.hasMoreElements();) {
			String alias = aliases.nextElement();
			Certificate certificado = ks.getCertificate(alias);
			if (ks.isKeyEntry(alias) && certificado instanceof X509Certificate) {
				return (X509Certificate) certificado;
			}
		}
		throw new KeyStoreException("Nenhum certificado com chave privada no keystore");
	}
}
