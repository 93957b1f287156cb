/*
 * Datasul NFe converter built through a public constructor, bypassing the getInstance singleton.
 */
package br.com.zenmeren.me.recepcao.ds;

import org.dom4j.Element;

public class ConversorLoteDsAdapter extends ConversorEnvioNFeDatasul {

    public ConversorLoteDsAdapter(Element xconv) {
        super(xconv);
    }
    
}
