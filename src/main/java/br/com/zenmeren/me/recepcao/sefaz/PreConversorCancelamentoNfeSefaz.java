/*
 * Pre-converts a SEFAZ-format NFe cancellation into the OOBJ XML form for event version 1.00, with
 * validation turned off. Parsing is delegated to a cancellation converter built with no rules,
 * whose CancNFeDocument is serialized back to text.
 */
package br.com.zenmeren.me.recepcao.sefaz;

import br.com.zenmeren.dfeholder.enums.VERSAO_ME;
import br.com.zenmeren.me.FORMATO_INTEGRACAO;
import br.com.zenmeren.me.entidade.EConteudoCustomizado;
import br.com.zenmeren.me.entidade.envelope.EMensagemCrua;
import br.com.zenmeren.me.recepcao.AbstractPreConversorCancelamentoBase;
import br.com.zenmeren.me.recepcao.exception.ConversaoException;
import br.com.zenmeren.mensagem.MensagemBuilder;
import br.com.zenmeren.nfe.CancNFeDocument;
import br.com.zenmeren.nfe.util.XmlBeanUtil;

public class PreConversorCancelamentoNfeSefaz extends AbstractPreConversorCancelamentoBase {

	@Override
	public FORMATO_INTEGRACAO getFormatoEntrada() {
		return FORMATO_INTEGRACAO.NFE_LOTE_SEFAZ;
	}

	@Override
	public FORMATO_INTEGRACAO getFormatoSaida() {
		return FORMATO_INTEGRACAO.NFE_XML_OOBJ;
	}

	@Override
	public VERSAO_ME getVersaoME() {
		return VERSAO_ME.NFE_EVENTO_1_00;
	}

	@Override
	protected boolean suportaValidacao() {
		return false;
	}

	@Override
	protected String preConverterParaString(EMensagemCrua emsg, EConteudoCustomizado ecustom) throws ConversaoException {
		
		try {
			// A fresh converter per message, created with null rules.
			ConversorCancNfeSefazAntigo convCanc = new ConversorCancNfeSefazAntigo(null); 	
			CancNFeDocument cancDoc = convCanc.converterCancDoc(emsg);		
			return XmlBeanUtil.xmlText(cancDoc);	
		}catch (Exception e) {
			// Any failure, from parsing or serializing, is reported as a schema rejection carrying
			// the original message and cause.
			throw new ConversaoException(MensagemBuilder.mensagemRejeicaoFalhaSchemaOobj(), e.getMessage(), e );
		}
	}

}
