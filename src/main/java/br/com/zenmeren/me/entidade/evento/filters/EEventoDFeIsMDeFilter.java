/*
 * Guava predicate that accepts an event only when its type is set and that type's
 * isEventoManifestacao is true. A null type gives false rather than a NullPointerException.
 */
package br.com.zenmeren.me.entidade.evento.filters;

import br.com.zenmeren.afp.FactoryUtil;
import br.com.zenmeren.dfeholder.enums.TIPO_EVENTO_DFE;
import br.com.zenmeren.me.entidade.evento.EEventoDFe;

import com.google.common.base.Predicate;

public class EEventoDFeIsMDeFilter implements Predicate<EEventoDFe> {

	private EEventoDFeIsMDeFilter() {
	}

	public static EEventoDFeIsMDeFilter create() {
		return FactoryUtil.getFactory().create(EEventoDFeIsMDeFilter.class);
	}

	@Override
	public boolean apply(EEventoDFe input) {
		TIPO_EVENTO_DFE tipoEvento = input.getTipoEvento();
		if (tipoEvento != null && tipoEvento.isEventoManifestacao())
			return true;
		return false;
	}
}
