package br.com.zenmeren.dfeholder.enums;

/**
 * Modelos de e-mail de envio de documento e de evento: o codigo (tipo de template personalizado) e o arquivo
 * html padrao.
 */
public enum TemplateEmail {

	/**
	 * Codes 1 to 4 are document templates and 5 to 8 are event templates, both in NF-e, NFC-e,
	 * CT-e, MDF-e order, so each event code is its document code plus 4.
	 */
	ENVIO_NFE(1, "envioNFe.html"),
	ENVIO_NFCE(2, "envioNFCe.html"),
	ENVIO_CTE(3, "envioCTe.html"),
	ENVIO_MDFE(4, "envioMDFe.html"),
	ENVIO_EVT_NFE(5, "eventoNFe.html"),
	ENVIO_EVT_NFCE(6, "eventoNFCe.html"),
	ENVIO_EVT_CTE(7, "eventoCTe.html"),
	ENVIO_EVT_MDFE(8, "eventoMDFe.html");

	private final Integer codigo;
	private final String templateHtml;

	private TemplateEmail(int codigo, String templateHtml) {
		this.codigo = Integer.valueOf(codigo);
		this.templateHtml = templateHtml;
	}

	public Integer getCodigo() {
		return codigo;
	}

	public String getTemplateHtml() {
		return templateHtml;
	}
}
