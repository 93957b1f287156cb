package br.com.zenmeren.me.recepcao.sovos;

import br.com.zenmeren.dfeholder.enums.MODELO_ME;
import br.com.zenmeren.dfeholder.enums.VERSAO_ME;
import br.com.zenmeren.me.FORMATO_INTEGRACAO;

/**
 * Pre-conversor para converter de Layout de Envio TXT Sovos para XML Oobj NFe v4.00 
 * 
 *
 */
public class PreConversorEnvioCfeV008TxtSovosToNfceXmlOobjV400 extends AbstractPreConversorEnvioDfeTxtSovosToXmlOobj {

	public PreConversorEnvioCfeV008TxtSovosToNfceXmlOobjV400() {
		// Although the class name says NFCe, the source version is CFe 0.08 with model SAT_CFE.
		super(VERSAO_ME.CFE_0_08, MODELO_ME.SAT_CFE);
	}

	@Override
	public FORMATO_INTEGRACAO getFormatoEntrada() {
		return FORMATO_INTEGRACAO.NFCE_TXT_SOVOS;
	}

	@Override
	public FORMATO_INTEGRACAO getFormatoSaida() {
		return FORMATO_INTEGRACAO.NFE_XML_OOBJ;
	}
}
