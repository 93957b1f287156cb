/*
 * Cancellation converter adding nothing to ConversorCancNfeTxtNdd beyond passing its
 * configuration.
 */
package br.com.zenmeren.me.recepcao.nd;

import org.dom4j.Element;

public class ConversorCancND extends ConversorCancNfeTxtNdd {

    public ConversorCancND(Element xconv) {
        super(xconv);
    }

}
