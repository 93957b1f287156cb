/*
 * Checks the predicate from EEventoDFeIsMDeHomologadoFilter.create against NF-e events that differ
 * only in type. Both are HOMOLOGADO, so a ciencia da operacao passes while a cancelamento is
 * rejected.
 */
package br.com.zenmeren.me.entidade.evento.filters;

import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;

import org.junit.Test;

import br.com.zenmeren.dfeholder.enums.MODELO_ME;
import br.com.zenmeren.dfeholder.enums.STATUS_EVENTO;
import br.com.zenmeren.dfeholder.enums.TIPO_EVENTO_DFE;
import br.com.zenmeren.me.entidade.evento.EEventoDFe;
import br.com.zenmeren.me.entidade.evento.EEventoDFeFactory;

import com.google.common.base.Predicate;

/**
 * O filtro de manifestacao homologada, obtido pelo seu create, deixa passar so as manifestacoes homologadas.
 */
public class EEventoDFeIsMDeHomologadoFilterTest {

	/**
	 * Every event from this helper has status HOMOLOGADO, so a rejection can only come from the
	 * event type.
	 */
	private static EEventoDFe evento(TIPO_EVENTO_DFE tipo) throws Exception {
		EEventoDFe evento = EEventoDFeFactory.create(MODELO_ME.NFE);
		evento.setTipoEvento(tipo);
		evento.setStatus(STATUS_EVENTO.HOMOLOGADO);
		return evento;
	}

	@Test
	public void soManifestacaoHomologadaPassa() throws Exception {
		Predicate<EEventoDFe> filtro = EEventoDFeIsMDeHomologadoFilter.create();
		assertTrue(filtro.apply(evento(TIPO_EVENTO_DFE.CIENCIA_OPERACAO)));
		assertFalse(filtro.apply(evento(TIPO_EVENTO_DFE.CANCELAMENTO)));
	}
}
