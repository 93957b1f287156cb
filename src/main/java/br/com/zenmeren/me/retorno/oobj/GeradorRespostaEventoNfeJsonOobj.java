package br.com.zenmeren.me.retorno.oobj;

import br.com.zenmeren.me.entidade.envelope.EMensagemCrua;
import br.com.zenmeren.me.recepcao.json.ConversorEventoNfceJsonOobj;
import br.com.zenmeren.me.recepcao.json.ConversorEventoNfeJsonOobj;
import br.com.zenmeren.me.retorno.sefaz.GeradorRespostaEventoNFeSefaz;
import br.com.zenmeren.model.xml.wrapper.support.XmlBeanUtil;
import br.inf.portalfiscal.nfe2_00.eventos.RetEnvEventoDocument;

import com.github.underscore.lodash.U;

/**
 * Answers the same event replies as the Sefaz generator, but for Oobj JSON event messages of NF-e
 * and NFC-e. It serializes the parent's XML document and converts that text to JSON with the
 * underscore library.
 */
public class GeradorRespostaEventoNfeJsonOobj extends
		GeradorRespostaEventoNFeSefaz {

	@Override
	public boolean reconhece(EMensagemCrua msg) {
		if (ConversorEventoNfeJsonOobj.getInstance(null).reconhece(msg) ||
			ConversorEventoNfceJsonOobj.getInstance(null).reconhece(msg)) {
			return true;
		} else {
			return false;
		}
	}

	@Override
	protected String converterRespostaString(RetEnvEventoDocument retEnvEventoDoc) {
		// The JSON structure mirrors the XML element tree of RetEnvEvento.
		return U.xmlToJson(XmlBeanUtil.xmlText(retEnvEventoDoc));
	}
}
