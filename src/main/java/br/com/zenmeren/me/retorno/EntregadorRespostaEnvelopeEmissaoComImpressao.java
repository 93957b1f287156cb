/*
 * Delivers responses for emission-with-printing envelopes that are neither Cielo POS nor
 * non-printable NFC-e. For each envelope, the print part goes to a print queue, the lot part to a
 * response queue, and the lot is then saved through SalvamentoProc. Each call creates its own
 * queue objects with fixed names ending in _MTP. Binding or queuing failures become
 * EntregaException, which stops the loop at the failing message.
 */
package br.com.zenmeren.me.retorno;

import br.com.zenmeren.me.entidade.envelope.EEnvelopeEmissaoComImpressao;
import br.com.zenmeren.me.entidade.envelope.EEnvelopeImpressao;
import br.com.zenmeren.me.entidade.envelope.EEnvelopeLote;
import br.com.zenmeren.me.entidade.envelope.EMensagemCrua;
import br.com.zenmeren.me.entidade.envelope.xmlbind.EnvelopeImpressaoXmlBind;
import br.com.zenmeren.me.entidade.envelope.xmlbind.EnvelopeLoteXmlBind;
import br.com.zenmeren.me.recepcao.cielo.reconhecedor.ReconhecedorPOSCielo;
import br.com.zenmeren.me.recepcao.oobj.reconhecedor.ReconhecedorNFCeXmlOobjNaoImprimivel;
import br.com.zenmeren.me.retorno.acoes.SalvamentoProc;
import br.com.zenmeren.me.retorno.exception.EntregaException;
import br.com.zenmeren.util.exception.BindingException;
import br.com.zenmeren.util.fila.EnfileiradorInsistente;
import br.com.zenmeren.util.fila.EnfileiramentoException;

import java.io.IOException;
import java.util.List;
import java.util.Map;

import org.apache.log4j.Logger;
import org.dom4j.Element;

public class EntregadorRespostaEnvelopeEmissaoComImpressao implements EntregadorResposta {
	
	private static final Logger LOG = Logger.getLogger(EntregadorRespostaEnvelopeEmissaoComImpressao.class);
	
	/**
	 * The configuration element is accepted but not used.
	 */
	public EntregadorRespostaEnvelopeEmissaoComImpressao(Element xent) throws IOException {}

	public static final String SUFIXO_FILAS_PERIFERICO = "_MTP";

	@Override
	public boolean reconhece(EMensagemCrua msgProc, List<EMensagemCrua> msgs) {
		// Both recognizers are consulted before the type check, so they also see messages that are
		// not envelopes.
		return !ReconhecedorPOSCielo.getInstance().reconhece(msgProc)
				&& !ReconhecedorNFCeXmlOobjNaoImprimivel.getInstance().reconhece(msgProc)
				&& msgProc instanceof EEnvelopeEmissaoComImpressao;
	}

	@Override
	public void entregar(List<EMensagemCrua> list, Map<String, ? extends Object> props) throws EntregaException {
		
		LOG.info("Mensagem de EmissaoComImpressao reconhecida, separando e enfileirando localmente."); 
		
		try {
			for(EMensagemCrua mensagem : list) {

				// Every item must be an EEnvelopeEmissaoComImpressao, since reconhece checked only
				// msgProc; any other item throws ClassCastException.
				EEnvelopeEmissaoComImpressao envelope = (EEnvelopeEmissaoComImpressao) mensagem;
				
				// Order matters: if the print enqueue throws, neither the response nor the save
				// happens for that envelope.
				enfileirarImpressao(props, envelope.getEnvelopeImpressao());

				enfileirarResposta(props, envelope.getEnvelopeLote());
				
				salvarProc(envelope.getEnvelopeLote());
				
			}
		} catch (BindingException | EnfileiramentoException e) {
			throw new EntregaException(e);
		}

	}

	
	protected void enfileirarResposta(Map<String, ? extends Object> props, EEnvelopeLote envelope) 
			throws BindingException, EnfileiramentoException {
		
		// A null part is skipped without error, as in enfileirarImpressao.
		if(envelope == null) return;
		EnfileiradorInsistente enfileirador = new EnfileiradorInsistente("oobj_nfe_respostas_MTP");
		
		//enfileirando a resposta
		String lote = EnvelopeLoteXmlBind.bind(envelope, true);
		
		//fazendo o repasse
		enfileirador.enfileirar(lote, props);
	}
	
	
	protected void enfileirarImpressao(Map<String, ? extends Object> props, EEnvelopeImpressao envelopeImpressao) 
			throws BindingException, EnfileiramentoException {
		
		if(envelopeImpressao == null) return;
		EnfileiradorInsistente enfileirador = new EnfileiradorInsistente("oobj_nfe_impressao_MTP");
		
		//enfileirando para impressão 
		byte[] impressao = EnvelopeImpressaoXmlBind.bind(envelopeImpressao);
		
		//fazendo o repasse
		enfileirador.enfileirar(impressao, props);
	}

	/**
	 * Runs outside the queue calls' exception handling, so any runtime exception from saving
	 * propagates unwrapped.
	 */
	private void salvarProc(EEnvelopeLote eEnvelopeLote) {
		SalvamentoProc salvamentoProc = new SalvamentoProc(eEnvelopeLote);
		salvamentoProc.salvar();
	}
}
