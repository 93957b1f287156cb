/*
 * Delivers authorized NF-e XML to a remote SOAP 1.2 web service and supports neither cancellations
 * nor events. entregarAutorizacaoImpl ignores the renamed file name and calls entregarAutorizacao
 * with null url and senha, so the locator's no-argument port and SENHA_WS are used.
 * entregarAutorizacao cuts the access key and the nfeProc element out of the input and sends both
 * with the password. It turns a "false" reply, or any remote or service error, into a retryable
 * FalhaEntregaException. Cancellation and event requests throw the unchecked
 * NotImplementedException, so they are not reported as delivery failures.
 */
package br.com.zenmeren.me.compartilhamento.impl;

import br.com.zenmeren.afp.FactoryUtil;
import br.com.zenmeren.me.compartilhamento.AbstractEntregadorDFe;
import br.com.zenmeren.me.compartilhamento.exception.FalhaEntregaException;
import br.com.zenmeren.recebe.distribui.entregador.ws.docfinder2.WsXMLoObjLocator;
import br.com.zenmeren.recebe.distribui.entregador.ws.docfinder2.WsXMLoObjSoap_PortType;

import com.googlecode.xmlzen.XmlSlicer;

import java.net.MalformedURLException;
import java.net.URL;
import java.rmi.RemoteException;
import java.util.HashMap;
import java.util.Map;
import java.util.regex.Matcher;
import java.util.regex.Pattern;

import javax.xml.rpc.ServiceException;

import org.apache.commons.lang3.NotImplementedException;
import org.apache.commons.lang3.StringUtils;

/**
 * Entregador de XMLs de NF-e utilizando o Webservice DocFinder do grupo Panpharma.
 *
 */
public class EntregadorXmlDocfinder extends AbstractEntregadorDFe {

    private static final long serialVersionUID = -2286581565741741342L;
    
    private static final String URL = "http://servico-dfe.example/ws.asmx";
    /**
     * Password sent whenever the senha argument is blank or null, which is always the case for
     * calls coming through entregarAutorizacaoImpl.
     */
    private static final String SENHA_WS = "CHANGE_ME";
    
    private static final Map<String, Pattern> patternMap = new HashMap<String, Pattern>(2);

    /**
     * Neither renaming nor conversion is offered, and the renamed file name passed to the Impl
     * methods is ignored anyway.
     */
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
        return "Webservice DocFinder Panpharma";
    }
    
    @Override
    protected void entregarAutorizacaoImpl(String xmlAutorizacao, String nomeArquivoRenomeado) 
            throws FalhaEntregaException {
        entregarAutorizacao(xmlAutorizacao, null, null);
    }
    
    @Override
    protected void entregarCancelamentoImpl(String xmlCancelamento, String nomeArquivoRenomeado) 
            throws FalhaEntregaException {
        entregarCancelamento(xmlCancelamento);
    }
    
    @Override
    protected void entregarEventoImpl(String xmlEvento, String nomeArquivoRenomeado) 
            throws FalhaEntregaException {
        throw new NotImplementedException("O Webservice Docfinder Panpharma nao "
                + "suporta envio de informacoes de eventos de DF-e");
    }
    
    /**
     * Gets the locator through FactoryUtil and returns its SOAP 1.2 port. A non-blank url binds
     * the port to that address; a blank or null url uses the locator's no-argument port.
     */
    private WsXMLoObjSoap_PortType getService(String url) throws ServiceException {
        if (StringUtils.isNotBlank(url)) {
            try {
                return FactoryUtil.getFactory().get(WsXMLoObjLocator.class)
                        .getwsXMLoObjSoap12(new URL(StringUtils.isNotBlank(url) ? url : URL));
            } catch (MalformedURLException e) {
                // A malformed address is wrapped as ServiceException, so entregarAutorizacao
                // reports it as a retryable FalhaEntregaException.
                throw new ServiceException("Falha no parse da URL Entregador DocFinder.", e);
            }
        }
        return FactoryUtil.getFactory().get(WsXMLoObjLocator.class).getwsXMLoObjSoap12();
    }
    
    /**
     * Public entry that lets callers override both the endpoint and the password; blank values
     * fall back as described in getService and SENHA_WS.
     */
    public void entregarAutorizacao(String xmlAutorizacao, String url, String senha) 
            throws FalhaEntregaException {
        // The slicer is built once and read twice: once for the chNFe access key and once for the
        // nfeProc part, which replaces the parameter. As a result, only the nfeProc part is sent.
        XmlSlicer xmlSlice = XmlSlicer.cut(xmlAutorizacao);
        String chaveAcesso = xmlSlice.get("chNFe").toString();
        xmlAutorizacao = xmlSlice.get("nfeProc").toString();
        
        try {
            String setXML = getService(url).setXML(StringUtils.isNotBlank(senha) ? senha : SENHA_WS, xmlAutorizacao, chaveAcesso); 
                    
            // Only a reply equal to "false", ignoring case, counts as rejection. For example,
            // "FALSE" fails with the infNFe Id attribute in the message, while "true" or any other
            // text is taken as success.
            if (setXML.toLowerCase().equals("false")) {
                throw new FalhaEntregaException("O webservice DocFinder Panpharma reportou " 
                        + "insucesso na entrega da " + xmlSlice.getTagAttribute("infNFe", "Id"));
            }
        } catch (RemoteException | ServiceException e) {
            // Network and service errors become a plain FalhaEntregaException, which the queue
            // processor reschedules, unlike FalhaEntregaPermanenteException.
            throw new FalhaEntregaException("Falha na chamada ao webservice: " + e.getMessage(), e);
        }
    }
    
    /**
     * Always throws, so no cancellation is ever delivered through this class.
     */
    public void entregarCancelamento(String xmlCancelamento) throws FalhaEntregaException {
        throw new NotImplementedException("O Webservice Docfinder Panpharma nao "
                + "suporta envio de informacoes de cancelamento");
    }
    
    /**
     * Obtem o numero que segue uma determinada string no conteudo de informacoes
     * complementares, usando o padrao: (string precedente)(caracteres nao alfanumericos)(numero)
     * (espaco ou letra).
     * 
     * @param xInfCpl - Xmlslicer contendo o objeto de informacoes complementares
     * @param stringPrecedente - string que precede o conteudo buscado.
     * @return o conteudo buscado, em caso de sucesso, ou uma String vazia,
     * em caso de fracasso.
     */
    private String getInfoFromInfCpl(XmlSlicer xInfCpl, String stringPrecedente) {
        if (xInfCpl == null) {
            return "";
        }
        
        String infCpl = xInfCpl.toString();
        if (StringUtils.isBlank(infCpl)) {
            return "";
        }
        infCpl = infCpl.toLowerCase();

        Pattern p = getCompiledPattern("(" + stringPrecedente + "[^a-z0-9]*)([0-9]+)([ a-z])");
        Matcher m = p.matcher(infCpl);
        if (m.find()) {
            return m.group(2);
        }
        
        return "";
    }

    private Pattern getCompiledPattern(String regex) {
        Pattern p = patternMap.get(regex); 
        if (p == null) {
            p = Pattern.compile(regex);
            patternMap.put(regex, p);
        }
        return p;
    }
}
