/*
 * Copies the transport section of an NF-e from a dom4j tree built from JSON into a
 * TNFe.InfNFe.Transp bean. The single public entry delegates to converterInfNfeTransp, which reads
 * the "transp" child of the given root and fills, in sequence, the freight mode, carrier, tax
 * retention, vehicle, trailers, wagon and ferry identifiers, and volumes with their seals.
 * setTransporta and setRetTransp build and attach their child themselves, while setVeicTransp
 * returns a detached TVeiculo that the caller attaches. Optional text fields go through
 * ConversorNfeJsonToXmlOobj.setIfNotBlankField so blank values leave the bean field unset.
 */
package br.com.zenmeren.me.recepcao.json.conversor;

import br.com.zenmeren.nfe.TNFe;
import br.com.zenmeren.nfe.TUf;
import br.com.zenmeren.nfe.TVeiculo;
import br.com.zenmeren.util.xml.Dom4JUtil;

import java.util.List;

import org.apache.commons.lang3.StringUtils;
import org.dom4j.Element;

public class ConversorNfeJsonOobjToXmlOobjTransp {

    /**
     * Private constructor: the class is used only through its static methods.
     */
    private ConversorNfeJsonOobjToXmlOobjTransp() {
    }

    /**
     * Mutates the passed transp in place; documentoNaoTratado is the enviNFe root that contains
     * the "transp" element, not the "transp" element itself.
     */
    public static void converterParaXmlOobj(TNFe.InfNFe.Transp transp, Element documentoNaoTratado) {
        converterInfNfeTransp(transp, documentoNaoTratado);
    }

    private static void converterInfNfeTransp(TNFe.InfNFe.Transp transp, Element documentoNaoTratado) {
        Element transpNaoTratado = Dom4JUtil.getElementByName(documentoNaoTratado, "transp");

        // The modfrete text is passed to the enum lookup with no blank check, so it must match one
        // of the enum's string values.
        transp.setModFrete(TNFe.InfNFe.Transp.ModFrete.Enum.forString(Dom4JUtil.getElementContent(transpNaoTratado, "modfrete")));
        // Both helpers get the "transp" element and the looked-up child, and each checks again for
        // the child's presence before building anything.
        setTransporta(transp, transpNaoTratado, Dom4JUtil.getElementByName(transpNaoTratado, "transporta"));
        setRetTransp(transp, transpNaoTratado, Dom4JUtil.getElementByName(transpNaoTratado, "rettransp"));

        if (Dom4JUtil.getElementByName(transpNaoTratado, "veictransp") != null) {
            // setVeicTransp only builds the vehicle; attaching it to transp happens here.
            transp.setVeicTransp(setVeicTransp(Dom4JUtil.getElementByName(transpNaoTratado, "veictransp")));
        }
        if (Dom4JUtil.getElementByName(transpNaoTratado, "reboque") != null) {
            List<Element> reboquesNaoTratado = Dom4JUtil.getElementsByName(transpNaoTratado, "reboque");
            for (int i = 0; i < reboquesNaoTratado.size(); i++) {
                // addNewReboque appends an empty trailer entry, which set then fills from the
                // built vehicle, so the trailers keep the order of the "reboque" elements.
                TVeiculo veiculo = transp.addNewReboque();
                veiculo.set(setVeicTransp(reboquesNaoTratado.get(i)));
            }
        }

        ConversorNfeJsonToXmlOobj.setIfNotBlankField(valor -> transp.setVagao(valor), Dom4JUtil.getElementContent(transpNaoTratado, "vagao"));
        ConversorNfeJsonToXmlOobj.setIfNotBlankField(valor -> transp.setBalsa(valor), Dom4JUtil.getElementContent(transpNaoTratado, "balsa"));

        // Each "vol" element becomes one Vol in the same order; for example, two vol elements
        // yield two Vol entries, each with only its non-blank fields set.
        if (Dom4JUtil.getElementsByName(transpNaoTratado, "vol") != null) {
            List<Element> vols = Dom4JUtil.getElementsByName(transpNaoTratado, "vol");

            for (int i = 0; i < vols.size(); i++) {
                TNFe.InfNFe.Transp.Vol vol = transp.addNewVol();
                Element volsItem = vols.get(i);

                ConversorNfeJsonToXmlOobj.setIfNotBlankField(valor -> vol.setQVol(valor), Dom4JUtil.getElementContent(volsItem, "qvol"));
                ConversorNfeJsonToXmlOobj.setIfNotBlankField(valor -> vol.setEsp(valor), Dom4JUtil.getElementContent(volsItem, "esp"));
                ConversorNfeJsonToXmlOobj.setIfNotBlankField(valor -> vol.setMarca(valor), Dom4JUtil.getElementContent(volsItem, "marca"));
                ConversorNfeJsonToXmlOobj.setIfNotBlankField(valor -> vol.setNVol(valor), Dom4JUtil.getElementContent(volsItem, "nvol"));
                ConversorNfeJsonToXmlOobj.setIfNotBlankField(valor -> vol.setPesoL(valor), Dom4JUtil.getElementContent(volsItem, "pesol"));
                ConversorNfeJsonToXmlOobj.setIfNotBlankField(valor -> vol.setPesoB(valor), Dom4JUtil.getElementContent(volsItem, "pesob"));

                // Each "lacres" element adds one Lacres entry, and its nlacre text is set without
                // a blank check.
                List<Element> lacres = Dom4JUtil.getElementsByName(volsItem, "lacres");
                for (int j = 0; j < lacres.size(); j++) {
                    TNFe.InfNFe.Transp.Vol.Lacres lacre = vol.addNewLacres();
                    lacre.setNLacre(Dom4JUtil.getElementContent(lacres.get(j), "nlacre"));
                }
            }
        }

    }

    /**
     * Builds a vehicle that is not yet attached: placa and uf are always set as read, and rntc
     * only when it has non-whitespace text. For example, uf "SP" becomes TUf SP.
     */
    private static TVeiculo setVeicTransp(Element veiculoNaoTratado) {
        TVeiculo veiculo = TVeiculo.Factory.newInstance();
        veiculo.setPlaca(Dom4JUtil.getElementContent(veiculoNaoTratado, "placa"));
        veiculo.setUF(TUf.Enum.forString(Dom4JUtil.getElementContent(veiculoNaoTratado, "uf")));

        String rntcVeicNaoTratado = Dom4JUtil.getElementContent(veiculoNaoTratado, "rntc");
        if (StringUtils.isNotBlank(rntcVeicNaoTratado)) {
            veiculo.setRNTC(rntcVeicNaoTratado);
        }
        return veiculo;
    }

    /**
     * Presence is tested on transpNaoTratado but values are read from rettranspNaoTratado. All six
     * values are set as read, and their keys are mixed case (vServ, CFOP) unlike the lowercase
     * keys used elsewhere in this class.
     */
    private static void setRetTransp(TNFe.InfNFe.Transp transp, Element transpNaoTratado, Element rettranspNaoTratado) {
        if (Dom4JUtil.getElementByName(transpNaoTratado, "rettransp") != null) {
            TNFe.InfNFe.Transp.RetTransp retTransp = TNFe.InfNFe.Transp.RetTransp.Factory.newInstance();
            retTransp.setVServ(Dom4JUtil.getElementContent(rettranspNaoTratado, "vServ"));
            retTransp.setVBCRet(Dom4JUtil.getElementContent(rettranspNaoTratado, "vBCRet"));
            retTransp.setPICMSRet(Dom4JUtil.getElementContent(rettranspNaoTratado, "pICMSRet"));
            retTransp.setVICMSRet(Dom4JUtil.getElementContent(rettranspNaoTratado, "vICMSRet"));
            retTransp.setCFOP(Dom4JUtil.getElementContent(rettranspNaoTratado, "CFOP"));
            retTransp.setCMunFG(Dom4JUtil.getElementContent(rettranspNaoTratado, "cMunFG"));
            transp.setRetTransp(retTransp);
        }
    }

    private static void setTransporta(TNFe.InfNFe.Transp transp, Element transpNaoTratado, Element transportaNaoTratado) {
        if (Dom4JUtil.getElementByName(transpNaoTratado, "transporta") != null) {
            TNFe.InfNFe.Transp.Transporta transporta = TNFe.InfNFe.Transp.Transporta.Factory.newInstance();

            // CNPJ takes precedence over CPF: with cnpj blank and cpf "12345678901", only CPF is
            // set, and when both are blank neither is set.
            if (StringUtils.isNotBlank(Dom4JUtil.getElementContent(transportaNaoTratado, "cnpj"))) {
                transporta.setCNPJ(Dom4JUtil.getElementContent(transportaNaoTratado, "cnpj"));
            } else if (StringUtils.isNotBlank(Dom4JUtil.getElementContent(transportaNaoTratado, "cpf"))) {
                transporta.setCPF(Dom4JUtil.getElementContent(transportaNaoTratado, "cpf"));
            }
            ConversorNfeJsonToXmlOobj.setIfNotBlankField(valor -> transporta.setXNome(valor), Dom4JUtil.getElementContent(transportaNaoTratado, "xnome"));
            ConversorNfeJsonToXmlOobj.setIfNotBlankField(valor -> transporta.setIE(valor), Dom4JUtil.getElementContent(transportaNaoTratado, "ie"));
            ConversorNfeJsonToXmlOobj.setIfNotBlankField(valor -> transporta.setXEnder(valor), Dom4JUtil.getElementContent(transportaNaoTratado, "xender"));
            ConversorNfeJsonToXmlOobj.setIfNotBlankField(valor -> transporta.setXMun(valor), Dom4JUtil.getElementContent(transportaNaoTratado, "xmun"));

            // UF is converted only when present, because the enum lookup needs a real state code.
            if (StringUtils.isNotBlank(Dom4JUtil.getElementContent(transportaNaoTratado, "uf"))) {
                transporta.setUF(TUf.Enum.forString(Dom4JUtil.getElementContent(transportaNaoTratado, "uf")));
            }
            transp.setTransporta(transporta);
        }
    }

}
