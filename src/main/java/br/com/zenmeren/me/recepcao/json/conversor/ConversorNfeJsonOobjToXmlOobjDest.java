/*
 * Copies recipient data from a loosely structured dom4j tree into the typed NFe dest object of the
 * XML binding. The public entry point delegates to converterInfNfeDest, which finds the dest
 * element, copies identification and contact fields onto the caller's dest, and calls setEnderDest
 * to build the address when an enderdest child exists. Optional values are copied only when
 * non-blank, so absent or whitespace-only entries leave the target field unset.
 */
package br.com.zenmeren.me.recepcao.json.conversor;

import br.com.zenmeren.nfe.EnviNFeDocument;
import br.com.zenmeren.nfe.TEndereco;
import br.com.zenmeren.nfe.TNFe;
import br.com.zenmeren.nfe.TUf;
import br.com.zenmeren.util.xml.Dom4JUtil;

import org.apache.commons.lang3.StringUtils;
import org.dom4j.Element;

public class ConversorNfeJsonOobjToXmlOobjDest {

    private ConversorNfeJsonOobjToXmlOobjDest() {
    }

    /**
     * Fills the given dest in place and returns nothing; the caller owns dest and passes the
     * element that contains the dest node.
     */
    public static void converterParaXmlOobj(TNFe.InfNFe.Dest dest, Element documentoNaoTratado) {
        converterInfNfeDest(dest, documentoNaoTratado);
    }

    //*************************************************************************************************//
    // DEST
    //*************************************************************************************************//
    private static void converterInfNfeDest(TNFe.InfNFe.Dest dest, Element documentoNaoTratado) {
        Element destNaoTratado = Dom4JUtil.getElementByName(documentoNaoTratado, "dest");

        // Only one identifier is set, in the order CPF, CNPJ, foreign id: if both cpf and cnpj
        // hold text, only CPF is copied; if all three are blank, none is set.
        if (StringUtils.isNotBlank(Dom4JUtil.getElementContent(destNaoTratado, "cpf"))) {
            dest.setCPF(Dom4JUtil.getElementContent(destNaoTratado, "cpf"));
        } else if (StringUtils.isNotBlank(Dom4JUtil.getElementContent(destNaoTratado, "cnpj"))) {
            dest.setCNPJ(Dom4JUtil.getElementContent(destNaoTratado, "cnpj"));
        } else if (StringUtils.isNotBlank(Dom4JUtil.getElementContent(destNaoTratado, "idestrangeiro"))) {
            dest.setIdEstrangeiro(Dom4JUtil.getElementContent(destNaoTratado, "idestrangeiro"));
        }
        if (StringUtils.isNotBlank(Dom4JUtil.getElementContent(destNaoTratado, "xnome"))) {
            dest.setXNome(Dom4JUtil.getElementContent(destNaoTratado, "xnome"));
        }
        // The address is built only when an enderdest child is present; without it the dest gets
        // no address.
        if (Dom4JUtil.getElementByName(destNaoTratado, "enderdest") != null) {
            dest.setEnderDest(setEnderDest(destNaoTratado));
        }
        if (StringUtils.isNotBlank(Dom4JUtil.getElementContent(destNaoTratado, "indiedest"))) {
            // forString maps the text onto the binding's enumeration for the IE indicator, so the
            // value must match one of its literal codes.
            dest.setIndIEDest(TNFe.InfNFe.Dest.IndIEDest.Enum.forString(Dom4JUtil.getElementContent(destNaoTratado, "indiedest")));
        }
        if (StringUtils.isNotBlank(Dom4JUtil.getElementContent(destNaoTratado, "ie"))) {
            dest.setIE(Dom4JUtil.getElementContent(destNaoTratado, "ie"));
        }
        if (StringUtils.isNotBlank(Dom4JUtil.getElementContent(destNaoTratado, "isuf"))) {
            dest.setISUF(Dom4JUtil.getElementContent(destNaoTratado, "isuf"));
        }
        if (StringUtils.isNotBlank(Dom4JUtil.getElementContent(destNaoTratado, "im"))) {
            dest.setIM(Dom4JUtil.getElementContent(destNaoTratado, "im"));
        }
        if (StringUtils.isNotBlank(Dom4JUtil.getElementContent(destNaoTratado, "email"))) {
            dest.setEmail(Dom4JUtil.getElementContent(destNaoTratado, "email"));
        }
    }

    /**
     * Builds the address inside a new standalone EnviNFe document, walking the generated addNew
     * chain only to obtain a TEndereco instance, then returns it for setEnderDest on the caller's
     * dest. The address fields are read from the element passed in.
     */
    private static TEndereco setEnderDest(Element destNaoTratado) {
        EnviNFeDocument ender = EnviNFeDocument.Factory.newInstance();
        TEndereco endereco = ender.addNewEnviNFe().addNewNFe().addNewInfNFe().addNewDest().addNewEnderDest();

        // Street, number, district, municipality code and name, and state are copied without a
        // blank check, so they are set even when the source text is empty.
        endereco.setXLgr(Dom4JUtil.getElementContent(destNaoTratado, "xlgr"));
        endereco.setNro(Dom4JUtil.getElementContent(destNaoTratado, "nro"));
        if (StringUtils.isNotBlank(Dom4JUtil.getElementContent(destNaoTratado, "xcpl"))) {
            endereco.setXCpl(Dom4JUtil.getElementContent(destNaoTratado, "xcpl"));
        }
        endereco.setXBairro(Dom4JUtil.getElementContent(destNaoTratado, "xbairro"));
        endereco.setCMun(Dom4JUtil.getElementContent(destNaoTratado, "cmun"));
        endereco.setXMun(Dom4JUtil.getElementContent(destNaoTratado, "xmun"));
        endereco.setUF(TUf.Enum.forString(Dom4JUtil.getElementContent(destNaoTratado, "uf")));
        // CEP, country code, country name and phone are optional and are set only when non-blank.
        if (StringUtils.isNotBlank(Dom4JUtil.getElementContent(destNaoTratado, "cep"))) {
            endereco.setCEP(Dom4JUtil.getElementContent(destNaoTratado, "cep"));
        }
        if (StringUtils.isNotBlank(Dom4JUtil.getElementContent(destNaoTratado, "cpais"))) {
            endereco.setCPais(Dom4JUtil.getElementContent(destNaoTratado, "cpais"));
        }
        if (StringUtils.isNotBlank(Dom4JUtil.getElementContent(destNaoTratado, "xpais"))) {
            endereco.setXPais(Dom4JUtil.getElementContent(destNaoTratado, "xpais"));
        }
        if (StringUtils.isNotBlank(Dom4JUtil.getElementContent(destNaoTratado, "fone"))) {
            endereco.setFone(Dom4JUtil.getElementContent(destNaoTratado, "fone"));
        }
        return endereco;
    }
}
