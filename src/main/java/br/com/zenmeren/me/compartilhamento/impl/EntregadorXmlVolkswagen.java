/*
 * Delivers authorized NF-e and cancellation XML to a SOAP web service through the Axis-generated
 * AAKOnLine client. A switch read from a dynamic parameter decides whether each document is
 * filtered by its content or sent unconditionally. Both entregarAutorizacaoImpl and
 * entregarCancelamentoImpl end in the shared private entregar. entregar wraps the XML as a DOM
 * message element, sends it up to three times and reads the result code from the reply.
 * getParametrosDinamicos declares the single parameter that both delivery methods read.
 */
package br.com.zenmeren.me.compartilhamento.impl;

import br.com.zenmeren.me.compartilhamento.AbstractEntregadorDFe;
import br.com.zenmeren.me.compartilhamento.exception.FalhaEntregaException;
import br.com.zenmeren.me.compartilhamento.exception.FalhaEntregaPermanenteException;
import br.com.zenmeren.me.util.parametrodinamico.ParametroDinamico;
import br.com.zenmeren.util.xml.DOMUtil;
import br.com.zenmeren.wsvw.wsdl.AAKOnLineLocator;
import br.com.zenmeren.wsvw.wsdl.AAKOnLineSoap;
import br.com.zenmeren.wsvw.wsdl.EnviaXMLNFe;
import br.com.zenmeren.wsvw.wsdl.EnviaXMLResponseEnviaXMLResult;

import com.googlecode.xmlzen.XmlSlicer;
import com.googlecode.xmlzen.XmlSlicerList;

import java.rmi.RemoteException;
import java.util.ArrayList;
import java.util.Iterator;
import java.util.List;

import javax.xml.rpc.ServiceException;

import org.apache.axis.client.Stub;
import org.apache.axis.message.MessageElement;
import org.apache.commons.lang3.StringUtils;
import org.apache.log4j.Logger;
import org.w3c.dom.Document;

public class EntregadorXmlVolkswagen extends AbstractEntregadorDFe {

    /**
     * Key declared in getParametrosDinamicos and read through getValorParametro by both the
     * authorization and the cancellation paths.
     */
    static final String PARAM_FILTRAR_OBSCONT_ENVIARVW = "FILTRAR_OBSCONT_ENVIARVW";

    private static final long serialVersionUID = 1725658819272200602L;

    private static Logger LOGGER = Logger
            .getLogger(EntregadorXmlVolkswagen.class);

    @Override
    public boolean suportaRenomeio() {
        return false;
    }

    @Override
    public boolean suportaConversao() {
        return false;
    }

    @Override
    public String getNomeAmigavel() {
        return "Webservice Volkswagen";
    }

    @Override
    protected void entregarAutorizacaoImpl(String xmlAutorizacao,
            String nomeArquivoRenomeado) throws FalhaEntregaException {
        // Only "sim" or "true", in any letter case, turn filtering on. "nao", "false" or any other
        // value sends the note without looking at it.
        String filtrar = getValorParametro(PARAM_FILTRAR_OBSCONT_ENVIARVW);
        if ("sim".equalsIgnoreCase(filtrar)
                || "true".equalsIgnoreCase(filtrar)) {
            XmlSlicer slice = XmlSlicer.cut(xmlAutorizacao);
            XmlSlicerList list = slice.getTags("obsCont");
            // The first obsCont with xCampo enviarVW and xTexto sim triggers one delivery and ends
            // the method. An enviarVW entry with any other xTexto does not stop the scan, so a
            // later matching entry still counts.
            for (XmlSlicer obscont : list) {
                String xcampo = obscont.attribute("xCampo");
                if ("enviarVW".equalsIgnoreCase(xcampo)) {
                    XmlSlicer tag = obscont.get("xTexto");
                    if ((tag != null)
                            && "sim".equalsIgnoreCase(tag.toString())) {
                        LOGGER.debug("NFe sera enviada a VW: "
                                + nomeArquivoRenomeado);

                        entregar(xmlAutorizacao);
                        return;
                    }
                }
            }
            // Reached only when no obsCont matched, so the note is skipped without raising
            // anything.
            LOGGER.debug("NFe nao esta marcada para envio a VW: "
                    + nomeArquivoRenomeado);
        } else {
            LOGGER.debug("Filtragem de obscont desabilitada. Entregando sem analisar conteudo");
            entregar(xmlAutorizacao);
        }
    }

    /**
     * Makes at most three SOAP calls, ending early on the first reply whose CodRetorno is 100.
     * Failures are reported as FalhaEntregaException or its permanent subtype, and the other
     * exceptions are wrapped.
     */
    private void entregar(String xml) throws FalhaEntregaException {
        int retries = 3;
        int timeout = 10000;
        try {
            // The stub is built once and reused by every attempt. The timeout applies to each
            // call, in milliseconds, so 10000 means 10 seconds.
            AAKOnLineLocator locator = new AAKOnLineLocator();
            Stub stub = (Stub) locator.getAAKOnLineSoap();
            stub.setTimeout(timeout);
            for (int i = 0; i < retries; i++) {
                try {
                    MessageElement[] elements = new MessageElement[1];
                    // The XML is parsed again on each attempt, so every request carries a new DOM
                    // element rather than one already attached to an earlier message.
                    Document doc = DOMUtil.parse(xml);
                    elements[0] = new MessageElement(doc.getDocumentElement());
                    elements[0].setPrefix("");

                    // Signature elements below the root also get the empty prefix. Other elements
                    // are walked recursively.
                    setPrefixAssinatura("", elements[0]);

                    EnviaXMLNFe envia = new EnviaXMLNFe(elements);

                    EnviaXMLResponseEnviaXMLResult retorno = ((AAKOnLineSoap) stub)
                            .enviaXML(envia);

                    // A null reply or an empty any array does not end the loop; the next attempt
                    // is made without logging anything.
                    if (retorno != null) {
                        MessageElement[] any = retorno.get_any();
                        if ((any != null) && (any.length > 0)) {
                            MessageElement retElement = any[0];
                            String strret = retElement.getAsString();
                            LOGGER.debug("Retorno VW: " + strret);

                            XmlSlicer slice = XmlSlicer.cut(strret);
                            LOGGER.debug("DataRecbto: "
                                    + slice.get("DataRecbto"));
                            XmlSlicer codigo = slice.get("CodRetorno");
                            LOGGER.debug("CodRetorno: " + codigo);
                            XmlSlicer msg = slice.get("MsgRetorno");
                            LOGGER.debug("MsgRetorno: " + msg);
                            XmlSlicer chave = slice.get("ChaveAcesso");
                            LOGGER.debug("ChaveAcesso: " + chave);

                            // Only the exact text "100" counts as success. For example, CodRetorno
                            // 204 on attempts with i = 0 and i = 1 leads to another call, and on i
                            // = 2 it raises the permanent failure with the key, code and message.
                            if ((codigo != null)
                                    && "100".equals(codigo.toString())) {
                                LOGGER.info("Nfe enviada com sucesso para VW: "
                                        + chave);
                                return;
                            } else {
                                if (i == (retries - 1)) {
                                    throw new FalhaEntregaPermanenteException(
                                            "Houve falha permanente na entrega da NFe "
                                                    + chave + ": " + codigo
                                                    + " - " + msg);
                                }
                            }
                        }
                    }
                } catch (RemoteException e) {
                    // A RemoteException on the first two attempts is logged and retried. On the
                    // third it is rethrown to the outer catch, which wraps it in
                    // FalhaEntregaException.
                    if (i == (retries - 1)) {
                        throw e;
                    }
                    LOGGER.warn(
                            "Falha na chamada ao webservice na tentativa "
                                    + (i + 1) + " de " + retries + ": "
                                    + e.getMessage(), e);
                }
            }

        } catch (RemoteException | ServiceException e) {
            throw new FalhaEntregaException("Falha na chamada ao Webservice: "
                    + e.getMessage(), e);
        } catch (FalhaEntregaException e) {
            // Rethrown unchanged so the generic Exception catch below does not wrap delivery
            // failures a second time.
            throw e;
        } catch (Exception e) {
            // Covers failures such as XML parsing errors from DOMUtil.parse.
            throw new FalhaEntregaException("Falha inesperada: "
                    + e.getMessage(), e);
        }
    }

    @Override
    protected void entregarCancelamentoImpl(String xmlCancelamento,
            String nomeArquivoRenomeado) throws FalhaEntregaException {
        // Same switch as for authorizations. With filtering on, a cancellation is sent only when
        // its xJust text, after trimming, ends with '#'.
        String filtrar = getValorParametro(PARAM_FILTRAR_OBSCONT_ENVIARVW);
        if ("sim".equalsIgnoreCase(filtrar)
                || "true".equalsIgnoreCase(filtrar)) {
            XmlSlicer slice = XmlSlicer.cut(xmlCancelamento);
            XmlSlicer just = slice.get("xJust");
            // isNotBlank guarantees that the trimmed string is not empty, so charAt(length - 1)
            // has a character to read. For example, "nota emitida errada #  " trims to text ending
            // in '#' and is delivered.
            if ((just != null) && (just.toString() != null)
                    && (StringUtils.isNotBlank(just.toString()))) {
                String strjust = just.toString().trim();
                if (strjust.charAt(strjust.length() - 1) == '#') {
                    LOGGER.debug("Cancelamento sera enviado a VW: "
                            + nomeArquivoRenomeado);
                    entregar(xmlCancelamento);
                    return;
                }
            }
            LOGGER.debug("Cancelamento nao esta marcado para envio a VW: "
                    + nomeArquivoRenomeado);
        } else {
            LOGGER.debug("Filtragem desabilitada. Entregando cancelamento sem analisar conteudo");
            entregar(xmlCancelamento);
        }
    }

    @Override
    protected void entregarEventoImpl(String xmlEvento,
            String nomeArquivoRenomeado) throws FalhaEntregaException {
    }

    @Override
    public List<ParametroDinamico> getParametrosDinamicos() {
        // Declares one optional parameter with default "true", meaning filtering is on unless set
        // otherwise. The regex limits its value to true, false, sim or nao.
        List<ParametroDinamico> list = new ArrayList<>();

        ParametroDinamico pd = new ParametroDinamico();
        pd.setObrigatorio(false);
        pd.setChave(PARAM_FILTRAR_OBSCONT_ENVIARVW);
        pd.setLabel("Filtrar notas que nao possuam obsCont 'enviarVW' (sim/nao)");
        pd.setValorDefault("true");
        pd.addValidadorRegex("(true|false|sim|nao)");
        list.add(pd);

        return list;
    }

    /**
     * Sets the empty prefix on each descendant whose local name is Signature and does not descend
     * into those elements. Nodes that are not MessageElement are ignored.
     */
    private static void setPrefixAssinatura(String prefix, MessageElement dados) {
        for (Iterator<?> iterator = dados.getChildElements(); iterator
                .hasNext();) {
            Object next = iterator.next();
            if (next instanceof MessageElement) {
                if (((MessageElement) next).getLocalName().equals("Signature")) {
                    ((MessageElement) next).setPrefix("");
                } else {
                    setPrefixAssinatura("", (MessageElement) next);
                }
            }
        }
    }
}
