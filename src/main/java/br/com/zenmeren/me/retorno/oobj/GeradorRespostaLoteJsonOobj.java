/*
 * Gives the batch reply as JSON by converting the XML text of the RetConsReciNFeDocument, leaving
 * the rest of the flow to GeradorRespostaLoteOobj.
 */
package br.com.zenmeren.me.retorno.oobj;

import br.com.zenmeren.me.entidade.envelope.EEnvelopeLote;
import br.com.zenmeren.me.entidade.envelope.EMensagemCrua;
import br.com.zenmeren.me.recepcao.json.ConversorEnvioNfceJsonOobj;
import br.com.zenmeren.me.recepcao.json.ConversorEnvioNfeJsonOobj;
import br.com.zenmeren.me.retorno.GeradorRespostas;
import br.com.zenmeren.model.xml.wrapper.support.XmlBeanUtil;
import br.com.zenmeren.nfe.RetConsReciNFeDocument;

import com.github.underscore.lodash.U;

public class GeradorRespostaLoteJsonOobj extends GeradorRespostaLoteOobj implements GeradorRespostas {

	@Override
	protected String gerarConteudo(RetConsReciNFeDocument retDoc) {
		return U.xmlToJson(XmlBeanUtil.xmlText(retDoc));
	}	
	/**
	 * Both conditions must hold: the message must be an EEnvelopeLote, and the NFe or NFCe JSON
	 * converter must recognise it. The type check comes first, so the converters are never asked
	 * about other message types.
	 */
	@Override
	public boolean reconhece(EMensagemCrua env) {
		if (env instanceof EEnvelopeLote && (ConversorEnvioNfeJsonOobj.getInstance(null).reconhece(env) || ConversorEnvioNfceJsonOobj.getInstance(null).reconhece(env)) ) {
			return true;
		} else {
			return false;
		}
	}

}
