/*
 * Callback told about each delivery unit's success, or its failure with a reason.
 */
package br.com.zenmeren.me.compartilhamento;

public interface EntregaListener {
    void entregaBemSucedida(EntregadorDFe handler, EntregaUnitaria entregaUnitaria);

    void entregaFalhou(EntregadorDFe handler, EntregaUnitaria entregaUnitaria, String motivo);
}
