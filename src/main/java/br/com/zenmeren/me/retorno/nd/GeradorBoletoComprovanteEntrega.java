/*
 * Specializes GeradorBoleto by parsing the incoming text as an NFe XML document, generating only
 * when there is at least one boleto, and pointing at a fixed report template and logo resource
 * path.
 */
package br.com.zenmeren.me.retorno.nd;

import br.com.zenmeren.me.entidade.EBoleto;
import br.com.zenmeren.me.impressao.GeradorBoleto;
import br.inf.portalfiscal.nfe.NFeDocument;

import java.util.List;

import org.apache.xmlbeans.XmlException;
import org.apache.xmlbeans.XmlObject;
import org.apache.xmlbeans.XmlOptions;
import org.slf4j.Logger;
import org.slf4j.LoggerFactory;

public class GeradorBoletoComprovanteEntrega extends GeradorBoleto {

	private static final Logger LOG = LoggerFactory.getLogger(GeradorBoletoComprovanteEntrega.class);
	
	@Override
	protected XmlObject getXmlObject(String xmlMensagemEletronica) {
		
		try {
			XmlOptions xmlOpts = new XmlOptions();
			// Fixing the document type makes the parse yield an NFeDocument, so getNFe can be
			// called on it directly.
			xmlOpts.setDocumentType(NFeDocument.type);
			NFeDocument nfedoc = NFeDocument.Factory.parse(xmlMensagemEletronica, xmlOpts);
			xmlOpts = null;
			return nfedoc.getNFe();
		} catch (XmlException e) {
			// Rethrown unchecked because the overridden signature declares no checked exception.
			throw new RuntimeException(e);
		}
		
	}
	
	@Override
	protected boolean devoGerarBoletos(List<EBoleto> boletos) {
		// An empty list suppresses generation; a null list would throw here.
		return !boletos.isEmpty();
	}
	
	@Override
	public String getJasperPadrao() {
		return "resources/boleto-e-comprovante-de-entrega.jasper";
	}

	@Override
	public String getLogoPadrao() {
		return "resources/logomarca-panarello.jpg";
	}

}
