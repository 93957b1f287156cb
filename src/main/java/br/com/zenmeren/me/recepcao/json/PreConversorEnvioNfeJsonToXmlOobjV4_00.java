/*
 * Turns an NFe 4.00 JSON message body into Oobj XML through ConversorNfeJsonToXmlOobj, with
 * validation disabled. Unlike the event JSON step, a failed conversion is not passed through: it
 * stops the message with an Oobj schema rejection.
 */
package br.com.zenmeren.me.recepcao.json;

import br.com.zenmeren.dfeholder.enums.VERSAO_ME;
import br.com.zenmeren.me.FORMATO_INTEGRACAO;
import br.com.zenmeren.me.entidade.EConteudoCustomizado;
import br.com.zenmeren.me.entidade.envelope.EMensagemCrua;
import br.com.zenmeren.me.recepcao.AbstractPreConversorEnvioBase;
import br.com.zenmeren.me.recepcao.exception.ConversaoException;
import br.com.zenmeren.me.recepcao.json.conversor.ConversorNfeJsonToXmlOobj;
import br.com.zenmeren.mensagem.MensagemBuilder;

import org.apache.log4j.Logger;

public class PreConversorEnvioNfeJsonToXmlOobjV4_00 extends AbstractPreConversorEnvioBase {

	private static final Logger LOGGER = Logger.getLogger(PreConversorEnvioNfeJsonToXmlOobjV4_00.class);

	/**
	 * One converter per pre-converter instance, created with it and reused for every message.
	 */
	private final ConversorNfeJsonToXmlOobj conversorNfeJsonToXmlOobj = new ConversorNfeJsonToXmlOobj();

	@Override
	protected boolean suportaValidacao() {
		return false;
	}

	@Override
	protected String preConverterParaString(EMensagemCrua emsg, EConteudoCustomizado ecustom) throws ConversaoException {
		LOGGER.debug("Pre-convertendo Json Sefaz em XML Oobj - inicio");

		// The raw content goes to the converter as is, without ExtratorConteudoJsonUtil.
		String json = emsg.getConteudo();
		LOGGER.debug(String.format("JSON: %s", json));

		String xmlOobj;
		try {
			xmlOobj = conversorNfeJsonToXmlOobj.converterNfeJsonToXmlOobj(json);
		} catch (Exception e) {
			LOGGER.error("Não foi possível parsear o conteúdo em formato do Json Oobj. Ignorar esse Pré-Conversor.");
			LOGGER.trace("Causa: ", e.getCause());
			throw new ConversaoException(MensagemBuilder.mensagemRejeicaoFalhaSchemaOobj(), e.getMessage(), e);
		}

		return xmlOobj;
	}

	@Override
	public FORMATO_INTEGRACAO getFormatoEntrada() {
		return FORMATO_INTEGRACAO.NFE_JSON_OOBJ;
	}

	@Override
	public FORMATO_INTEGRACAO getFormatoSaida() {
		return FORMATO_INTEGRACAO.NFE_JSON_OOBJ;
	}

	@Override
	public VERSAO_ME getVersaoME() {
		return VERSAO_ME.NFE_4_00;
	}

}
