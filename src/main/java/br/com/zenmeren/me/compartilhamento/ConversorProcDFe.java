/*
 * Produces replacement proc XML from a holder for authorization, cancellation or event delivery.
 */
package br.com.zenmeren.me.compartilhamento;

import br.com.zenmeren.dfeholder.DFeHolder;

import java.io.Serializable;

public interface ConversorProcDFe extends Serializable {
    String converterAutorizacao(DFeHolder dfe);

    String converterCancelamento(DFeHolder dfe);

    String converterEvento(DFeHolder dfe);
}
