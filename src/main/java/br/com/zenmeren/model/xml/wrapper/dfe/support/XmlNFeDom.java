/*
 * Reads NF-e or NFC-e fields along short paths under the block returned by getInf: ide, dest,
 * dest/enderDest and total/ICMSTot. Numbers are parsed here. Each path is a chain of filho calls
 * that passes null along, so a missing group ends as a null value, not an exception. The signature
 * is read from direct children of the wrapped element. setUrlChave is the one method that writes,
 * and it changes the wrapped DOM in place.
 */
package br.com.zenmeren.model.xml.wrapper.dfe.support;

import br.com.zenmeren.model.dfe.support.IDocPessoa;
import br.com.zenmeren.model.xml.wrapper.nfe.IXmlNFe;
import br.com.zenmeren.util.UF;

import org.apache.commons.lang3.StringUtils;
import org.w3c.dom.Element;

/**
 * NF-e ou NFC-e, de qualquer versao.
 */
public class XmlNFeDom extends XmlDFeDom implements IXmlNFe {

	public XmlNFeDom(Element nfe) {
		super(nfe);
	}

	private String dest(String nome) {
		return texto(filho(getInf(), "dest"), nome);
	}

	private String enderDest(String nome) {
		return texto(filho(filho(getInf(), "dest"), "enderDest"), nome);
	}

	private String icmsTot(String nome) {
		return texto(filho(filho(getInf(), "total"), "ICMSTot"), nome);
	}

	/**
	 * Null or blank text gives null. Otherwise Double.valueOf parses it, so "1500.00" becomes
	 * 1500.0, and malformed text throws NumberFormatException.
	 */
	private static Double decimal(String valor) {
		return StringUtils.isBlank(valor) ? null : Double.valueOf(valor);
	}

	@Override
	public Integer getSerie() {
		String serie = ide("serie");
		// A series written as "001" gives 1; text that is not a number throws
		// NumberFormatException.
		return serie != null ? Integer.valueOf(serie) : null;
	}

	@Override
	public Long getNumero() {
		String numero = ide("nNF");
		return numero != null ? Long.valueOf(numero) : null;
	}

	@Override
	public String getDataEmissaoString() {
		// dhEmi is tried before dEmi, so a document that has both reports dhEmi.
		return ide("dhEmi", "dEmi");
	}

	@Override
	public UF getUfRecepcaoType() {
		return UF.fromCodigo(ide("cUF"));
	}

	@Override
	public Double getValorTotal() {
		return decimal(icmsTot("vNF"));
	}

	@Override
	public Double getValorIcms() {
		return decimal(icmsTot("vICMS"));
	}

	@Override
	public IDocPessoa getDocumentoDestinatarioType() {
		// This takes the first of CNPJ, CPF and idEstrangeiro that is present. The anonymous
		// IDocPessoa returns that trimmed text unchanged.
		final String doc = texto(filho(getInf(), "dest"), "CNPJ", "CPF", "idEstrangeiro");
		return doc == null ? null : new IDocPessoa() {
			@Override
			public String getNoMask() {
				return doc;
			}
		};
	}

	@Override
	public String getRazaoSocialDestinatario() {
		return dest("xNome");
	}

	@Override
	public String getInscricaoEstadualDestinatario() {
		return dest("IE");
	}

	@Override
	public String getLogradouroDestinatario() {
		return enderDest("xLgr");
	}

	@Override
	public String getNumeroDestinatario() {
		return enderDest("nro");
	}

	@Override
	public String getBairroDestinatario() {
		return enderDest("xBairro");
	}

	@Override
	public String getNomeMunicipioDestinatario() {
		return enderDest("xMun");
	}

	@Override
	public UF getUfDestinatarioType() {
		return UF.fromSigla(enderDest("UF"));
	}

	@Override
	public String getCepDestinatario() {
		return enderDest("CEP");
	}

	@Override
	public String getTelefoneDestinatario() {
		return enderDest("fone");
	}

	@Override
	public boolean isDocumentoAssinado() {
		// Only a Signature that is a direct child of the wrapped element counts; one nested deeper
		// is not seen.
		return filho(getElemento(), "Signature") != null;
	}

	@Override
	public String getDigestValueSignature() {
		// Each filho step accepts null, so a missing Signature, SignedInfo or Reference makes
		// texto return null.
		Element reference = filho(filho(filho(getElemento(), "Signature"), "SignedInfo"), "Reference");
		return texto(reference, "DigestValue");
	}

	/** urlChave vem depois do qrCode em infNFeSupl. */
	@Override
	public void setUrlChave(String urlChave) {
		Element supl = filho(getElemento(), "infNFeSupl");
		// When infNFeSupl is absent, setQRCode is called with an empty string and the element is
		// looked up again before urlChave is written into it.
		if (supl == null) {
			setQRCode("");
			supl = filho(getElemento(), "infNFeSupl");
		}
		gravar(supl, "urlChave", urlChave, null);
	}
}
