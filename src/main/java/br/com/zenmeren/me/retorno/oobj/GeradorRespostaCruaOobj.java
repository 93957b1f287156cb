/*
 * Answers plain raw NF-e and NFC-e submissions in the Oobj XML layout. It takes the lot id from
 * the message and has GeradorRespostaOobjUtil build the RetConsReciNFe reply. It then serializes
 * the reply under a name from RetornoUtil, which honours the leading-zero removal setting.
 */
package br.com.zenmeren.me.retorno.oobj;

import br.com.zenmeren.me.entidade.envelope.EMensagemCrua;
import br.com.zenmeren.me.recepcao.exception.IDLoteInvalidoException;
import br.com.zenmeren.me.recepcao.oobj.ConversorEnvioNFCeXmlOobj;
import br.com.zenmeren.me.recepcao.oobj.ConversorEnvioNFeXmlOobj;
import br.com.zenmeren.me.retorno.GeradorRespostas;
import br.com.zenmeren.me.retorno.RetornoUtil;
import br.com.zenmeren.nfe.MEConfig;
import br.com.zenmeren.nfe.RetConsReciNFeDocument;
import br.com.zenmeren.nfe.util.XmlBeanUtil;

import java.util.List;

public class GeradorRespostaCruaOobj implements GeradorRespostas {

	@Override
	public List<EMensagemCrua> gerarResposta(EMensagemCrua env) {
		Long id;
		try {
			id = GeradorRespostaOobjUtil.getIdLote(env);
		} catch (IDLoteInvalidoException e) {
			// An unreadable lot id falls back to 1, so a reply is still produced.
			id = 1L;
		}
		
		RetConsReciNFeDocument retDoc = GeradorRespostaOobjUtil
				.gerarRetornoOobj(env, id);
		
		String nomeSaida = getNomeArqRetorno(env);
		
		return RetornoUtil.gerarListMensagemCrua(
				nomeSaida, XmlBeanUtil.xmlText(retDoc));
		
	}

	protected String getNomeArqRetorno(EMensagemCrua env) {
		return RetornoUtil.getNomeArquivoRetorno(env, 
				MEConfig.getInstance().getBoolean(
						MEConfig.ME_KEYS.RETORNO_REMOVER_ZEROS_ESQUERDA_ID));
	}
	
	@Override
	public boolean reconhece(EMensagemCrua env) {
		// An exact class match, so subclasses such as typed envelopes are never claimed here.
		if (env.getClass().equals(EMensagemCrua.class)) {
			if (ConversorEnvioNFeXmlOobj.getInstance(null).reconhece(env) ||
				ConversorEnvioNFCeXmlOobj.getInstance(null).reconhece(env)) {
				return true;
			}
		}
		return false;
	}

}
