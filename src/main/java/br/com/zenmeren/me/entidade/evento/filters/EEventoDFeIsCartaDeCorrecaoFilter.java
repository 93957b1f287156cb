/*
 * Guava predicate that accepts an event only when its type is set and that type's isCartaCorrecao
 * is true. A null type gives false instead of throwing, while a null event would throw.
 */
package br.com.zenmeren.me.entidade.evento.filters;

import br.com.zenmeren.afp.FactoryUtil;
import br.com.zenmeren.dfeholder.enums.TIPO_EVENTO_DFE;
import br.com.zenmeren.me.entidade.evento.EEventoDFe;

import com.google.common.base.Predicate;

public class EEventoDFeIsCartaDeCorrecaoFilter implements Predicate<EEventoDFe> {

	private EEventoDFeIsCartaDeCorrecaoFilter() {
	}

	public static EEventoDFeIsCartaDeCorrecaoFilter create() {
		return FactoryUtil.getFactory().create(EEventoDFeIsCartaDeCorrecaoFilter.class);
	}

	@Override
	public boolean apply(EEventoDFe input) {
		TIPO_EVENTO_DFE tipoEvento = input.getTipoEvento();
		if (tipoEvento != null && tipoEvento.isCartaCorrecao())
			return true;
		return false;
	}

}
