/*
 * Represents a distribution query and its response as one procDistDFe document. It is built either
 * by splitting a procDistDFe XML string into its request and response parts or from two already
 * built objects. The string path validates the text, cuts out the two fragments, checks each
 * fragment's document type and parses both through the MDe XBean factory. getXmlText reassembles
 * the wrapper from the two parts' own XML.
 */
package br.com.zenmeren.mde.distdfe.v_1_00;

import br.com.zenmeren.mde.MDeXBeanFactory;
import br.com.zenmeren.mde.distdfe.DistDFe;
import br.com.zenmeren.mde.distdfe.ProcDistDFe;
import br.com.zenmeren.mde.distdfe.RetDistDFe;
import br.com.zenmeren.me.negocio.XbeanParseException;
import br.com.zenmeren.me.reader.TIPO_DOCUMENTO;

import org.apache.commons.lang3.StringUtils;

/**
 * Versão da distribuicaoFe ProcDistDFeInt.
 *
 */
public class ProcDistDFe_1_00 implements ProcDistDFe {

	private final DistDFe distDFe;
	private final RetDistDFe retDistDFe;

	/**
	 * Construtor padrão
	 * 
	 * @param xml - uma sefaz.distdfe.procdistdfe conforme schema liberado pela Sefaz
	 * @throws XbeanParseException 
	 */
	public ProcDistDFe_1_00(String xml) throws XbeanParseException {
		// The checks run in order: blank text, then a missing wrapper name, then document type
		// detection for each fragment. Each check fails with IllegalArgumentException before any
		// parsing happens.
		if (StringUtils.isBlank(xml)) {
			throw new IllegalArgumentException("Xml proc de distribuicao DFe obrigatorio!");
		}
		if (!xml.contains("procDistDFe")) {
			throw new IllegalArgumentException("Xml nao proc de distribuicao DFe!");
		}
		// The fragment runs from the start of the opening tag to the end of the closing tag, so
		// attributes and namespaces on the opening tag are kept. Only the first occurrence of each
		// tag is used.
		String distDFeXml = xml.substring(xml.indexOf("<distDFeInt"),
				xml.indexOf("</distDFeInt>") + 13); //+13 = tamanho do </distDFeInt>

		String retDistDFeXml = xml.substring(xml.indexOf("<retDistDFeInt"),
				xml.indexOf("</retDistDFeInt>") + 16); //+16 = tamanho do </retDistDFeInt>

		// Rejects text that contains the tag names but whose fragments are not the expected
		// document kinds.
		if (!TIPO_DOCUMENTO.DIST_DFE
				.equals(TIPO_DOCUMENTO.identificaTipoDocumento(distDFeXml))) {
			throw new IllegalArgumentException("Xml distDFeXml nao e um DistDFeInt!");
		}

		if (!TIPO_DOCUMENTO.RET_DIST_DFE
				.equals(TIPO_DOCUMENTO.identificaTipoDocumento(retDistDFeXml))) {
			throw new IllegalArgumentException("Xml retDistDFeXml nao e um RetDistDFeInt!");
		}

		MDeXBeanFactory factory = MDeXBeanFactory.getInstance();
		// The request is parsed first because its interested CNPJ is passed into the parsing of
		// the response.
		this.distDFe = factory.getDistDFe(distDFeXml);
		this.retDistDFe = factory.getRetDistDFe(distDFe.getCnpjInteressado(), retDistDFeXml);
	}

	/**
	 * Used when both parts already exist. Nulls are rejected here so that getXmlText and the
	 * getters always have both parts.
	 */
	public ProcDistDFe_1_00(DistDFe distDFe, RetDistDFe retDistDFe) {
		if (distDFe == null) {
			throw new IllegalArgumentException("DistDFe obrigatorio");
		}
		if (retDistDFe == null) {
			throw new IllegalArgumentException("RetDistDFe obrigatorio");
		}

		this.distDFe = distDFe;
		this.retDistDFe = retDistDFe;
	}

	/* (non-Javadoc)
	 * @see br.com.zenmeren.mde.distdfe.ProcDistDFe#getXmlText()
	 */
	@Override
	public String getXmlText() {
		// Places the two parts' XML inside a procDistDFe element that always carries version 1.00,
		// whatever versions the parts declare.
		String xml = new StringBuilder()
				.append("<procDistDFe versao=\"1.00\">")
				.append(this.distDFe.getXmlText())
				.append(this.retDistDFe.getXmlText())
				.append("</procDistDFe>")
				.toString();

		// Each part may carry its own XML declaration. The non-greedy pattern removes each
		// declaration in the combined text separately, and a single UTF-8 declaration followed by
		// CRLF is then placed in front of the trimmed result.
		return new StringBuilder()
				.append("<?xml version=\"1.0\" encoding=\"UTF-8\"?>\r\n")
				.append(
						xml.replaceAll("\\<\\?xml(.+?)\\?\\>", "").trim())
				.toString();
	}

	/* (non-Javadoc)
	 * @see br.com.zenmeren.mde.distdfe.ProcDistDFe#getDistDFe()
	 */
	@Override
	public DistDFe getDistDFe() {
		return this.distDFe;
	}

	/* (non-Javadoc)
	 * @see br.com.zenmeren.mde.distdfe.ProcDistDFe#getRetDistDFe()
	 */
	@Override
	public RetDistDFe getRetDistDFe() {
		return this.retDistDFe;
	}

}
