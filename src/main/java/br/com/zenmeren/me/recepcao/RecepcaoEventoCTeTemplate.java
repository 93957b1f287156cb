/*
 * Adds nothing to RecepcaoEventoDFeTemplate; it only exposes the element constructor.
 */
package br.com.zenmeren.me.recepcao;

import br.com.zenmeren.me.recepcao.exception.RecepcaoException;

import org.dom4j.Element;

public class RecepcaoEventoCTeTemplate extends RecepcaoEventoDFeTemplate {

    public RecepcaoEventoCTeTemplate(Element xReceptor) throws RecepcaoException {
        super(xReceptor);
    }

}
