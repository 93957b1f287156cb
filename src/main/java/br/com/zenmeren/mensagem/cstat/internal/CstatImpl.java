/*
 * Interns each cStat code as a single CstatImpl through a shared concurrent map, so fromCodigo
 * hands out one object per code and readResolve keeps that true after deserialization. The Integer
 * overload builds a candidate and returns whichever instance putIfAbsent leaves in the map, while
 * the String overload trims and parses before delegating to it. Codes from 5000 to 5999 count as
 * the engine's own, and every other code counts as a SEFAZ code.
 */
package br.com.zenmeren.mensagem.cstat.internal;

import java.io.ObjectStreamException;
import java.util.concurrent.ConcurrentHashMap;
import java.util.concurrent.ConcurrentMap;

import br.com.zenmeren.mensagem.cstat.Cstat;

/**
 * Um cStat. Ha uma so instancia por codigo, de modo que dois cStat iguais podem ser comparados por identidade.
 */
public final class CstatImpl implements Cstat {

	private static final long serialVersionUID = 1L;

	/**
	 * Both bounds are inclusive: 5000 and 5999 are engine codes, while 4999 and 6000 are not.
	 */
	private static final int INICIO_OOBJ = 5000;
	private static final int FIM_OOBJ = 5999;

	/**
	 * Entries are never removed, so the map grows by one entry for each distinct code ever
	 * requested.
	 */
	private static final ConcurrentMap<Integer, CstatImpl> INSTANCIAS = new ConcurrentHashMap<Integer, CstatImpl>();

	private final Integer codigo;

	private CstatImpl(Integer codigo) {
		this.codigo = codigo;
	}

	/** A instancia do codigo; null para codigo nulo. */
	public static Cstat fromCodigo(Integer codigo) {
		if (codigo == null) {
			return null;
		}
		// When two threads race on a new code, each builds a candidate, but putIfAbsent stores
		// only the first one. The other thread receives that stored instance as existente, and its
		// own candidate is discarded.
		CstatImpl novo = new CstatImpl(codigo);
		CstatImpl existente = INSTANCIAS.putIfAbsent(codigo, novo);
		return existente != null ? existente : novo;
	}

	public static Cstat fromCodigo(String codigo) {
		// " 42 " becomes 42 and blank text gives null, but non-numeric text makes Integer.valueOf
		// throw NumberFormatException.
		return codigo == null || codigo.trim().isEmpty() ? null : fromCodigo(Integer.valueOf(codigo.trim()));
	}

	@Override
	public Integer getCodigo() {
		return codigo;
	}

	@Override
	public String getCodigoString() {
		return codigo.toString();
	}

	@Override
	public boolean isCstatOobj() {
		return codigo.intValue() >= INICIO_OOBJ && codigo.intValue() <= FIM_OOBJ;
	}

	@Override
	public boolean isCstatSefaz() {
		// Anything outside 5000 to 5999, including 1000 to 4999 and negative codes, reports as
		// SEFAZ.
		return !isCstatOobj();
	}

	/** Desserializar devolve a instancia unica do codigo. */
	private Object readResolve() throws ObjectStreamException {
		// Without this, deserializing would create a second object for the same code and break
		// identity comparison.
		return fromCodigo(codigo);
	}

	@Override
	public boolean equals(Object obj) {
		// Compares codes against any Cstat implementation, so equality still holds where identity
		// would not.
		return obj instanceof Cstat && codigo.equals(((Cstat) obj).getCodigo());
	}

	@Override
	public int hashCode() {
		return codigo.hashCode();
	}

	@Override
	public String toString() {
		return getCodigoString();
	}
}
