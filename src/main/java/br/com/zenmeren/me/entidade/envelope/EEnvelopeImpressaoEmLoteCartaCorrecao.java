/*
 * Collects envelopes that may carry correction letters into one batch whose printer is taken from
 * its first envelope.
 */
package br.com.zenmeren.me.entidade.envelope;

import java.util.ArrayList;
import java.util.Collections;
import java.util.List;

public class EEnvelopeImpressaoEmLoteCartaCorrecao {

	private List<EEnvelopeImpressaoComCartaCorrecao> envelopesImpressaoComCartaCorrecao = new ArrayList<>();

	
		
	public List<EEnvelopeImpressaoComCartaCorrecao> getEnvelopesImpressaoComCartaCorrecao() {
		// Returns a read-only view, so callers must use add to append; the view still reflects
		// later additions.
		return Collections.unmodifiableList(envelopesImpressaoComCartaCorrecao);
	}

	public void setEnvelopesImpressaoComCartaCorrecao(List<EEnvelopeImpressaoComCartaCorrecao> envelopeImpressao) {
		this.envelopesImpressaoComCartaCorrecao = envelopeImpressao;
	}

	public void add(EEnvelopeImpressaoComCartaCorrecao env) {
		this.envelopesImpressaoComCartaCorrecao.add(env);
	}

	public EEnvelopeImpressaoComCartaCorrecao getFirstEnvelopeCCe() {
		// Throws IndexOutOfBoundsException when the batch is empty, and getImpressora does the
		// same.
		return envelopesImpressaoComCartaCorrecao.get(0);
	}
	
	public String getImpressora() {
		return getFirstEnvelopeCCe().getImpressora();
	}
	
}
