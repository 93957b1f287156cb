/*
 * Routes print messages by emitter CNPJ. The queue suffix is the emitter's unmasked CNPJ, taken
 * from the message for ME lots and from the access key for CFes, so each emitter gets its own
 * print queue. It adds no message attributes: it returns null, so the base class builds an
 * attribute map only when a printer or a panel request is given.
 */
package br.com.zenmeren.me.impressao.distribuicao;

import br.com.zenmeren.me.entidade.ELoteMensagemEletronicaPojo;
import br.com.zenmeren.me.entidade.envelope.EEnvelopeImpressao;
import br.com.zenmeren.me.entidade.envelope.EMetaMensagem;
import br.com.zenmeren.model.entidades.cfe.CFe;

import java.util.Map;

import org.dom4j.Element;

/**
 * Distribuicao de mensagens de impressao pelo CNPJ emitente.
 * 
 */
public class CnpjEmitDistribuidorImpressao extends AbstractDistribuidorImpressao {
	
	private static final long serialVersionUID = 2744093441652443007L;

	public CnpjEmitDistribuidorImpressao(Element xdistimp) {
		super(xdistimp);
	}

	@Override
	public String determinarSufixoFila(ELoteMensagemEletronicaPojo lme) {
		return lme.getMensagemEletronica().getCnpjEmit().getNoMask();
	}
	
	@Override
	public String determinarSufixoFila(CFe cfe) {
		return cfe.getChaveAcessoType().getCnpjEmitente().getNoMask();
	}

	@Override
	public Map<String, ? extends Object> determinarAtributosMensagem(EEnvelopeImpressao env,
			ELoteMensagemEletronicaPojo lme, EMetaMensagem meta) {
		return null;
	}

	@Override
	public Map<String, ? extends Object> determinarAtributosMensagem(EEnvelopeImpressao env, CFe cfe, EMetaMensagem meta) {
		return null;
	}
}
