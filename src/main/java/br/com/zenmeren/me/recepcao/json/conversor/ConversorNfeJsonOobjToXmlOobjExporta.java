/*
 * Adds export data to an NFe info block, appending one Exporta entry for each exporta element
 * found in the dom4j tree, in list order.
 */
package br.com.zenmeren.me.recepcao.json.conversor;

import br.com.zenmeren.nfe.TNFe;
import br.com.zenmeren.nfe.TUfEmi;
import br.com.zenmeren.util.xml.Dom4JUtil;

import java.util.List;

import org.apache.commons.lang3.StringUtils;
import org.dom4j.Element;

public class ConversorNfeJsonOobjToXmlOobjExporta {

    private ConversorNfeJsonOobjToXmlOobjExporta() {
    }

    public static void converterParaXmlOobj(TNFe.InfNFe inf, Element documentoNaoTratado) {
        converterInfNfeExporta(inf, documentoNaoTratado);
    }

    //*************************************************************************************************//
    // EXPORTA
    //*************************************************************************************************//
    private static void converterInfNfeExporta(TNFe.InfNFe inf, Element documentoNaoTratado) {
        // An empty list adds nothing; for two exporta elements, two Exporta entries are appended,
        // each filled from its own element.
        List<Element> exportaListNaoTratado = Dom4JUtil.getElementsByName(documentoNaoTratado, "exporta");

        for (int i = 0; i < exportaListNaoTratado.size(); i++) {
            TNFe.InfNFe.Exporta exporta = inf.addNewExporta();
            // The departure state is mapped through forString onto TUfEmi; the export location is
            // always set, while the dispatch location is set only when non-blank.
            exporta.setUFSaidaPais(TUfEmi.Enum.forString(Dom4JUtil.getElementContent(exportaListNaoTratado.get(i), "ufsaidapais")));
            exporta.setXLocExporta(Dom4JUtil.getElementContent(exportaListNaoTratado.get(i), "xlocexporta"));
            if (StringUtils.isNotBlank(Dom4JUtil.getElementContent(exportaListNaoTratado.get(i), "xlocdespacho"))) {
                exporta.setXLocDespacho(Dom4JUtil.getElementContent(exportaListNaoTratado.get(i), "xlocdespacho"));
            }
        }
    }
}
