/*
 * Orders events by the protocol number from getNProt, using its own compareTo. The private
 * constructor leaves create, through the shared factory, as the way to get one.
 */
package br.com.zenmeren.me.entidade.evento.comparators;

import br.com.zenmeren.afp.FactoryUtil;
import br.com.zenmeren.me.entidade.evento.EEventoDFe;

import java.util.Comparator;

public class EEventoDFeSortByNProt implements Comparator<EEventoDFe> {
	private EEventoDFeSortByNProt() {
	}

	public static EEventoDFeSortByNProt create() {
		return FactoryUtil.getFactory().create(EEventoDFeSortByNProt.class);
	}

	@Override
	public int compare(EEventoDFe o1, EEventoDFe o2) {
		return o1.getNProt().compareTo(o2.getNProt());
	}
}
