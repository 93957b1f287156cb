/*
 * Envio NF-e NDD converter that only adds the semicolon field separator constant.
 */
package br.com.zenmeren.me.recepcao.nd;

import org.dom4j.Element;

public class ConversorND extends ConversorEnvioNFeNdd{

    public static final String SEPARADOR = ";";
    

    protected ConversorND(Element xconv) {
        super(xconv);
    }

}
