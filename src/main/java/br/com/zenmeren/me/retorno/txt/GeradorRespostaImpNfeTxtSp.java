/*
 * Produces the print response for TXT-SP and related input formats. The receipt-query return is
 * rendered as pipe-delimited TXT by ConversorTxtXml, and the parent print generator drives the
 * rest of the flow. Recognition accepts only print envelopes and then tries a fixed chain of
 * format recognizers, answering true on the first match.
 */
package br.com.zenmeren.me.retorno.txt;

import br.com.zenmeren.conversor.txt.ConversorTxtXml;
import br.com.zenmeren.me.entidade.envelope.EEnvelopeEnvioImpressao;
import br.com.zenmeren.me.entidade.envelope.EMensagemCrua;
import br.com.zenmeren.me.recepcao.bematech.ReconhecedorBematech;
import br.com.zenmeren.me.recepcao.http.ReconhecedorCFeHTTPTXTSimplificado;
import br.com.zenmeren.me.recepcao.http.ReconhecedorNFCeHTTPTXTSimplificado;
import br.com.zenmeren.me.recepcao.micros.reconhecedor.ReconhecedorMicros;
import br.com.zenmeren.me.recepcao.micros.reconhecedor.ReconhecedorMicrosJSON;
import br.com.zenmeren.me.recepcao.txt.ConversorEnvioNfceTxtSP;
import br.com.zenmeren.me.recepcao.txt.ConversorEnvioNfeTxtSP;
import br.com.zenmeren.me.recepcao.txt.ConversorLoteTxtSPXmlAdapterAntigo;
import br.com.zenmeren.me.recepcao.txt.ConversorLoteTxtSPXmlNomeLongo;
import br.com.zenmeren.me.recepcao.txtsimplificado.ReconhecedorNFCeTXTSimplificado;
import br.com.zenmeren.me.retorno.oobj.GeradorRespostaImpOobj;
import br.com.zenmeren.nfe.RetConsReciNFeDocument;

/**
 * 	Gera retorno impressao para TXT-SP
 * 
 *
 */
public class GeradorRespostaImpNfeTxtSp extends GeradorRespostaImpOobj {
	
	/**
	 * The content is the TXT rendering of the receipt return, which the fixed-width subclass
	 * post-processes.
	 */
	protected String gerarConteudo(RetConsReciNFeDocument retDoc) {
		return ConversorTxtXml.gerarTxtRetorno(retDoc);
	}
	
	public boolean reconhece(EMensagemCrua env) {
		
		// The envelope type is checked first, so no recognizer runs for other message kinds.
		if (!(env instanceof EEnvelopeEnvioImpressao)) {
			return false;
		}
		
		// Each check short-circuits, and the result is true if any recognizer accepts. Unlike the
		// lot generator, this chain also includes the old adapter and the CFe HTTP simplified
		// recognizer.
		if (ConversorLoteTxtSPXmlAdapterAntigo.s_reconhece(env)) {
			return true;
		}
		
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
		
		if (ReconhecedorCFeHTTPTXTSimplificado.getInstance().reconhece(env)) {
			return true;
		}
		
		return false;
	}
	
}
