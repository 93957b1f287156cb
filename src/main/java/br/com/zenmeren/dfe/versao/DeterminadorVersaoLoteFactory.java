package br.com.zenmeren.dfe.versao;

import br.com.zenmeren.afp.FactoryUtil;
import br.com.zenmeren.dfeholder.enums.MODELO_ME;

/**
 * O determinador de versao de lote de cada modelo; o CF-e SAT tem o seu.
 */
public class DeterminadorVersaoLoteFactory {

	public static DeterminadorVersaoLoteFactory getInstance() {
		return FactoryUtil.getFactory().get(DeterminadorVersaoLoteFactory.class);
	}

	/**
	 * SAT_CFE gets the shared instance from DeterminadorVersaoLoteCFe. Any other model, null
	 * included, gets a new DeterminadorVersaoLote on each call.
	 */
	public DeterminadorVersaoLote getDeterminadorVersaoLote(MODELO_ME modelo) {
		if (modelo == MODELO_ME.SAT_CFE) {
			return DeterminadorVersaoLoteCFe.getInstance();
		}
		return new DeterminadorVersaoLote(modelo);
	}
}
