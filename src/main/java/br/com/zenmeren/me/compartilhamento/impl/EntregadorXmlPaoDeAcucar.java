/*
 * Delivers authorization XML to a SOAP service through the NfeServiceLocator port; the endpoint
 * comes from a dynamic parameter that carries a default. A static block sets the SOAP character
 * encoding property to UTF-8 and registers the single URL parameter. getUrl resolves and caches
 * that URL on the first send. Cancellations and events are not delivered.
 */
package br.com.zenmeren.me.compartilhamento.impl;

import br.com.zenmeren.me.compartilhamento.AbstractEntregadorDFe;
import br.com.zenmeren.me.compartilhamento.exception.FalhaEntregaException;
import br.com.zenmeren.me.util.parametrodinamico.ParametroDinamico;

import java.net.MalformedURLException;
import java.net.URL;
import java.rmi.RemoteException;
import java.util.ArrayList;
import java.util.List;

import javax.xml.rpc.ServiceException;
import javax.xml.rpc.holders.StringHolder;

import org.apache.log4j.Logger;

import servicos.gpanet.com.br.NfeServiceLocator;

public class EntregadorXmlPaoDeAcucar extends AbstractEntregadorDFe {

	private static final long serialVersionUID = 2087599007520527647L;

	private static final Logger LOGGER = Logger.getLogger(EntregadorXmlPaoDeAcucar.class);

	private static final List<ParametroDinamico> parametrosDinamicos;

	private static final ParametroDinamico paramUrl;
	
	private URL url;

	static {
		// Set as a JVM-wide system property once, when the class loads, before any send.
		System.setProperty("javax.xml.soap.character-set-encoding", "UTF-8");
		
		parametrosDinamicos = new ArrayList<ParametroDinamico>();

		paramUrl = new ParametroDinamico();
		paramUrl.setChave("EntregadorXmlPaoDeAcucar.URL");
		paramUrl.setLabel("URL do webservice");
		paramUrl.setObrigatorio(false);
		paramUrl.setValorDefault("https://203.0.113.10:443/nfeService/nfePort");
		parametrosDinamicos.add(paramUrl);
	}

	@Override
	public boolean suportaRenomeio() {
		return false;
	}

	@Override
	public boolean suportaConversao() {
		return false;
	}

	@Override
	protected void entregarAutorizacaoImpl(String xmlAutorizacao, String nomeArquivoRenomeado) throws FalhaEntregaException {
		
		String cabecalho = "<?xml version=\"1.0\" encoding=\"UTF-8\" ?>";		
		   		
		// JAX-RPC out holders that the call fills with the service's return code and message. They
		// are only logged, so a rejection reported in them does not raise FalhaEntregaException.
		StringHolder codigoRetorno = new StringHolder("");
		StringHolder mensagemRetorno = new StringHolder("");
		
		NfeServiceLocator locator = new NfeServiceLocator();
		
		try {
			locator.getnfePort(getUrl()).recepcaoOperation(cabecalho, xmlAutorizacao, codigoRetorno, mensagemRetorno);
			
			LOGGER.debug(new StringBuilder().append("Codigo Retorno: ").append(codigoRetorno.value).toString());
			LOGGER.debug(new StringBuilder().append("Mensagem Retorno: ").append(mensagemRetorno.value).toString());
			
		} catch (RemoteException | ServiceException e) {
			throw new FalhaEntregaException(e);
			
		}  
		
	}

	/**
	 * Resolves the URL once per instance from the parameter keyed by paramUrl and caches it. A
	 * malformed value throws the unchecked IllegalArgumentException, which escapes
	 * entregarAutorizacaoImpl rather than becoming FalhaEntregaException. It also leaves url null,
	 * so the next call tries again.
	 */
	private URL getUrl() {
		if (url == null) 
			try { url = new URL(getValorParametro(paramUrl.getChave())); } 
			catch (MalformedURLException e) { throw new IllegalArgumentException(e); }		
		return url;
		
	}

	@Override
	protected void entregarCancelamentoImpl(String xmlCancelamento, String nomeArquivoRenomeado) {
		// SEM SUPORTE
	}

	@Override
	protected void entregarEventoImpl(String xmlEvento, String nomeArquivoRenomeado) throws FalhaEntregaException {
		// SEM SUPORTE
	}

	/**
	 * Returns the shared static list, so every instance exposes the same URL parameter.
	 */
	@Override
	public List<ParametroDinamico> getParametrosDinamicos() {
		return parametrosDinamicos;
	}

	@Override
	public String getNomeAmigavel() {
		return "Webservice Pão de Açúcar";
	}

}
