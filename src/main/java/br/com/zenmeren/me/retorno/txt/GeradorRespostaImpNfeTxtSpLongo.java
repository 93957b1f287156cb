/*
 * Print-response generator for the TXT-SP long-name layout. It renders the same TXT receipt
 * content as the generic TXT-SP print generator, adding logging, but recognizes only print
 * envelopes accepted by the long-name converter.
 */
package br.com.zenmeren.me.retorno.txt;

import br.com.zenmeren.conversor.txt.ConversorTxtXml;
import br.com.zenmeren.me.entidade.envelope.EEnvelopeEnvioImpressao;
import br.com.zenmeren.me.entidade.envelope.EMensagemCrua;
import br.com.zenmeren.me.recepcao.txt.ConversorLoteTxtSPXmlNomeLongo;
import br.com.zenmeren.me.retorno.oobj.GeradorRespostaImpOobj;
import br.com.zenmeren.nfe.RetConsReciNFeDocument;

import org.apache.log4j.Logger;

/**
 * 	Gera retorno impressao para TXT-SP Padrao 'nome longo'
 * 
 *
 */
public class GeradorRespostaImpNfeTxtSpLongo extends GeradorRespostaImpOobj {

	private static final Logger log = Logger.getLogger(GeradorRespostaImpNfeTxtSpLongo.class); 	
			
	
	protected String gerarConteudo(RetConsReciNFeDocument retDoc) {
		
		log.info("Gerando conteudo da resposta de impressao para TXT-SP Padrao 'nome longo'.");
		
		return ConversorTxtXml.gerarTxtRetorno(retDoc);
	}
	
	public boolean reconhece(EMensagemCrua env) {
		
		// Both conditions must hold, and the converter check runs only for print envelopes.
		boolean reconheceu = ((env instanceof EEnvelopeEnvioImpressao) && 
				ConversorLoteTxtSPXmlNomeLongo.s_reconhece(env));
		
		// This runs for rejected messages too and reads the meta name from env.
		log.debug("Nome da mensagem crua: " + env.getMetaMensagem().getNome() + " - Reconheceu? " + reconheceu);
		
		return reconheceu;
	}
	
}
