/*
 * Reads a fiscal document (NFe, CTe, MDFe, CFe) straight from its DOM element, with no per-version
 * binding. The constructor fixes the child returned by filhoPorPrefixo(dfe, "inf") as the info
 * group. Getters read text from that group's ide, emit and emit/enderEmit children through the
 * XmlDom helpers and turn it into integers or enums. The QR Code lives in a supplementary group
 * named after the root element, and setQRCode edits the shared DOM in place, so a later
 * getXmlObject call sees the change.
 */
package br.com.zenmeren.model.xml.wrapper.dfe.support;

import br.com.zenmeren.dfeholder.enums.MODELO_ME;
import br.com.zenmeren.dfeholder.enums.TIPO_AMBIENTE;
import br.com.zenmeren.dfeholder.enums.TIPO_EMISSAO;
import br.com.zenmeren.dfeholder.enums.VERSAO_ME;
import br.com.zenmeren.dfeholder.util.ChaveAcesso;
import br.com.zenmeren.model.xml.wrapper.dfe.IXmlDFe;
import br.com.zenmeren.util.UCpfCnpj;
import br.com.zenmeren.util.UF;

import org.apache.commons.lang3.StringUtils;
import org.apache.xmlbeans.XmlException;
import org.apache.xmlbeans.XmlObject;
import org.w3c.dom.Element;

/**
 * Documento fiscal (NFe, CTe, MDFe, CFe) lido do seu grupo inf* (infNFe, infCte ...), de qualquer
 * versao. O QR Code e gravado no grupo suplementar (infNFeSupl, infCTeSupl, infMDFeSupl).
 */
public class XmlDFeDom extends XmlDom implements IXmlDFe {

	private final Element inf;

	public XmlDFeDom(Element dfe) {
		super(dfe);
		// The element must hold this group, because getChaveAcessoType and getVersao dereference
		// inf directly.
		this.inf = filhoPorPrefixo(dfe, "inf");
	}

	/** O elemento do documento: o proprio, ou o primeiro descendente que tenha um grupo inf*. */
	public static Element localizarDFe(Element raiz) {
		// The search is depth-first in document order, and the first hit wins. For an nfeProc, the
		// NFe child holds infNFe, so it is returned before protNFe is ever visited. The result is
		// null when nothing in the tree qualifies.
		if (filhoPorPrefixo(raiz, "inf") != null) {
			return raiz;
		}
		for (Element e = primeiroFilho(raiz); e != null; e = proximo(e)) {
			Element achado = localizarDFe(e);
			if (achado != null) {
				return achado;
			}
		}
		return null;
	}

	protected Element getInf() {
		return inf;
	}

	protected String ide(String... nomes) {
		return texto(filho(inf, "ide"), nomes);
	}

	protected String emit(String nome) {
		return texto(filho(inf, "emit"), nome);
	}

	protected String enderEmit(String nome) {
		return texto(filho(filho(inf, "emit"), "enderEmit"), nome);
	}

	private static Integer inteiro(String valor) {
		// A blank or null value gives null. Otherwise the trimmed text is parsed, so " 55 " yields
		// 55, while non-digit text throws NumberFormatException.
		return StringUtils.isBlank(valor) ? null : Integer.valueOf(valor.trim());
	}

	@Override
	public ChaveAcesso getChaveAcessoType() {
		// Only the digits of Id are kept, so a letter prefix followed by 44 digits becomes the
		// 44-digit key. DOM reads a missing Id as an empty string, which yields null.
		String id = inf.getAttribute("Id").replaceAll("\\D", "");
		return id.isEmpty() ? null : new ChaveAcesso(id);
	}

	@Override
	public Integer getModelo() {
		return inteiro(ide("mod"));
	}

	@Override
	public MODELO_ME getModeloType() {
		return MODELO_ME.fromCodigo(ide("mod"));
	}

	@Override
	public String getVersao() {
		return inf.getAttribute("versao");
	}

	@Override
	public VERSAO_ME getVersaoType() {
		return VERSAO_ME.from(getVersao(), getModeloType());
	}

	@Override
	public Integer getTipoAmbiente() {
		return inteiro(ide("tpAmb"));
	}

	@Override
	public TIPO_AMBIENTE getTipoAmbienteType() {
		return TIPO_AMBIENTE.fromValue(ide("tpAmb"));
	}

	@Override
	public TIPO_EMISSAO getTipoEmissaoType() {
		String tpEmis = ide("tpEmis");
		return tpEmis == null ? null : TIPO_EMISSAO.fromValue(tpEmis, getModeloType());
	}

	@Override
	public UCpfCnpj getDocumentoEmitenteType() {
		// CNPJ wins. CPF is read only when CNPJ is absent, and the result is null when neither
		// exists.
		String doc = StringUtils.defaultString(emit("CNPJ"), emit("CPF"));
		return doc != null ? new UCpfCnpj(doc) : null;
	}

	@Override
	public String getRazaoSocialEmitente() {
		return emit("xNome");
	}

	@Override
	public String getInscricaoEstadualEmitente() {
		return emit("IE");
	}

	@Override
	public String getLogradouroEmitente() {
		return enderEmit("xLgr");
	}

	@Override
	public String getNumeroEmitente() {
		return enderEmit("nro");
	}

	@Override
	public String getBairroEmitente() {
		return enderEmit("xBairro");
	}

	@Override
	public String getNomeMunicipioEmitente() {
		return enderEmit("xMun");
	}

	@Override
	public UF getUfEmitenteType() {
		return UF.fromSigla(enderEmit("UF"));
	}

	@Override
	public String getCepEmitente() {
		return enderEmit("CEP");
	}

	@Override
	public String getTelefoneEmitente() {
		return enderEmit("fone");
	}

	/** infNFeSupl, infCTeSupl, infMDFeSupl. */
	private String getNomeSupl() {
		return "inf" + getElemento().getLocalName() + "Supl";
	}

	/** qrCode na NF-e, qrCodCTe no CT-e, qrCodMDFe no MDF-e. */
	private String getNomeQRCode() {
		String raiz = getElemento().getLocalName();
		return "NFe".equals(raiz) ? "qrCode" : "qrCod" + raiz;
	}

	@Override
	public String getQRCode() {
		return texto(filho(getElemento(), getNomeSupl()), getNomeQRCode());
	}

	@Override
	public void setQRCode(String qrCode) {
		Element supl = filho(getElemento(), getNomeSupl());
		if (supl == null) {
			// The new group goes right after the info group. If inf is the last child, its next
			// sibling is null and insertBefore appends instead.
			supl = novoElemento(getNomeSupl());
			getElemento().insertBefore(supl, inf.getNextSibling());
		}
		gravar(supl, getNomeQRCode(), qrCode, null);
	}

	/** Um elemento no namespace (e com o prefixo) do documento. */
	protected Element novoElemento(String nome) {
		// Reusing the root's namespace and prefix keeps the new element in the document's
		// namespace rather than leaving it unqualified.
		String prefixo = getElemento().getPrefix();
		return getElemento().getOwnerDocument().createElementNS(getElemento().getNamespaceURI(),
				prefixo == null ? nome : prefixo + ":" + nome);
	}

	/** Grava o texto no filho com o nome, criando-o antes de antesDe (ou no fim) se nao existir. */
	protected void gravar(Element pai, String nome, String valor, String antesDe) {
		Element e = filho(pai, nome);
		if (e == null) {
			e = novoElemento(nome);
			Element ref = antesDe != null ? filho(pai, antesDe) : null;
			pai.insertBefore(e, ref);
		}
		// setTextContent replaces any existing children with a single text node, and a null value
		// leaves the element empty.
		e.setTextContent(valor);
	}

	@Override
	public XmlObject getXmlObject() {
		try {
			// Builds a new XMLBeans object from the current DOM, so edits made earlier through
			// setQRCode are included. A parse failure is rethrown as an unchecked
			// IllegalStateException.
			return XmlObject.Factory.parse(getElemento());
		} catch (XmlException e) {
			throw new IllegalStateException("XML do documento invalido: " + e.getMessage(), e);
		}
	}
}
