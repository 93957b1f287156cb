/*
 * Picks the DFeHolder adapter for a message from its modelo. NFe/NFCe, CTe and MDFe each get their
 * own adapter, and any other model throws IllegalArgumentException. The checks run in that order,
 * and the first match wins.
 */
package br.com.zenmeren.me.entidade;

import br.com.zenmeren.dfeholder.DFeHolder;

public class EMePojoDFeHolderFactory {
	
	/**
	 * Private so the class is used only through its static method.
	 */
	private EMePojoDFeHolderFactory() {
		
	}

	public static DFeHolder newDFeHolder(EMensagemEletronicaPojo eme) {
		// Rejects a missing modelo before dispatch, since each branch below dereferences it.
		if (eme == null || eme.getModelo() == null) {
			throw new IllegalArgumentException("O argumento deve ser uma instancia "
					+ "valida de EMensagemEletronicaPojo");
		}
		if (eme.getModelo().isNfeNfce()) {
			return new EMePojoNFeHolderAdapter(eme);
		} else if (eme.getModelo().isCte()) {
			return new EMePojoCTeHolderAdapter(eme);
		} else if (eme.getModelo().isMdfe()) {
			return new EMePojoMDFeHolderAdapter(eme);
		} else {
			throw new IllegalArgumentException("Modelo de DFe nao reconhecido: " 
					+ eme.getModelo());
		}
	}
	
	
}
