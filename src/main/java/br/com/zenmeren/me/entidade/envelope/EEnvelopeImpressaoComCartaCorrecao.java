/*
 * Pairs a regular print envelope with an optional correction-letter envelope. Key, copies,
 * printer, emission type and number are answered from the correction side whenever it is set,
 * falling back to the regular envelope otherwise.
 */
package br.com.zenmeren.me.entidade.envelope;

import br.com.zenmeren.dfeholder.enums.MODELO_ME;
import br.com.zenmeren.dfeholder.enums.TIPO_EMISSAO;
import br.com.zenmeren.dfeholder.util.ChaveAcesso;
import br.com.zenmeren.dfeholder.util.IChaveAcesso;

import java.util.Objects;

public class EEnvelopeImpressaoComCartaCorrecao {
		
	private EEnvelopeImpressao envelopeImpressao;	
	private EEnvelopeImpressaoCartaCorrecao envelopeImpressaoCartaCorrecao;
	
	
	
	public EEnvelopeImpressao getEnvelopeImpressao() {
		return envelopeImpressao;
	}
	public void setEnvelopeImpressao(EEnvelopeImpressao envelopeImpressao) {
		this.envelopeImpressao = envelopeImpressao;
	}
	public EEnvelopeImpressaoCartaCorrecao getEnvelopeImpressaoCartaCorrecao() {
		return envelopeImpressaoCartaCorrecao;
	}
	public void setEnvelopeImpressaoCartaCorrecao(EEnvelopeImpressaoCartaCorrecao envelopeImpressaoCartaCorrecao) {
		this.envelopeImpressaoCartaCorrecao = envelopeImpressaoCartaCorrecao;
	}
	
	

	public IChaveAcesso getChaveAcesso() {
		// When the correction envelope is present, the key is reparsed from its text with
		// ChaveAcesso.tryParse. Callers should check possuiEnvelopeImpressaoOuEnvelopeCce first,
		// because the fallback reads envelopeImpressao.
		return Objects.isNull(envelopeImpressaoCartaCorrecao) ? envelopeImpressao.getChaveAcesso() : ChaveAcesso.tryParse(envelopeImpressaoCartaCorrecao.getChaveAcesso());
	}
	
	public int getCopias() {
		// Unboxes the chosen Integer to int, so the chosen envelope's copias must not be null.
		return possuiEnvelopeCce() ? envelopeImpressaoCartaCorrecao.getCopias()	: envelopeImpressao.getCopias();
	}
	
	public String getImpressora() {
		return possuiEnvelopeCce() ? envelopeImpressaoCartaCorrecao.getImpressora()	: envelopeImpressao.getImpressora();
	}
	
	public TIPO_EMISSAO getTipoEmissao() {
		// The correction side stores a numeric code, which is converted here always as an
		// NFE-model emission type.
		return possuiEnvelopeCce() ? TIPO_EMISSAO.fromValue(envelopeImpressaoCartaCorrecao.getTipoEmissaoNfCodigo(),MODELO_ME.NFE) : envelopeImpressao.getTpEmis();
	}
	
	public boolean possuiEnvelopeCce() {
		return !Objects.isNull(envelopeImpressaoCartaCorrecao);
	}
	
	public boolean possuiEnvelopeImpressaoOuEnvelopeCce() {
		return possuiEnvelopeCce() || Objects.nonNull(envelopeImpressao);
	}
	
	public Integer getNumero() {
		return possuiEnvelopeCce() ? envelopeImpressaoCartaCorrecao.getNumeroNfe() : null ;
	}
}
