/*
 * Passes a separator and either a receptor element or a converter collection straight to
 * ServicoLoteTemplate. It overrides nothing, so lot handling is entirely the parent's.
 */
package br.com.zenmeren.me.recepcao;

import br.com.zenmeren.me.separacao.Separador;

import java.util.Collection;

import org.dom4j.Element;

public class RecepcaoLoteInhouse extends ServicoLoteTemplate {

    public RecepcaoLoteInhouse(Separador separador, Element receptor) {
        super(separador, receptor);
    }

    public RecepcaoLoteInhouse(Separador separador, Collection<Conversor> conversores) {
        super(separador, conversores);
    }
}
