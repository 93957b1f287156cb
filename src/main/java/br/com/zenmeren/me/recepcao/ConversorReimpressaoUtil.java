/*
 * Builds reprint envelopes from raw messages.
 */
package br.com.zenmeren.me.recepcao;

import br.com.zenmeren.me.entidade.EReimpressao;
import br.com.zenmeren.me.entidade.EReimpressaoUtil;
import br.com.zenmeren.me.entidade.envelope.EEnvelopeReimpressao;
import br.com.zenmeren.me.entidade.envelope.EMensagemCrua;

public class ConversorReimpressaoUtil {

	
	
	/**
	 * Parses the text content into an EReimpressao with EReimpressaoUtil, then wraps it in an
	 * EEnvelopeReimpressao that keeps the original meta data and the unparsed content.
	 */
	public EEnvelopeReimpressao converterMensagemCruaTxt(EMensagemCrua msg){
		
		EReimpressao reimpressao = new EReimpressaoUtil().converterStringTxtEmEReimpressao(msg.getConteudo());
		EEnvelopeReimpressao envReimpressao = new EEnvelopeReimpressao();
		
		envReimpressao.setProcessavel(reimpressao);
		envReimpressao.setMetaMensagem(msg.getMetaMensagem());
		envReimpressao.setConteudo(msg.getConteudo());
		
		return envReimpressao;
		
	}
	
	public EEnvelopeReimpressao converterMensagemCruaXmlOobj(EMensagemCrua msg){
		return null;
	}
	
}
