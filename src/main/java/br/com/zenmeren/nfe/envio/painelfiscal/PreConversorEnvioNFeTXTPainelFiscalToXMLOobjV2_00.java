/*
 * Pre-converts a Painel Fiscal NF-e lot TXT into Oobj XML for layout 2.00. It hands the whole text
 * to the shared ConversorLotePainelFiscalNFeV2_00 and returns that converter's result.
 */
package br.com.zenmeren.nfe.envio.painelfiscal;

import br.com.zenmeren.dfeholder.enums.VERSAO_ME;
import br.com.zenmeren.me.FORMATO_INTEGRACAO;
import br.com.zenmeren.me.entidade.EConteudoCustomizado;
import br.com.zenmeren.me.entidade.envelope.EMensagemCrua;
import br.com.zenmeren.me.recepcao.AbstractPreConversorEnvioBase;
import br.com.zenmeren.me.recepcao.exception.ConversaoException;
import br.com.zenmeren.mensagem.MensagemBuilder;
import br.com.zenmeren.nfe.envio.painelfiscal.util.ConversorLotePainelFiscalNFeV2_00;

import org.apache.log4j.Logger;

public class PreConversorEnvioNFeTXTPainelFiscalToXMLOobjV2_00 extends AbstractPreConversorEnvioBase {
	
	private static Logger log = Logger.getLogger(PreConversorEnvioNFeTXTPainelFiscalToXMLOobjV2_00.class);

	@Override
	public FORMATO_INTEGRACAO getFormatoEntrada() {
		return FORMATO_INTEGRACAO.NFE_TXT_PAINEL_FISCAL;
	}

	@Override
	public FORMATO_INTEGRACAO getFormatoSaida() {
		return FORMATO_INTEGRACAO.NFE_XML_OOBJ;
	}
	
	@Override
	public VERSAO_ME getVersaoME() {
		return VERSAO_ME.NFE_2_00;
	}

	/**
	 * Returning false declares that this pre-converter offers no raw-input validation.
	 */
	@Override
	protected boolean suportaValidacao() {
		// TODO: verificar como fazer a validacao
		return false;
	}

	@Override
	protected String preConverterParaString(EMensagemCrua emsg, EConteudoCustomizado ecustom) throws ConversaoException {
		
		String txt = emsg.getConteudo();
		
        try {
			
        	// Any exception from the converter, checked or runtime, becomes a ConversaoException.
        	// It carries the standard TXT rejection message, the original message as detail and
        	// the original exception as cause.
        	String xml = ConversorLotePainelFiscalNFeV2_00.getInstance().converter(txt);
        	log.debug(new StringBuilder("XML resultante do TXT Painel Fiscal NF-e V. 2.00:\n").append(xml).toString());
        	
        	return xml;
        	
		} catch (Exception e) {
			throw new ConversaoException(MensagemBuilder.mensagemRejeicaoFalhaConversaoTXTOobj(), e.getMessage(), e);
		}
        
	}
}
