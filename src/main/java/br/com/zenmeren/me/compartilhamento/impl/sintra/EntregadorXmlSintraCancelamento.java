/*
 * Extracts the CT-e access key from a cancellation XML, either straight from the raw text through
 * ChaveAcessoUtil or by parsing it with XMLBeans. The parsing path picks the layout by PROC_TYPE
 * version: only version 1.04 procCancCTe and version 2.00 procEventoCTe are read. Every other
 * version, and any parse failure, becomes an IllegalArgumentException.
 */
package br.com.zenmeren.me.compartilhamento.impl.sintra;

import br.com.zenmeren.dfeholder.util.ChaveAcesso;
import br.com.zenmeren.me.reader.PROC_TYPE;
import br.com.zenmeren.model.xml.wrapper.support.ChaveAcessoUtil;
import br.inf.portalfiscal.cte1_04.ProcCancCTeDocument;
import br.inf.portalfiscal.cte2_00.ProcEventoCTeDocument;

import org.apache.log4j.Logger;
import org.apache.xmlbeans.XmlException;
import org.apache.xmlbeans.XmlOptions;

public class EntregadorXmlSintraCancelamento {

	private static final Logger LOG = Logger.getLogger(EntregadorXmlSintraCancelamento.class);
	
	public ChaveAcesso obterChaveAcessoFromXMLCancelamento(String xml, PROC_TYPE tipoDoc, boolean isCancelamento, boolean isEventoCancelamento, boolean fazerParse) throws IllegalArgumentException {

		// Without parsing, tipoDoc and both flags are ignored, and the key is whatever
		// ChaveAcessoUtil finds in the text.
		if (fazerParse) {
			LOG.info("Obtendo chave de acesso do XML com parse");
			return obterChaveAcessoFromXMLCancelamentoComParse(xml, tipoDoc, isCancelamento, isEventoCancelamento);
		} else {
			LOG.info("Obtendo chave de acesso do XML sem parse");
			String chAcessoStr = ChaveAcessoUtil.getChaveAcessoFromXML(xml);
			return new ChaveAcesso(chAcessoStr);
		}
	}

	private ChaveAcesso obterChaveAcessoFromXMLCancelamentoComParse(String xml, PROC_TYPE tipoDoc, boolean isCancelamento, boolean isEventoCancelamento) throws IllegalArgumentException {
		
		LOG.info(new StringBuilder().append("Eh um cancelamento? ").append(isCancelamento).toString());
		LOG.info(new StringBuilder().append("Eh um evento de cancelamento? ").append(isEventoCancelamento).toString());
		// isCancelamento is tested first, so if both flags are true the procCancCTe layout is
		// used.
		if (isCancelamento) {
			switch (tipoDoc.getVersaoMe()) {
				case CTE_1_04:
					return getChaveAcessoFromXmlProcCancCTe104(xml);
				default:
					throw new IllegalArgumentException(new StringBuilder().append("Versao de cancelamento nao reconhecida: ").append(tipoDoc.getVersaoMe()).toString());
			}
		} else if (isEventoCancelamento) {
			switch (tipoDoc.getVersaoMe()) {
				case CTE_2_00:
					return getChaveAcessoFromXmlProcEventoCTe200(xml);
				default:
					throw new IllegalArgumentException(new StringBuilder().append("Versao de evento nao reconhecida: ").append(tipoDoc.getVersaoMe()).toString());
			}
		} else {
			throw new IllegalArgumentException("XML de cancelamento nao eh procCancCTe e nem procEventoCTe.");
		}
	}
	
	private ChaveAcesso getChaveAcessoFromXmlProcEventoCTe200(String xml) {
		
		try {
			// The document type is set explicitly in the options, and the key is read from the
			// event's infEvento/chCTe.
			ProcEventoCTeDocument procEvento = ProcEventoCTeDocument.Factory.parse(xml, new XmlOptions().setDocumentType(ProcEventoCTeDocument.type));
			return new ChaveAcesso(procEvento.getProcEventoCTe().getEventoCTe().getInfEvento().getChCTe());
		} catch (XmlException e) {
			// Converting the checked XmlException keeps the method within its declared
			// IllegalArgumentException, which the caller wraps into a delivery failure.
			throw new IllegalArgumentException("XML de evento nao parseavel!");
		}
	}

	private ChaveAcesso getChaveAcessoFromXmlProcCancCTe104(String xml) {
		
		try {
			// Parsed without options; the key comes from infCanc/chCTe of the version 1.04
			// cancellation.
			ProcCancCTeDocument procCanc = ProcCancCTeDocument.Factory.parse(xml);
			return new ChaveAcesso(procCanc.getProcCancCTe().getCancCTe().getInfCanc().getChCTe());
		} catch (XmlException e) {
			throw new IllegalArgumentException("XML de cancelamento nao parseavel!");
		}
	}
}
