/*
 * Cielo POS counterpart: it accepts only emission-with-printing envelopes that the Cielo
 * recognizer matches. entregar lets the parent class deliver first, then saves each envelope's lot
 * through SalvamentoProc. Items that are not such envelopes are skipped during saving.
 */
package br.com.zenmeren.me.retorno;

import br.com.zenmeren.me.entidade.envelope.EEnvelopeEmissaoComImpressao;
import br.com.zenmeren.me.entidade.envelope.EEnvelopeLote;
import br.com.zenmeren.me.entidade.envelope.EMensagemCrua;
import br.com.zenmeren.me.recepcao.cielo.reconhecedor.ReconhecedorPOSCielo;
import br.com.zenmeren.me.retorno.acoes.SalvamentoProc;
import br.com.zenmeren.me.retorno.exception.EntregaException;

import java.io.IOException;
import java.util.List;
import java.util.Map;

import org.dom4j.Element;

public class EntregadorRespostaEnvelopeEmissaoComImpressaoCielo extends PastaMTPConfigEntregadorResposta {

	public EntregadorRespostaEnvelopeEmissaoComImpressaoCielo(Element xent) throws IOException {
		super(xent);
	}

	@Override
	public boolean reconhece(EMensagemCrua msgProc, List<EMensagemCrua> msgs) {
		// The instanceof test comes first, so the recognizer is only called on emission envelopes.
		return msgProc instanceof EEnvelopeEmissaoComImpressao
				&& ReconhecedorPOSCielo.getInstance().reconhece(msgProc);
	}

	@Override
	public void entregar(List<EMensagemCrua> list, Map<String, ? extends Object> props) throws EntregaException {
		// If the parent delivery throws EntregaException, no lot is saved.
		super.entregar(list, props);
		for(EMensagemCrua mensagem : list) {

			if(!(mensagem instanceof EEnvelopeEmissaoComImpressao)) continue;

			EEnvelopeEmissaoComImpressao envelope = (EEnvelopeEmissaoComImpressao) mensagem;

			salvarProc(envelope.getEnvelopeLote());

		}
	}

	private void salvarProc(EEnvelopeLote eEnvelopeLote) {
		SalvamentoProc salvamentoProc = new SalvamentoProc(eEnvelopeLote);
		salvamentoProc.salvar();
	}
}
