/*
 * Produces the same inutilização reply as JSON: the XML tree is built by the parent class, and
 * only the final conversion and recognition are overridden.
 */
package br.com.zenmeren.me.retorno.oobj;

import br.com.zenmeren.me.entidade.envelope.EEnvelopeInutilizacao;
import br.com.zenmeren.me.entidade.envelope.EMensagemCrua;
import br.com.zenmeren.me.recepcao.json.ConversorInutNfceJsonOobj;
import br.com.zenmeren.me.recepcao.json.ConversorInutNfeJsonOobj;

import com.github.underscore.lodash.U;

import org.dom4j.Document;

public class GeradorRespostaInutNfeJsonOobj extends GeradorRespostaInutNFeXmlOobj {

	/**
	 * Serialises, adds the namespace, then converts to JSON with xmlToJson.
	 */
	@Override
	protected String converterRespostaString(Document retDoc, EEnvelopeInutilizacao env) {
		return U.xmlToJson(aplicarNamespace(retDoc.asXML()));
	}
	@Override
	public boolean reconhece(EMensagemCrua env) {
		if (ConversorInutNfeJsonOobj.getInstance(null).reconhece(env) || ConversorInutNfceJsonOobj.getInstance(null).reconhece(env)) {
			return true;
		} else {
			return false;
		}
	}
	/**
	 * The base error path already added the namespace, so only conversion is needed.
	 */
	@Override
	protected String converterRespostaString(String xml) {
		return U.xmlToJson(xml);
	}
}
