/*
 * Raw Commons Collections predicate accepting events whose type is the same constant as the one
 * stored in tipoEvento.
 */
package br.com.zenmeren.me.entidade.evento.filters;

import br.com.zenmeren.afp.FactoryUtil;
import br.com.zenmeren.dfeholder.enums.TIPO_EVENTO_DFE;
import br.com.zenmeren.me.entidade.evento.EEventoDFe;

import org.apache.commons.collections.Predicate;

/**
 * Filtra uma lista de EEventoDFe pelo tipo de evento da nota informado no construtor
 */
public class EEventoDFeTipoEventoFilter implements Predicate {
	
	private TIPO_EVENTO_DFE tipoEvento;

	public EEventoDFeTipoEventoFilter(TIPO_EVENTO_DFE tipoEvento){
		this.tipoEvento = tipoEvento;
	}
	
	public static EEventoDFeTipoEventoFilter create(TIPO_EVENTO_DFE tipoEvento) {
		EEventoDFeTipoEventoFilter filter = FactoryUtil.getFactory().create(EEventoDFeTipoEventoFilter.class);
		// Set after the factory call, which receives no type argument.
		filter.tipoEvento = tipoEvento;
		return filter;
	}

	public boolean evaluate(Object input) {
		// Identity test with ==: a null tipoEvento matches untyped events, null input gives false,
		// and non-EEventoDFe input throws ClassCastException.
		if(input != null && ((EEventoDFe)input).getTipoEvento() == tipoEvento) 
			return true;
		return false;
	}
}
