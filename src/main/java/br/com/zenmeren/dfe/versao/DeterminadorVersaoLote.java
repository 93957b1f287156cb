package br.com.zenmeren.dfe.versao;

import br.com.zenmeren.dfeholder.enums.MODELO_ME;

/**
 * Determinador da versao dos lotes de um modelo de documento (NF-e, NFC-e, CT-e, MDF-e).
 */
public class DeterminadorVersaoLote extends AbstractDeterminadorVersaoLote {

	/**
	 * The modelo is fixed at construction, so each instance answers for one model only.
	 */
	public DeterminadorVersaoLote(MODELO_ME modelo) {
		super(modelo);
	}
}
