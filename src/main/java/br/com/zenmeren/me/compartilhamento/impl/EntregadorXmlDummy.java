/*
 * Test deliverer that sends nothing. Authorizations, cancellations and events all go to
 * entregarDummy, which logs at info level and never throws, so every delivery through it counts as
 * successful and listeners get the success notification.
 */
package br.com.zenmeren.me.compartilhamento.impl;

import br.com.zenmeren.me.compartilhamento.AbstractEntregadorDFe;
import br.com.zenmeren.me.compartilhamento.exception.FalhaEntregaException;

import org.apache.log4j.Logger;

/**
 * Componente para fins de teste 
 *
 */
public class EntregadorXmlDummy extends AbstractEntregadorDFe {

    private static final Logger LOGGER = Logger.getLogger(EntregadorXmlDummy.class);
    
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
        return "Entregador XML Dummy";
    }

    protected void entregarAutorizacaoImpl(String xmlAutorizacao, String nomeArquivoRenomeado) throws FalhaEntregaException {
        entregarDummy(xmlAutorizacao, nomeArquivoRenomeado);
    }

    protected void entregarCancelamentoImpl(String xmlCancelamento, String nomeArquivoRenomeado) throws FalhaEntregaException {
        entregarDummy(xmlCancelamento, nomeArquivoRenomeado);
    }

    protected void entregarEventoImpl(String xmlEvento, String nomeArquivoRenomeado) throws FalhaEntregaException {
        entregarDummy(xmlEvento, nomeArquivoRenomeado);
    }

    /**
     * Logs the renamed name and then the whole document, so large XML produces equally large log
     * entries. Java string concatenation prints a null name as the text null.
     */
    private void entregarDummy(String xml, String nomeArquivoRenomeado) {
        LOGGER.info("Entregando XML de mentirinha " + nomeArquivoRenomeado);
        LOGGER.info("XML:\n" + xml);
    }

}
