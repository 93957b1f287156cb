/*
 * Pre-converts an NFCe request from the HTTP integration format to the NFCe SEFAZ XML format for
 * version 4.00. The content is extracted from the raw JSON message and returned as the result
 * string. Validation is turned off, so nothing checks the text at this step.
 */
package br.com.zenmeren.me.recepcao.sefaz;

import br.com.zenmeren.dfeholder.enums.VERSAO_ME;
import br.com.zenmeren.me.FORMATO_INTEGRACAO;
import br.com.zenmeren.me.entidade.EConteudoCustomizado;
import br.com.zenmeren.me.entidade.envelope.EMensagemCrua;
import br.com.zenmeren.me.recepcao.AbstractPreConversorEnvioBase;
import br.com.zenmeren.me.recepcao.ExtratorConteudoJsonUtil;
import br.com.zenmeren.me.recepcao.exception.ConversaoException;

public class PreConversorEnvioNfceIntegracaoHttpJsonToXmlSefazV4_00 extends AbstractPreConversorEnvioBase {

	@Override
	protected boolean suportaValidacao() {
		return false;
	}

	@Override
	protected String preConverterParaString(EMensagemCrua emsg, EConteudoCustomizado ecustom) throws ConversaoException {
		// A new extractor per call, so no state carries over between messages.
		return new ExtratorConteudoJsonUtil().extrairConteudoJson(emsg);
	}

	@Override
	public FORMATO_INTEGRACAO getFormatoEntrada() {
		return FORMATO_INTEGRACAO.NFCE_INTEGRADOR_HTTP_SEFAZ;
	}

	@Override
	public FORMATO_INTEGRACAO getFormatoSaida() {
		return FORMATO_INTEGRACAO.NFCE_XML_SEFAZ;
	}

	@Override
	public VERSAO_ME getVersaoME() {
		return VERSAO_ME.NFCE_4_00;
	}
}
