/*
 * Envelope for an EInutilizacao whose getEInut/setEInut and overridden
 * getProcessavel/setProcessavel share one field, so the inherited processavel field is never used.
 */
package br.com.zenmeren.me.entidade.envelope;

import br.com.zenmeren.me.entidade.EInutilizacao;
import br.com.zenmeren.me.entidade.Processavel;

public class EEnvelopeInutilizacao extends EMensagemProcessavel {
	private static final long serialVersionUID = 1386013501674395346L;
	private EInutilizacao eInut;

	public EInutilizacao getEInut() {
		return eInut;
	}

	public void setEInut(EInutilizacao inut) {
		this.eInut = inut;
	}

	@Override
	public Processavel getProcessavel() {
		return eInut;
	}

	@Override
	public void setProcessavel(Processavel processavel) {
		// Any Processavel other than an EInutilizacao throws ClassCastException here; null passes
		// the cast and clears the field.
		eInut = (EInutilizacao) processavel;
	}
}
