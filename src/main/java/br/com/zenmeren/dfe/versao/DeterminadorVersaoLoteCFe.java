package br.com.zenmeren.dfe.versao;

import br.com.zenmeren.dfeholder.enums.MODELO_ME;

/**
 * Determinador da versao dos CF-e SAT.
 */
public class DeterminadorVersaoLoteCFe extends DeterminadorVersaoLote {

	/**
	 * One shared instance, created on class load; it holds only the final modelo.
	 */
	private static final DeterminadorVersaoLoteCFe INSTANCE = new DeterminadorVersaoLoteCFe();

	private DeterminadorVersaoLoteCFe() {
		super(MODELO_ME.SAT_CFE);
	}

	public static DeterminadorVersaoLoteCFe getInstance() {
		return INSTANCE;
	}

	/** A versao dos dados de entrada (versaoDadosEnt) do CF-e: a da versao de emissao preferida. */
	public String getVersaoDados() {
		// The version string of the preferred ENVIO version of SAT_CFE.
		return getVersaoEmissaoPreferida().getVersao();
	}
}
