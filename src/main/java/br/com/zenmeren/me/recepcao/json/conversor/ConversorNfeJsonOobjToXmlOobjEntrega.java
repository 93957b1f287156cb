/*
 * Copies delivery-location data from the dom4j tree directly onto a TLocal supplied by the caller.
 * The single private method finds the entrega element and writes every field itself, with no
 * separate address object: identifier, name, address lines, state and contact data. Blank optional
 * values are skipped, while street, number, district, municipality and state are always written.
 */
package br.com.zenmeren.me.recepcao.json.conversor;

import br.com.zenmeren.nfe.TLocal;
import br.com.zenmeren.nfe.TUf;
import br.com.zenmeren.util.xml.Dom4JUtil;

import org.apache.commons.lang3.StringUtils;
import org.dom4j.Element;

public class ConversorNfeJsonOobjToXmlOobjEntrega {

    private ConversorNfeJsonOobjToXmlOobjEntrega() {
    }

    /**
     * Changes the supplied entrega in place; the caller chooses and owns the TLocal instance.
     */
    public static void converterParaXmlOobj(TLocal entrega, Element documentoNaoTratado) {
        converterInfNfeEntrega(entrega, documentoNaoTratado);
    }

    //*************************************************************************************************//
    // ENTREGA
    //*************************************************************************************************//
    private static void converterInfNfeEntrega(TLocal entrega, Element documentoNaoTratado) {
        Element entregaNaoTratado = Dom4JUtil.getElementByName(documentoNaoTratado, "entrega");

        // CPF wins over CNPJ: when cpf holds text, the cnpj branch is skipped; when both are
        // blank, no identifier is set.
        if (StringUtils.isNotBlank(Dom4JUtil.getElementContent(entregaNaoTratado, "cpf"))) {
            entrega.setCPF(Dom4JUtil.getElementContent(entregaNaoTratado, "cpf"));
        } else if (StringUtils.isNotBlank(Dom4JUtil.getElementContent(entregaNaoTratado, "cnpj"))) {
            entrega.setCNPJ(Dom4JUtil.getElementContent(entregaNaoTratado, "cnpj"));
        }
        if (StringUtils.isNotBlank(Dom4JUtil.getElementContent(entregaNaoTratado, "xnome"))) {
            entrega.setXNome(Dom4JUtil.getElementContent(entregaNaoTratado, "xnome"));
        }
        // These address fields are set without a blank check, so empty source text still reaches
        // the target.
        entrega.setXLgr(Dom4JUtil.getElementContent(entregaNaoTratado, "xlgr"));
        entrega.setNro(Dom4JUtil.getElementContent(entregaNaoTratado, "nro"));
        if (StringUtils.isNotBlank(Dom4JUtil.getElementContent(entregaNaoTratado, "xcpl"))) {
            entrega.setXCpl(Dom4JUtil.getElementContent(entregaNaoTratado, "xcpl"));
        }
        entrega.setXBairro(Dom4JUtil.getElementContent(entregaNaoTratado, "xbairro"));
        entrega.setCMun(Dom4JUtil.getElementContent(entregaNaoTratado, "cmun"));
        entrega.setXMun(Dom4JUtil.getElementContent(entregaNaoTratado, "xmun"));
        // The state text is mapped through forString onto TUf, the same enumeration used for the
        // recipient address.
        entrega.setUF(TUf.Enum.forString(Dom4JUtil.getElementContent(entregaNaoTratado, "uf")));
        if (StringUtils.isNotBlank(Dom4JUtil.getElementContent(entregaNaoTratado, "cep"))) {
            entrega.setCEP(Dom4JUtil.getElementContent(entregaNaoTratado, "cep"));
        }
        if (StringUtils.isNotBlank(Dom4JUtil.getElementContent(entregaNaoTratado, "cpais"))) {
            entrega.setCPais(Dom4JUtil.getElementContent(entregaNaoTratado, "cpais"));
        }
        if (StringUtils.isNotBlank(Dom4JUtil.getElementContent(entregaNaoTratado, "xpais"))) {
            entrega.setXPais(Dom4JUtil.getElementContent(entregaNaoTratado, "xpais"));
        }
        if (StringUtils.isNotBlank(Dom4JUtil.getElementContent(entregaNaoTratado, "fone"))) {
            entrega.setFone(Dom4JUtil.getElementContent(entregaNaoTratado, "fone"));
        }
        // Email and IE are optional and are copied only when non-blank, after the address fields.
        if (StringUtils.isNotBlank(Dom4JUtil.getElementContent(entregaNaoTratado, "email"))) {
            entrega.setEmail(Dom4JUtil.getElementContent(entregaNaoTratado, "email"));
        }
        if (StringUtils.isNotBlank(Dom4JUtil.getElementContent(entregaNaoTratado, "ie"))) {
            entrega.setIE(Dom4JUtil.getElementContent(entregaNaoTratado, "ie"));
        }
    }
}
