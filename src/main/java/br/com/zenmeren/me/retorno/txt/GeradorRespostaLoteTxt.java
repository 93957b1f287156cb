/*
 * Lot-response generator for TXT inputs. The parent lot flow supplies the receipt return, and
 * gerarConteudo renders it as pipe-delimited TXT via ConversorTxtXml. reconhece limits it to lot
 * envelopes and then accepts any of a fixed list of TXT, Bematech, Micros and simplified NFCe
 * formats, returning on the first match.
 */
package br.com.zenmeren.me.retorno.txt;

import br.com.zenmeren.conversor.txt.ConversorTxtXml;
import br.com.zenmeren.me.entidade.envelope.EEnvelopeLote;
import br.com.zenmeren.me.entidade.envelope.EMensagemCrua;
import br.com.zenmeren.me.recepcao.bematech.ReconhecedorBematech;
import br.com.zenmeren.me.recepcao.http.ReconhecedorNFCeHTTPTXTSimplificado;
import br.com.zenmeren.me.recepcao.micros.reconhecedor.ReconhecedorMicros;
import br.com.zenmeren.me.recepcao.micros.reconhecedor.ReconhecedorMicrosJSON;
import br.com.zenmeren.me.recepcao.txt.ConversorEnvioNfceTxtSP;
import br.com.zenmeren.me.recepcao.txt.ConversorEnvioNfeTxtSP;
import br.com.zenmeren.me.recepcao.txt.ConversorLoteTxtSPXmlNomeLongo;
import br.com.zenmeren.me.recepcao.txtsimplificado.ReconhecedorNFCeTXTSimplificado;
import br.com.zenmeren.me.retorno.oobj.GeradorRespostaLoteOobj;
import br.com.zenmeren.nfe.RetConsReciNFeDocument;

/**
 * Gerador de Reposta de Lote no formato TXT
 *  
 *
 */
public class GeradorRespostaLoteTxt extends GeradorRespostaLoteOobj {
	
	/**
	 * The fixed-width subclass reformats this string.
	 */
	protected String gerarConteudo(RetConsReciNFeDocument retDoc) {
		return ConversorTxtXml.gerarTxtRetorno(retDoc);
	}
	
	public boolean reconhece(EMensagemCrua env) {
		
		// Non-lot envelopes are rejected before any recognizer runs.
		if (!(env instanceof EEnvelopeLote)) {
			return false;
		}
		
		// Each recognizer is asked in turn. This list omits the old adapter and the CFe HTTP
		// recognizer that the print generator includes.
		if (ConversorEnvioNfeTxtSP.getInstance(null).reconhece(env)) {
			return true;
		}
		
		if (ConversorEnvioNfceTxtSP.getInstance(null).reconhece(env)) {
			return true;
		}
		
		if (ReconhecedorBematech.getInstance().reconhece(env)){
			return true;
		}
		
		if (ConversorLoteTxtSPXmlNomeLongo.s_reconhece(env)){
			return true;
		}
		
		if (ReconhecedorMicros.getInstance().reconhece(env)){
			return true;
		}
		
		if (ReconhecedorMicrosJSON.getInstance().reconhece(env)) {
			return true;
		}
		
		if (ReconhecedorNFCeTXTSimplificado.getInstance().reconhece(env)) {
			return true;
		}
		
		if (ReconhecedorNFCeHTTPTXTSimplificado.getInstance().reconhece(env)) {
			return true;
		}
		
		return false;
	}
	
}
