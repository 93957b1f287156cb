/*
 * Print distributor that discards output: it reports a batch as distributed without sending it
 * anywhere and provides no queue suffix or message attributes.
 */
package br.com.zenmeren.me.impressao.distribuicao;

import br.com.zenmeren.me.entidade.ELoteMensagemEletronicaPojo;
import br.com.zenmeren.me.entidade.envelope.EEnvelopeImpressao;
import br.com.zenmeren.me.entidade.envelope.EMetaMensagem;
import br.com.zenmeren.model.entidades.cfe.CFe;
import br.com.zenmeren.util.exception.BindingException;
import br.com.zenmeren.util.fila.EnfileiramentoException;

import java.util.Map;

import org.dom4j.Element;

/**
 * classe de distribuicao de impressao que descarta a impressao
 *
 */
public class DistribuidorImpressaoDescarte extends AbstractDistribuidorImpressao {

	private static final long serialVersionUID = -8839449717347683311L;

	public DistribuidorImpressaoDescarte(Element xdistimp) {
		super(xdistimp);
	}

	@Override
	public String determinarSufixoFila(ELoteMensagemEletronicaPojo lme) {
		// Null here and in the other suffix and attribute methods, so callers get neither a suffix
		// nor an attribute map from this distributor.
		return null;
	}

	@Override
	public Map<String, ? extends Object> determinarAtributosMensagem(EEnvelopeImpressao env, ELoteMensagemEletronicaPojo lme, EMetaMensagem meta) {
		return null;
	}

	@Override
	public boolean distribuir(EMetaMensagem meta, ELoteMensagemEletronicaPojo lme,
							  boolean forcar, boolean reimpressao, String impressora,
							  boolean impressaoSolicitadaPainel) throws EnfileiramentoException, BindingException {
		// Returns true without enqueuing, so the print is dropped while the caller sees success,
		// whatever forcar, reimpressao or the printer are.
		return true;
	}

	@Override
	public String determinarSufixoFila(CFe cfe) {
		return null;
	}

	@Override
	public Map<String, ? extends Object> determinarAtributosMensagem(EEnvelopeImpressao env, CFe cfe, EMetaMensagem meta) {
		return null;
	}
}
