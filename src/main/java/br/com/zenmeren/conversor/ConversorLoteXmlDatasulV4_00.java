/*
 * Targets the 4.00 layout: the generated enviNFe carries versao 4.00, parses against the 4.00
 * EnviNFeDocument type, and includes indSinc, which the base always writes as 0.
 */
package br.com.zenmeren.conversor;

import org.apache.xmlbeans.SchemaType;

/**
 * Conversao do lote XML Datasul para o lote SEFAZ no leiaute 4.00.
 */
public class ConversorLoteXmlDatasulV4_00 extends ConversorLoteXmlDatasul {

	public ConversorLoteXmlDatasulV4_00() {
		super();
	}

	public ConversorLoteXmlDatasulV4_00(String xml, long idLote) {
		super(xml, idLote);
	}

	@Override
	protected String getVersao() {
		return "4.00";
	}

	@Override
	protected SchemaType getTipoLote() {
		return br.inf.portalfiscal.nfe4_00.EnviNFeDocument.type;
	}

	@Override
	protected boolean isLoteComIndSinc() {
		return true;
	}
}
