/*
 * Turns an NF-e event received as JSON through the HTTP integrator into SEFAZ event text, using
 * what ExtratorConteudoJsonUtil extracts from the raw message. It also declares the formats and
 * event version it handles.
 */
package br.com.zenmeren.me.recepcao.sefaz;

import br.com.zenmeren.dfeholder.enums.VERSAO_ME;
import br.com.zenmeren.me.FORMATO_INTEGRACAO;
import br.com.zenmeren.me.entidade.EConteudoCustomizado;
import br.com.zenmeren.me.entidade.envelope.EMensagemCrua;
import br.com.zenmeren.me.recepcao.AbstractPreConversorEventoNFeBase;
import br.com.zenmeren.me.recepcao.ExtratorConteudoJsonUtil;
import br.com.zenmeren.me.recepcao.exception.ConversaoException;

public class PreConversorEventoNFCeJsonToXmlSefaz extends AbstractPreConversorEventoNFeBase {

	@Override
	protected boolean suportaValidacao() {
		// Validation before conversion is switched off for this input.
		return false;
	}

	@Override
	protected String preConverterParaString(EMensagemCrua emsg, EConteudoCustomizado ecustom) throws ConversaoException {
		return new ExtratorConteudoJsonUtil().extrairConteudoJson(emsg);
	}

	@Override
	public FORMATO_INTEGRACAO getFormatoEntrada() {
		return FORMATO_INTEGRACAO.NFCE_EVENTO_INTEGRADOR_HTTP_SEFAZ;
	}

	@Override
	public FORMATO_INTEGRACAO getFormatoSaida() {
		return FORMATO_INTEGRACAO.NFE_EVENTO_SEFAZ;
	}

	@Override
	public VERSAO_ME getVersaoME() {
		return VERSAO_ME.NFCE_EVENTO_1_00;
	}

}
