/*
 * Writes the NFC-e batch built from an order as an XML file named after the order id.
 * getFileContent hands the order to the converter and rethrows its NFeConversionException as a
 * RuntimeException, which the base class does not catch. It then serializes the returned
 * EnviNFeDocument with the shared XmlOptions.
 */
package br.com.zenmeren.me.orderprocessor.impl;

import br.com.zenmeren.me.orderprocessor.model.OrderBean;
import br.com.zenmeren.me.orderprocessor.nfeconvert.AbstractOrderToNFCeConverter;
import br.com.zenmeren.me.orderprocessor.nfeconvert.NFeConversionException;
import br.com.zenmeren.nfe.EnviNFeDocument;

import java.io.File;

import org.apache.xmlbeans.XmlObject;
import org.apache.xmlbeans.XmlOptions;
import org.apache.xmlbeans.XmlTokenSource;

/**
 * Permite escrever em arquivo o lote de NFC-e gerado a partir do pedido.
 */
public class GravaArquivoNFCeOrderProcessor<RAW, EID, RET extends XmlObject> extends AbstractGravaArquivoOrderProcessor<RAW,EID> {
	/**
	 * Shared by every instance and set once in the static block: the default namespace is used and
	 * prefix declarations are reduced by hoisting them outward.
	 */
	private static final XmlOptions opt = new XmlOptions();
	static {
		opt.setUseDefaultNamespace();
		opt.setSaveAggressiveNamespaces();
	}
	private AbstractOrderToNFCeConverter<RAW, EID> converter;
	
	public GravaArquivoNFCeOrderProcessor(File dir, AbstractOrderToNFCeConverter<RAW, EID> converter) {
		super(dir);
		this.converter = converter;
	}

	@Override
	protected String getName(OrderBean<RAW,EID>order, String enterpriseIdentifier, String conteudo) {
		// A null order id yields lotenfce-null.xml, and the same id always maps to the same name.
		return "lotenfce-" + order.getOrderId() + ".xml";
	}

	@Override
	protected String getFileContent(OrderBean<RAW, EID> order, String enterpriseIdentifier) {
		EnviNFeDocument doc; 
		try {
			doc = converter.convertToNFe(enterpriseIdentifier, order);
		} catch (NFeConversionException e) {
			throw new RuntimeException(e.getMessage(), e);
		}
		return xmlText(doc);
	}

	private String xmlText(XmlTokenSource xml) {
		String ret = xml.xmlText(opt);
		// xmlText produces the document without an XML declaration, so one naming UTF-8 is
		// prepended here, followed by a CRLF.
		ret = "<?xml version=\"1.0\" encoding=\"UTF-8\"?>\r\n"+ ret;
		return ret;
	}
}
