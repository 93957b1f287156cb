/*
 * Accepts an event only when it passes both the isCartaCorrecao type filter and the status filter,
 * each held in its own field.
 */
package br.com.zenmeren.me.entidade.evento.filters;

import br.com.zenmeren.afp.FactoryUtil;
import br.com.zenmeren.me.entidade.evento.EEventoDFe;

import com.google.common.base.Predicate;

public class EEventoDFeIsCartaDeCorrecaoHomologadaFilter implements Predicate<EEventoDFe> {

	private Predicate<EEventoDFe> cce = EEventoDFeIsCartaDeCorrecaoFilter.create();
	private Predicate<EEventoDFe> homologado = EEventoDFeIsHomologadoFilter.create();

	private EEventoDFeIsCartaDeCorrecaoHomologadaFilter() {
	}

	public static EEventoDFeIsCartaDeCorrecaoHomologadaFilter create() {
		return FactoryUtil.getFactory().create(EEventoDFeIsCartaDeCorrecaoHomologadaFilter.class);
	}

	@Override
	public boolean apply(EEventoDFe input) {
		// The && short-circuits, so status is read only for events whose type matched.
		if (cce.apply(input) && homologado.apply(input))
			return true;
		return false;
	}

}
