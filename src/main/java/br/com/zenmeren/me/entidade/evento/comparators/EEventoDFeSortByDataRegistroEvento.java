/*
 * Orders events by the registration timestamp from getDhRegEvento, using that value's own
 * compareTo. The constructor is private, so instances come from create through the shared factory.
 */
package br.com.zenmeren.me.entidade.evento.comparators;

import br.com.zenmeren.afp.FactoryUtil;
import br.com.zenmeren.me.entidade.evento.EEventoDFe;

import java.util.Comparator;

public class EEventoDFeSortByDataRegistroEvento implements Comparator<EEventoDFe> {
	private EEventoDFeSortByDataRegistroEvento() {
	}

	public static EEventoDFeSortByDataRegistroEvento create() {
		return FactoryUtil.getFactory().create(EEventoDFeSortByDataRegistroEvento.class);
	}

	@Override
	public int compare(EEventoDFe o1, EEventoDFe o2) {
		return (o1.getDhRegEvento().compareTo(o2.getDhRegEvento()));
	}
}
