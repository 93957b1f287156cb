package br.com.zenmeren.me.entidade.envelope.xmlbind;

import br.com.zenmeren.me.entidade.envelope.EEnvelopeImpressao;

import java.util.List;

/*
 * Envelope de impressão com pré impressão obtido a partir do XML, com a impressora
 * e as impressões com pré impressão.
 */
public class EnvelopeImpressaoComPreImpressaoBeanUnbind extends EEnvelopeImpressao {

	/**
	 * Shadows the inherited printer field; the overridden accessors below read and write only this
	 * copy.
	 */
	private String impressora;

	/**
	 * One entry per "eImpressao" element, in document order; null until set by the unbind.
	 */
	private List<EImpressaoComPreImpressaoUnbind> eImpressoesComPreImpressaoUnbind;

	@Override
	public String getImpressora() {
		return impressora;
	}

	@Override
	public void setImpressora(String impressora) {
		this.impressora = impressora;
	}

	public List<EImpressaoComPreImpressaoUnbind> getEImpressoesComPreImpressaoUnbind() {
		return eImpressoesComPreImpressaoUnbind;
	}

	public void setEImpressoesComPreImpressaoUnbind(List<EImpressaoComPreImpressaoUnbind> eImpressoesComPreImpressaoUnbind) {
		this.eImpressoesComPreImpressaoUnbind = eImpressoesComPreImpressaoUnbind;
	}


}
