/*
 * Keeps this class name usable by inheriting every behavior of ConversorEnvioNFeUOLDiveo without
 * change.
 */
package br.com.zenmeren.me.recepcao.txtfixo;

import br.com.zenmeren.me.recepcao.uol.ConversorEnvioNFeUOLDiveo;

import org.dom4j.Element;

/**
 * @deprecated equivale a {@link ConversorEnvioNFeUOLDiveo}
 * @see ConversorEnvioNFeUOLDiveo
 *
 */
@Deprecated
public class ConversorEnvioNFeTxtFixo extends ConversorEnvioNFeUOLDiveo {

    protected ConversorEnvioNFeTxtFixo(Element xconv) {
        super(xconv);
    }

}
