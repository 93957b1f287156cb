package br.com.zenmeren.me.util.parametrodinamico;

import br.com.zenmeren.util.exception.ValidacaoException;

import java.io.Serializable;

/**
 * Serializable because validators are stored inside the serializable ParametroDinamico.
 */
public interface ValidadorParametroDinamico extends Serializable {

	/**
	 * Efetua a validacao do parametro que foi definido.
	 * @param valor
	 */
	void validar(String valor) throws ValidacaoException;
}
