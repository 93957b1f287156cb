/*
 * Accepts the events that the isCartaCorrecao filter rejects, by negating it. Since that filter
 * returns false for a null type, events with no type are accepted here.
 */
package br.com.zenmeren.me.entidade.evento.filters;

import br.com.zenmeren.afp.FactoryUtil;
import br.com.zenmeren.me.entidade.evento.EEventoDFe;

import com.google.common.base.Predicate;

public class EEventoDFeIsNotCartaDeCorrecaoFilter implements Predicate<EEventoDFe> {

	private Predicate<EEventoDFe> cce = EEventoDFeIsCartaDeCorrecaoFilter.create();

	private EEventoDFeIsNotCartaDeCorrecaoFilter() {
	}

	public static EEventoDFeIsNotCartaDeCorrecaoFilter create() {
		return FactoryUtil.getFactory().create(EEventoDFeIsNotCartaDeCorrecaoFilter.class);
	}

	@Override
	public boolean apply(EEventoDFe input) {
		return !(cce.apply(input));
	}

}
