/*
 * Pre-converts HTTP-integration messages by extracting the JSON content from the raw message with
 * ExtratorConteudoJsonUtil, with validation disabled. It declares NFCe HTTP Oobj input, NFe XML
 * Oobj output and version NFCE_3_10; the NFCe and NFe 4.00 HTTP steps inherit everything but the
 * version.
 */
package br.com.zenmeren.me.recepcao.json;

import br.com.zenmeren.dfeholder.enums.VERSAO_ME;
import br.com.zenmeren.me.FORMATO_INTEGRACAO;
import br.com.zenmeren.me.entidade.EConteudoCustomizado;
import br.com.zenmeren.me.entidade.envelope.EMensagemCrua;
import br.com.zenmeren.me.recepcao.AbstractPreConversorEnvioBase;
import br.com.zenmeren.me.recepcao.ExtratorConteudoJsonUtil;
import br.com.zenmeren.me.recepcao.exception.ConversaoException;

public class PreConversorEnvioNfceJsonToXmlOobjV3_10 extends AbstractPreConversorEnvioBase {

	@Override
	protected boolean suportaValidacao() {
		return false;
	}

	@Override
	protected String preConverterParaString(EMensagemCrua emsg, EConteudoCustomizado ecustom) throws ConversaoException {
		// A new extractor on each call; any ConversaoException it raises is not caught here.
		return new ExtratorConteudoJsonUtil().extrairConteudoJson(emsg);
	}

	@Override
	public FORMATO_INTEGRACAO getFormatoEntrada() {
		return FORMATO_INTEGRACAO.NFCE_INTEGRADOR_HTTP_OOBJ;
	}

	@Override
	public FORMATO_INTEGRACAO getFormatoSaida() {
		return FORMATO_INTEGRACAO.NFE_XML_OOBJ;
	}
	
	@Override
	public VERSAO_ME getVersaoME() {
		return VERSAO_ME.NFCE_3_10;
	}

}
