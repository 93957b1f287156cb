package br.com.zenmeren.conversor;

import org.apache.xmlbeans.SchemaType;

/**
 * Conversao do lote XML Datasul para o lote SEFAZ no leiaute 2.00.
 */
public class ConversorLoteXmlDatasulV2_00 extends ConversorLoteXmlDatasul {

	public ConversorLoteXmlDatasulV2_00() {
		super();
	}

	public ConversorLoteXmlDatasulV2_00(String xml, long idLote) {
		super(xml, idLote);
	}

	/**
	 * The 2.00 lote uses the nfe2_00 types and, like 1.10, carries no indSinc.
	 */
	@Override
	protected String getVersao() {
		return "2.00";
	}

	@Override
	protected SchemaType getTipoLote() {
		return br.inf.portalfiscal.nfe2_00.EnviNFeDocument.type;
	}
}
