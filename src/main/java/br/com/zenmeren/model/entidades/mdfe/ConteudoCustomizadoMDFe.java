/*
 * Embeddable pair stored in the owning MDF-e's row: a free-form type label in tipo_xml_customizado
 * and the XML text in xml_customizado. Both are plain strings with no validation here.
 */
package br.com.zenmeren.model.entidades.mdfe;

import java.io.Serializable;

import javax.persistence.Column;
import javax.persistence.Embeddable;
import javax.persistence.Lob;

/**
 * Conteudo customizado que acompanha o MDF-e para a impressao: o tipo do conteudo e o XML.
 */
@Embeddable
public class ConteudoCustomizadoMDFe implements Serializable {

	private static final long serialVersionUID = 1L;

	private String tipoXmlCustomizado;
	private String xmlCustomizado;

	@Column(name = "tipo_xml_customizado")
	public String getTipoXmlCustomizado() {
		return tipoXmlCustomizado;
	}

	public void setTipoXmlCustomizado(String tipoXmlCustomizado) {
		this.tipoXmlCustomizado = tipoXmlCustomizado;
	}

	@Lob
	@Column(name = "xml_customizado")
	public String getXmlCustomizado() {
		return xmlCustomizado;
	}

	public void setXmlCustomizado(String xmlCustomizado) {
		this.xmlCustomizado = xmlCustomizado;
	}
}
