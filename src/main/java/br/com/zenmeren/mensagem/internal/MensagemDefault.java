/*
 * Holds a message as a value: a non-null cStat, free-text description and optional model, all
 * final. Equality uses the cStat and the description but ignores the model, and the hash uses only
 * the cStat, which stays consistent with that equality.
 */
package br.com.zenmeren.mensagem.internal;

import br.com.zenmeren.dfeholder.enums.MODELO_ME;
import br.com.zenmeren.mensagem.Mensagem;
import br.com.zenmeren.mensagem.cstat.Cstat;

/**
 * Mensagem com codigo, descricao e modelo fixos.
 */
public class MensagemDefault implements Mensagem {

	private static final long serialVersionUID = 1L;

	private final Cstat cstat;
	private final String descricao;
	private final MODELO_ME modelo;

	public MensagemDefault(Cstat cstat, String descricao) {
		this(cstat, descricao, null);
	}

	public MensagemDefault(Cstat cstat, String descricao, MODELO_ME modelo) {
		// Rejecting null here lets equals, hashCode and toString dereference cstat without checks.
		if (cstat == null) {
			throw new IllegalArgumentException("cStat da mensagem nao pode ser nulo");
		}
		this.cstat = cstat;
		this.descricao = descricao;
		this.modelo = modelo;
	}

	@Override
	public Cstat getCStat() {
		return cstat;
	}

	@Override
	public String getDescricao() {
		return descricao;
	}

	@Override
	public MODELO_ME getModelo() {
		return modelo;
	}

	@Override
	public boolean equals(Object obj) {
		if (!(obj instanceof Mensagem)) {
			return false;
		}
		Mensagem outra = (Mensagem) obj;
		// Two messages with the same code and text but different models are equal, and a null
		// description matches only another null description.
		return cstat.equals(outra.getCStat()) && (descricao == null ? outra.getDescricao() == null : descricao.equals(outra.getDescricao()));
	}

	@Override
	public int hashCode() {
		// Uses only the cStat, so messages with the same code share a bucket whatever their text.
		// This is consistent with equals, because equal messages always have equal cStats.
		return cstat.hashCode();
	}

	/** "codigo - descricao. " */
	@Override
	public String toString() {
		// A null description prints literally, e.g. code 5111 gives "5111 - null. ".
		return cstat.getCodigoString() + " - " + descricao + ". ";
	}
}
