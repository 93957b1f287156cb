/*
 * Converts an NF-e submission sent as JSON into the XML text of an EnviNFe bean document. The
 * String overload turns the JSON into XML with underscore, cleans and parses it with dom4j, forces
 * the root name to enviNFe and adds namespace and version; the Element overload then fills batch
 * data and hands each section to a per-section converter class. Those converters write into the
 * bean tree held in this instance's fields, and the result is serialized from enviDoc. Because the
 * tree lives in the instance, each instance holds one document and a second call writes into the
 * same tree.
 */
package br.com.zenmeren.me.recepcao.json.conversor;

import br.com.zenmeren.dfeholder.enums.VERSAO_ME;
import br.com.zenmeren.me.recepcao.ExtratorConteudoJsonUtil;
import br.com.zenmeren.model.xml.wrapper.support.XmlBeanUtil;
import br.com.zenmeren.nfe.EnviNFeDocument;
import br.com.zenmeren.nfe.TAmb;
import br.com.zenmeren.nfe.TEnviNFe;
import br.com.zenmeren.nfe.TLocal;
import br.com.zenmeren.nfe.TNFe;
import br.com.zenmeren.nfe.TVerNFe;
import br.com.zenmeren.util.xml.Dom4JUtil;

import com.github.underscore.lodash.U;
import com.github.underscore.lodash.Xml;

import java.util.function.Consumer;

import org.apache.commons.lang3.StringUtils;
import org.apache.log4j.Logger;
import org.dom4j.Document;
import org.dom4j.DocumentException;
import org.dom4j.Element;

public class ConversorNfeJsonToXmlOobj {

    private static final Logger LOGGER = Logger.getLogger(ConversorNfeJsonToXmlOobj.class);

    /**
     * The initializers run in declaration order, each creating a child of the previous bean, so
     * ide, emit, total and transp exist in every output while other sections are added only when
     * the input has them.
     */
    protected final EnviNFeDocument enviDoc = EnviNFeDocument.Factory.newInstance();
    protected final TEnviNFe envi = enviDoc.addNewEnviNFe();
    protected final TNFe nfe = envi.addNewNFe();
    protected final TNFe.InfNFe inf = nfe.addNewInfNFe();
    protected final TNFe.InfNFe.Ide ide = inf.addNewIde();
    protected final TNFe.InfNFe.Emit emit = inf.addNewEmit();
    protected final TNFe.InfNFe.Total total = inf.addNewTotal();
    protected final TNFe.InfNFe.Transp transp = inf.addNewTransp();

    public String converterNfeJsonToXmlOobj(String json) throws DocumentException {
        LOGGER.debug("JSON to XML - inicio");
        // COMPACT selects underscore's compact XML output; the result is passed through limparXml
        // before dom4j parses it.
        final String xml = U.jsonToXml(json, Xml.XmlStringBuilder.Step.COMPACT);
        final Document xmlDocument = Dom4JUtil.parse(ExtratorConteudoJsonUtil.limparXml(xml));
        final Element enviNfeElement = xmlDocument.getRootElement();

        // The comparison ignores case, so a root named "envinfe" keeps its name and only a
        // differently named root is renamed.
        if (!StringUtils.equalsIgnoreCase("enviNFe", enviNfeElement.getName())) {
            enviNfeElement.setName("enviNFe");
        }

        // This must run before the Element overload, which reads the root's first attribute as the
        // batch version.
        incluirNamespaceOobjEVersao(enviNfeElement);
        return converterNfeJsonToXmlOobj(enviNfeElement);
    }

    /**
     * Can be called directly with a prepared enviNFe element; it expects the version at attribute
     * index 0 and sets envi's version only when that value is not blank.
     */
    public String converterNfeJsonToXmlOobj(Element enviNfeElement) {
        if (StringUtils.isNotBlank(enviNfeElement.attribute(0).getValue())) {
            envi.setVersao(TVerNFe.Enum.forString(enviNfeElement.attribute(0).getValue()));
        }
        // idlote is set as read with no presence check, unlike indsinc, tpemis and tpamb, which
        // are set only when their elements exist.
        envi.setIdLote(Dom4JUtil.getElementContent(enviNfeElement, "idlote"));
        if (Dom4JUtil.getElementByName(enviNfeElement, "indsinc") != null) {
            envi.setIndSinc(TEnviNFe.IndSinc.Enum.forString(Dom4JUtil.getElementContent(enviNfeElement, "indsinc")));
        }

        if (Dom4JUtil.getElementByName(enviNfeElement, "tpemis") != null) {
            envi.setTpEmis(TEnviNFe.TpEmis.Enum.forString(Dom4JUtil.getElementContent(enviNfeElement, "tpemis")));
        }
        if (Dom4JUtil.getElementByName(enviNfeElement, "tpamb") != null) {
            envi.setTpAmb(TAmb.Enum.forString(Dom4JUtil.getElementContent(enviNfeElement, "tpamb")));
        }
        // ide and emit already exist from the fields; avulsa, dest, retirada and entrega are
        // created here only when their elements are present.
        ConversorNfeJsonOobjToXmlOobjIde.converterParaXmlOobj(ide, enviNfeElement);
        ConversorNfeJsonOobjToXmlOobjEmit.converterParaXmlOobj(emit, enviNfeElement);
        if (Dom4JUtil.getElementByName(enviNfeElement, "avulsa") != null) {
            TNFe.InfNFe.Avulsa avulsa = inf.addNewAvulsa();
            ConversorNfeJsonOobjToXmlOobjAvulsa.converterParaXmlOobj(avulsa, enviNfeElement);
        }
        if (Dom4JUtil.getElementByName(enviNfeElement, "dest") != null) {
            TNFe.InfNFe.Dest dest = inf.addNewDest();
            ConversorNfeJsonOobjToXmlOobjDest.converterParaXmlOobj(dest, enviNfeElement);
        }
        if (Dom4JUtil.getElementByName(enviNfeElement, "retirada") != null) {
            TLocal retirada = inf.addNewRetirada();
            ConversorNfeJsonOobjToXmlOobjRetirada.converterParaXmlOobj(retirada, enviNfeElement);
        }
        if (Dom4JUtil.getElementByName(enviNfeElement, "entrega") != null) {
            TLocal entrega = inf.addNewEntrega();
            ConversorNfeJsonOobjToXmlOobjEntrega.converterParaXmlOobj(entrega, enviNfeElement);
        }
        if (Dom4JUtil.getElementByName(enviNfeElement, "autxml")  != null) {
            ConversorNfeJsonOobjToXmlOobjAutXml.converterParaXmlOobj(inf, enviNfeElement);
        }
        // Items, totals and transport are converted on every call without a presence check, so the
        // input is expected to carry these sections.
        ConversorNfeJsonOobjToXmlOobjDet.converterParaXmlOobj(inf, enviNfeElement);
        ConversorNfeJsonOobjToXmlOobjTotal.converterParaXmlOobj(total, enviNfeElement);
        ConversorNfeJsonOobjToXmlOobjTransp.converterParaXmlOobj(transp, enviNfeElement);

        // The remaining optional sections are handled in a separate method, which completes the
        // tree before serialization.
        converterNfeJsonToXmlOobjContinuacao(enviNfeElement);

        LOGGER.debug("Pre-convertendo JSON em XML - concluida");
        return XmlBeanUtil.xmlText(enviDoc);
    }


    /**
     * Each section is converted only when its element exists. cobr, infintermed, compra, cana,
     * boletos and infNFeSupl get a bean created here, while pag, infadic and exporta receive inf
     * and fill it themselves. boletos and infNFeSupl hang off nfe rather than inf, and the
     * infNFeSupl key is mixed case unlike the others.
     */
    private void converterNfeJsonToXmlOobjContinuacao(Element enviNfeElement) {

        if (Dom4JUtil.getElementByName(enviNfeElement, "cobr") != null) {
            TNFe.InfNFe.Cobr cobr = inf.addNewCobr();
            ConversorNfeJsonOobjToXmlOobjCobr.converterParaXmlOobj(cobr, enviNfeElement);
        }
        if (Dom4JUtil.getElementByName(enviNfeElement, "pag") != null) {
            ConversorNfeJsonOobjToXmlOobjPag.converterParaXmlOobj(inf, enviNfeElement);
        }
        if (Dom4JUtil.getElementByName(enviNfeElement, "infintermed") != null) {
            TNFe.InfNFe.InfIntermed infIntermed = inf.addNewInfIntermed();
            ConversorNfeJsonOobjToXmlOobjInfIntermed.converterParaXmlOobj(infIntermed, enviNfeElement);
        }
        if (Dom4JUtil.getElementByName(enviNfeElement, "infadic") != null) {
            ConversorNfeJsonOobjToXmlOobjInfAdic.converterParaXmlOobj(inf, enviNfeElement);
        }
        if (Dom4JUtil.getElementByName(enviNfeElement, "exporta") != null) {
            ConversorNfeJsonOobjToXmlOobjExporta.converterParaXmlOobj(inf, enviNfeElement);
        }
        if (Dom4JUtil.getElementByName(enviNfeElement, "compra") != null) {
            TNFe.InfNFe.Compra compra = inf.addNewCompra();
            ConversorNfeJsonOobjToXmlOobjCompra.converterParaXmlOobj(compra, enviNfeElement);
        }
        if (Dom4JUtil.getElementByName(enviNfeElement, "cana") != null) {
            TNFe.InfNFe.Cana cana = inf.addNewCana();
            ConversorNfeJsonOobjToXmlOobjCana.converterParaXmlOobj(cana, enviNfeElement);
        }
        if (Dom4JUtil.getElementByName(enviNfeElement, "boletos") != null) {
            TNFe.Boletos boletos = nfe.addNewBoletos();
            ConversorNfeJsonOobjToXmlOobjBoletos.converterParaXmlOobj(boletos, enviNfeElement);
        }
        if (Dom4JUtil.getElementByName(enviNfeElement, "infNFeSupl") != null) {
            TNFe.InfNFeSupl infNFeSupl = nfe.addNewInfNFeSupl();
            ConversorNfeJsonOobjToXmlOobjInfNFeSupl.converterParaXmlOobj(infNFeSupl, enviNfeElement);
        }

    }

    /**
     * Sets the namespace the bean types are bound to and marks the root with NF-e version 4.00.
     */
    private void incluirNamespaceOobjEVersao(final Element enviNfeElement) {
        ExtratorConteudoJsonUtil.incluirNamespaceSefaz(enviNfeElement, "http://www.zenmeren.com.br/nfe");
        ExtratorConteudoJsonUtil.incluirVersao(enviNfeElement, VERSAO_ME.NFE_4_00);
    }

    /**
     * Shared by the section converters: the setter runs only for text that is non-null and has
     * non-whitespace content. For example, "  " is skipped, while " x " is passed on unchanged,
     * without trimming.
     */
    public static void setIfNotBlankField(Consumer<String> setter, String value) {
        if (StringUtils.isNotBlank(value)) {
            setter.accept(value);
        }
    }

}
