/*
 * Orders events by event sequence number via its compareTo; unlike its siblings, it is built
 * directly with new.
 */
package br.com.zenmeren.me.entidade.evento.comparators;

import br.com.zenmeren.me.entidade.evento.EEventoDFe;

import java.util.Comparator;

public class EEventoDFeSortByNSeq implements Comparator<EEventoDFe> {
	@Override
	public int compare(EEventoDFe o1, EEventoDFe o2) {
		return o1.getNumSeqEvento().compareTo(o2.getNumSeqEvento());
	}
}
