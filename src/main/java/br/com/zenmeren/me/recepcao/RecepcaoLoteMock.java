/*
 * Behaves like RecepcaoLoteInhouse except that assinar does nothing, so lots pass through
 * unsigned. Only the element constructor is offered.
 */
package br.com.zenmeren.me.recepcao;

import br.com.zenmeren.me.entidade.ELotePojo;
import br.com.zenmeren.me.separacao.Separador;

import org.dom4j.Element;

public class RecepcaoLoteMock extends RecepcaoLoteInhouse {

    public RecepcaoLoteMock(Separador separador, Element receptor) {
        super(separador, receptor);
    }

    @Override
    protected void assinar(ELotePojo elote) {
        // o mock nao assina o lote
    }

}
