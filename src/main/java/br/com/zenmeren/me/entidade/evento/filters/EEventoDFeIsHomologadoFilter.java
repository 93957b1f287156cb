/*
 * Guava predicate that accepts an event only when its status is set and isHomologado is true. A
 * null status gives false, and both combined filters reuse it for their status check.
 */
package br.com.zenmeren.me.entidade.evento.filters;

import br.com.zenmeren.afp.FactoryUtil;
import br.com.zenmeren.dfeholder.enums.STATUS_EVENTO;
import br.com.zenmeren.me.entidade.evento.EEventoDFe;

import com.google.common.base.Predicate;

public class EEventoDFeIsHomologadoFilter implements Predicate<EEventoDFe> {

	private EEventoDFeIsHomologadoFilter() {
	}

	public static EEventoDFeIsHomologadoFilter create() {
		return FactoryUtil.getFactory().create(EEventoDFeIsHomologadoFilter.class);
	}

	@Override
	public boolean apply(EEventoDFe input) {
		STATUS_EVENTO status = input.getStatus();
		if (status != null && status.isHomologado())
			return true;
		return false;
	}

}
