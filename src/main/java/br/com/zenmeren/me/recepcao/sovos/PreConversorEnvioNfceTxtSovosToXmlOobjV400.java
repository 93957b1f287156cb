package br.com.zenmeren.me.recepcao.sovos;

import br.com.zenmeren.dfeholder.enums.MODELO_ME;
import br.com.zenmeren.dfeholder.enums.VERSAO_ME;
import br.com.zenmeren.me.FORMATO_INTEGRACAO;

/**
 * Pre-conversor para converter de Layout de Envio TXT Sovos para XML Oobj NFe v4.00 
 * 
 *
 */
public class PreConversorEnvioNfceTxtSovosToXmlOobjV400 extends AbstractPreConversorEnvioDfeTxtSovosToXmlOobj {

	public PreConversorEnvioNfceTxtSovosToXmlOobjV400() {
		super(VERSAO_ME.NFCE_4_00, MODELO_ME.NFCE);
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
