/*
 * Accepts an event only when it passes both the isEventoManifestacao type filter and the status
 * filter held in its fields.
 */
package br.com.zenmeren.me.entidade.evento.filters;

import br.com.zenmeren.afp.FactoryUtil;
import br.com.zenmeren.me.entidade.evento.EEventoDFe;

import com.google.common.base.Predicate;

public class EEventoDFeIsMDeHomologadoFilter implements Predicate<EEventoDFe> {

	private Predicate<EEventoDFe> homologado = EEventoDFeIsHomologadoFilter.create();
	private Predicate<EEventoDFe> mde = EEventoDFeIsMDeFilter.create();

	private EEventoDFeIsMDeHomologadoFilter() {
	}

	public static EEventoDFeIsMDeHomologadoFilter create() {
		return FactoryUtil.getFactory().create(EEventoDFeIsMDeHomologadoFilter.class);
	}

	@Override
	public boolean apply(EEventoDFe input) {
		// The type test runs first and && short-circuits, so status is read only for events whose
		// type matches.
		if (mde.apply(input) && homologado.apply(input))
			return true;
		return false;
	}

}
