/*
 * Envelope for an EKillDFe plus a diretorios string; the processavel accessors delegate to
 * getKillDFe/setKillDFe, so both views read and write the same killDFe field.
 */
package br.com.zenmeren.me.entidade.envelope;

import br.com.zenmeren.me.entidade.EKillDFe;
import br.com.zenmeren.me.entidade.Processavel;

public class EEnvelopeKillDFe extends EMensagemProcessavel {
	
	private EKillDFe killDFe;
	
	private String diretorios;

	public EKillDFe getKillDFe() {
		return killDFe;
	}

	public void setKillDFe(EKillDFe killDFe) {
		this.killDFe = killDFe;
	}

	public String getDiretorios() {
		return diretorios;
	}

	public void setDiretorios(String diretorios) {
		this.diretorios = diretorios;
	}

	@Override
	public Processavel getProcessavel() {
		return getKillDFe();
	}

	@Override
	public void setProcessavel(Processavel processavel) {
		// A Processavel that is not an EKillDFe throws ClassCastException; null is stored as is.
		setKillDFe((EKillDFe) processavel);
	}
}
