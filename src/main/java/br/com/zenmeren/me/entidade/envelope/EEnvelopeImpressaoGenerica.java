/*
 * Envelope holding an EImpressaoGenerica; it does not override getProcessavel, so impressao and
 * the inherited processavel field stay independent.
 */
package br.com.zenmeren.me.entidade.envelope;

import br.com.zenmeren.me.entidade.EImpressaoGenerica;

public class EEnvelopeImpressaoGenerica extends EMensagemProcessavel {

	private EImpressaoGenerica impressao;
	
	public EImpressaoGenerica getImpressao() {
		return impressao;
	}
	
	public void setImpressao(EImpressaoGenerica impressao) {
		this.impressao = impressao;
	}
}
