package br.com.zenmeren.dfeholder.mdfe;

import br.com.zenmeren.dfeholder.DFeHolder;
import br.com.zenmeren.util.UF;

/**
 * MDF-e: o documento e as UFs de carregamento e descarregamento.
 */
public interface MDFeHolder extends DFeHolder {

	/**
	 * Loading UF of the manifest; getUFDescarregamento gives the unloading UF.
	 */
	UF getUFCarregamento();

	UF getUFDescarregamento();
}
