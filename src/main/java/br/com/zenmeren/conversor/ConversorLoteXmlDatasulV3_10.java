/*
 * Targets the 3.10 layout: the generated enviNFe carries versao 3.10, parses against the 3.10
 * EnviNFeDocument type, and includes indSinc, which the base always writes as 0.
 */
package br.com.zenmeren.conversor;

import org.apache.xmlbeans.SchemaType;

/**
 * Conversao do lote XML Datasul para o lote SEFAZ no leiaute 3.10.
 */
public class ConversorLoteXmlDatasulV3_10 extends ConversorLoteXmlDatasul {

	public ConversorLoteXmlDatasulV3_10() {
		super();
	}

	public ConversorLoteXmlDatasulV3_10(String xml, long idLote) {
		super(xml, idLote);
	}

	@Override
	protected String getVersao() {
		return "3.10";
	}

	@Override
	protected SchemaType getTipoLote() {
		return br.inf.portalfiscal.nfe3_10.EnviNFeDocument.type;
	}

	@Override
	protected boolean isLoteComIndSinc() {
		return true;
	}
}
