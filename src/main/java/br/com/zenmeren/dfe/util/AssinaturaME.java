/*
 * Signs fiscal XML with the client's certificate, and can check for or strip existing signatures.
 * One getInstance loads the private key from the certificate data; the other only holds a
 * Document, which setDocument can also set. assinar needs both the key and the document. It first
 * collects, in the order of the model's group list, every element of those names that has an Id
 * and no Signature among its siblings, then gives each one an enveloped signature carrying the
 * certificate.
 */
package br.com.zenmeren.dfe.util;

import br.com.zenmeren.dfeholder.enums.MODELO_ME;
import br.com.zenmeren.util.DadosCertCliente;
import br.com.zenmeren.xml.sign.internal.KeyStoreData;
import br.com.zenmeren.xml.sign.internal.KeyStoreRecoverImpl;
import br.com.zenmeren.xml.sign.internal.PrivateKeyRecoverImpl;
import br.com.zenmeren.xml.sign.support.PrivateKeyRecoverException;

import java.io.IOException;
import java.nio.file.Files;
import java.nio.file.Paths;
import java.security.GeneralSecurityException;
import java.security.KeyStore;
import java.security.KeyStoreException;
import java.security.cert.X509Certificate;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.Collections;
import java.util.List;

import javax.xml.crypto.MarshalException;
import javax.xml.crypto.dsig.CanonicalizationMethod;
import javax.xml.crypto.dsig.DigestMethod;
import javax.xml.crypto.dsig.Reference;
import javax.xml.crypto.dsig.SignatureMethod;
import javax.xml.crypto.dsig.SignedInfo;
import javax.xml.crypto.dsig.Transform;
import javax.xml.crypto.dsig.XMLSignature;
import javax.xml.crypto.dsig.XMLSignatureException;
import javax.xml.crypto.dsig.XMLSignatureFactory;
import javax.xml.crypto.dsig.dom.DOMSignContext;
import javax.xml.crypto.dsig.keyinfo.KeyInfo;
import javax.xml.crypto.dsig.keyinfo.KeyInfoFactory;
import javax.xml.crypto.dsig.spec.C14NMethodParameterSpec;
import javax.xml.crypto.dsig.spec.TransformParameterSpec;

import org.apache.log4j.Logger;
import org.apache.xml.security.exceptions.XMLSecurityException;
import org.w3c.dom.Document;
import org.w3c.dom.Element;
import org.w3c.dom.Node;
import org.w3c.dom.NodeList;

/**
 * Assinatura digital (XML-DSig) dos documentos fiscais com o certificado do emitente: cada grupo
 * de informacoes com atributo Id (infNFe, infCte, infMDFe, infEvento, infInut, infCanc) recebe uma
 * assinatura envelopada (C14N, RSA-SHA1, com o certificado), como irma logo apos o grupo.
 */
public class AssinaturaME {

	private static final Logger LOG = Logger.getLogger(AssinaturaME.class);

	/**
	 * Groups signed for each model; a null model, or one that is neither CT-e nor MDF-e, uses the
	 * NF-e list. The list order decides the signing order.
	 */
	private static final List<String> GRUPOS_NFE = Arrays.asList("infNFe", "infEvento", "infInut", "infCanc");
	private static final List<String> GRUPOS_CTE = Arrays.asList("infCte", "infEvento", "infInut", "infCanc");
	private static final List<String> GRUPOS_MDFE = Arrays.asList("infMDFe", "infEvento");

	private final List<String> grupos;
	/**
	 * Set only by the certificate getInstance, and required by assinar.
	 */
	private KeyStore.PrivateKeyEntry chave;
	private Document document;

	private AssinaturaME(MODELO_ME modelo) {
		if (modelo != null && modelo.isCte()) {
			grupos = GRUPOS_CTE;
		} else if (modelo != null && modelo.isMdfe()) {
			grupos = GRUPOS_MDFE;
		} else {
			grupos = GRUPOS_NFE;
		}
	}

	/**
	 * Assinador com o certificado do cliente (A1 pelo arquivo ou bytes, A3 pelo slot e biblioteca).
	 */
	public static AssinaturaME getInstance(MODELO_ME modelo, DadosCertCliente dc) throws GeneralSecurityException, IOException {
		AssinaturaME assinatura = new AssinaturaME(modelo);
		KeyStoreData dados;
		// A1 when bytes or a path are given: the bytes win, and the file is read only when there
		// are none, though the path is still passed along. Otherwise A3, through the library and
		// the numbered slot.
		if (dc.getKeystoreByteArray() != null || dc.getKeystorePath() != null) {
			byte[] conteudo = dc.getKeystoreByteArray() != null ? dc.getKeystoreByteArray() : Files.readAllBytes(Paths.get(dc.getKeystorePath()));
			dados = new KeyStoreData(dc.getKeystorePath(), dc.getKeystorePass(), conteudo);
		} else {
			dados = new KeyStoreData(dc.getKeystoreDll(), dc.getKeystorePass(), Integer.valueOf(dc.getKeySlot()), dc.getKeystoreDll());
		}
		try {
			assinatura.chave = new PrivateKeyRecoverImpl(new KeyStoreRecoverImpl()).load(dados);
		} catch (PrivateKeyRecoverException e) {
			// Rethrown as KeyStoreException so callers see only GeneralSecurityException.
			throw new KeyStoreException(e.getMessage(), e);
		}
		return assinatura;
	}

	/** Assinador sem certificado, para conferir ou remover as assinaturas do documento. */
	public static AssinaturaME getInstance(MODELO_ME modelo, Document document) {
		AssinaturaME assinatura = new AssinaturaME(modelo);
		assinatura.document = document;
		return assinatura;
	}

	public void setDocument(Document document) {
		this.document = document;
	}

	public boolean isAssinado(Document doc) {
		// Checks the document passed in, not the one held; a ds:Signature anywhere in it counts.
		return doc.getElementsByTagNameNS(XMLSignature.XMLNS, "Signature").getLength() > 0;
	}

	/** Assina os grupos do documento que ainda nao tem assinatura. */
	public void assinar() throws XMLSecurityException {
		X509Certificate certificado = (X509Certificate) chave.getCertificate();
		XMLSignatureFactory fabrica = XMLSignatureFactory.getInstance("DOM");
		KeyInfoFactory kif = fabrica.getKeyInfoFactory();
		// One KeyInfo holding the X509 certificate is shared by every signature made in this call.
		KeyInfo keyInfo = kif.newKeyInfo(Collections.singletonList(kif.newX509Data(Collections.singletonList(certificado))));
		try {
			for (Element grupo : getGruposParaAssinar()) {
				List<Transform> transformacoes = new ArrayList<>();
				// The enveloped transform, then inclusive C14N, give the SHA-1 digest of the
				// element referenced as #Id; SignedInfo is signed with RSA-SHA1.
				transformacoes.add(fabrica.newTransform(Transform.ENVELOPED, (TransformParameterSpec) null));
				transformacoes.add(fabrica.newTransform(CanonicalizationMethod.INCLUSIVE, (TransformParameterSpec) null));
				Reference ref = fabrica.newReference("#" + grupo.getAttribute("Id"), fabrica.newDigestMethod(DigestMethod.SHA1, null),
						transformacoes, null, null);
				SignedInfo si = fabrica.newSignedInfo(
						fabrica.newCanonicalizationMethod(CanonicalizationMethod.INCLUSIVE, (C14NMethodParameterSpec) null),
						fabrica.newSignatureMethod(SignatureMethod.RSA_SHA1, null), Collections.singletonList(ref));
				// Inserting before the next sibling puts the Signature right after the group. When
				// the group is the last child, the Signature is appended to the parent, which also
				// lands right after it.
				DOMSignContext ctx = grupo.getNextSibling() != null
						? new DOMSignContext(chave.getPrivateKey(), grupo.getParentNode(), grupo.getNextSibling())
						: new DOMSignContext(chave.getPrivateKey(), grupo.getParentNode());
				// Registers Id as an ID attribute so the #Id reference resolves even when the DOM
				// has no schema declaring it.
				ctx.setIdAttributeNS(grupo, null, "Id");
				fabrica.newXMLSignature(si, keyInfo).sign(ctx);
				LOG.debug("Assinado o grupo " + grupo.getLocalName() + " " + grupo.getAttribute("Id"));
			}
		} catch (GeneralSecurityException | MarshalException | XMLSignatureException e) {
			// A failure stops the loop, and groups already signed keep their signatures in the
			// document.
			throw new XMLSecurityException("Falha na assinatura digital: " + e.getMessage(), e);
		}
	}

	/**
	 * The list is built before any signing, so Signatures added during assinar do not change what
	 * gets signed. A group is skipped when its parent already has a ds:Signature child anywhere,
	 * before or after the group.
	 */
	private List<Element> getGruposParaAssinar() {
		List<Element> lista = new ArrayList<>();
		for (String nome : grupos) {
			NodeList nos = document.getElementsByTagNameNS("*", nome);
			for (int i = 0; i < nos.getLength(); i++) {
				Element grupo = (Element) nos.item(i);
				if (grupo.hasAttribute("Id") && !temAssinaturaIrma(grupo)) {
					lista.add(grupo);
				}
			}
		}
		return lista;
	}

	private static boolean temAssinaturaIrma(Element grupo) {
		for (Node no = grupo.getParentNode().getFirstChild(); no != null; no = no.getNextSibling()) {
			if ("Signature".equals(no.getLocalName()) && XMLSignature.XMLNS.equals(no.getNamespaceURI())) {
				return true;
			}
		}
		return false;
	}

	/** Remove as assinaturas do documento. */
	public void removerAssinaturas() {
		removerAssinaturas(document.getDocumentElement());
	}

	/** Remove as assinaturas (ds:Signature) do elemento e dos seus descendentes. */
	public static void removerAssinaturas(Element elemento) {
		NodeList assinaturas = elemento.getElementsByTagNameNS(XMLSignature.XMLNS, "Signature");
		// Walks backwards because the NodeList is live and each removal shifts the later indices.
		// Only descendants of elemento are searched, not elemento itself.
		for (int i = assinaturas.getLength() - 1; i >= 0; i--) {
			Node assinatura = assinaturas.item(i);
			assinatura.getParentNode().removeChild(assinatura);
		}
	}
}
