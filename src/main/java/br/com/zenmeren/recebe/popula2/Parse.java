/*
 * Contract for turning XML text into an entity of type E, reporting failures as
 * RegraNegocioException.
 */
package br.com.zenmeren.recebe.popula2;

import org.utils.core.exceptions.RegraNegocioException;

public interface Parse<E>{

    public E parse(String xml) throws RegraNegocioException;

}
