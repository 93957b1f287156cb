/*
 * Reuses ConversorEnvioNFeXmlOobj unchanged, only passing the configuration element to its
 * constructor.
 */
package br.com.zenmeren.me.recepcao.oobj;

import org.dom4j.Element;

/**
 * Adapter do {@link br.com.zenmeren.conversor.ConversorLoteXmlOobj}
 *
 * @see br.com.zenmeren.me.recepcao.Conversor
 */
public class ConversorLoteXmlOobjAdapter extends ConversorEnvioNFeXmlOobj {

   protected ConversorLoteXmlOobjAdapter(Element xconv) {
      super(xconv);
   }

}
