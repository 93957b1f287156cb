/*
 * Validates a parameter value by requiring the whole string to match a regular expression fixed at
 * construction.
 */
package br.com.zenmeren.me.util.parametrodinamico;

import br.com.zenmeren.util.exception.ValidacaoException;

public class ValidadorRegex implements ValidadorParametroDinamico {

	private static final long serialVersionUID = 7321538991084681753L;

	private final String regex;

	public ValidadorRegex(String regex) {
		if (regex == null) {
			throw new IllegalArgumentException("Regex nao pode ser nula");
		}
		this.regex = regex;
	}

	@Override
	public void validar(String valor) throws ValidacaoException {
		if (valor == null) {
			throw new ValidacaoException("Valor nao pode ser nulo");
		}
		// String.matches needs the whole value to match, so "[0-9]+" accepts "123" but rejects
		// "12a"; a malformed pattern fails only here, not in the constructor.
		if (!valor.matches(regex)) {
			throw new ValidacaoException("Valor nao obedece a regra de formacao.");
		}
	}
}
