/*
 * Sends an authorized or cancelled CT-e or NF-e to an insurance registration SOAP service and
 * stores the outcome as an EAverbacao. entregar looks up the electronic message for the document's
 * access key, builds an Axis stub with a ten-second timeout, and picks the cancellation or
 * authorization proc XML. It hands these to the private sending method, which calls averbaCTe or
 * averbaNFe according to the message's model. salvaAverbacao then normalizes the XML reply, parses
 * it with RetAverbacaoBuilder and saves success or failure through NAverbacao. Its boolean decides
 * whether entregar reports a delivery failure.
 */
package br.com.zenmeren.me.compartilhamento.impl;

import br.com.zenmeren.ATMWebSvr_pkg.ATMWebSvrLocator;
import br.com.zenmeren.ATMWebSvr_pkg.ATMWebSvrPortType;
import br.com.zenmeren.ATMWebSvr_pkg.RetAverbacao;
import br.com.zenmeren.ATMWebSvr_pkg.RetAverbacaoBuilder;
import br.com.zenmeren.ATMWebSvr_pkg.RetAverbacaoErro;
import br.com.zenmeren.ATMWebSvr_pkg.RetAverbacaoSucesso;
import br.com.zenmeren.dfeholder.DFeCancelavel;
import br.com.zenmeren.dfeholder.DocumentoFiscal;
import br.com.zenmeren.dfeholder.util.IChaveAcesso;
import br.com.zenmeren.me.compartilhamento.AbstractEntregadorDFe;
import br.com.zenmeren.me.compartilhamento.config.CompartilhamentoKeys;
import br.com.zenmeren.me.compartilhamento.exception.FalhaEntregaException;
import br.com.zenmeren.me.entidade.EAverbacao;
import br.com.zenmeren.me.entidade.EMensagemEletronicaPojo;
import br.com.zenmeren.me.negocio.NAverbacao;
import br.com.zenmeren.me.negocio.NLoteME;
import br.com.zenmeren.me.reader.TIPO_DOCUMENTO;
import br.com.zenmeren.nfe.EmpresaConfig;
import br.com.zenmeren.util.exception.NaoEncontradoException;
import br.com.zenmeren.util.exception.ValidacaoException;

import java.net.MalformedURLException;
import java.net.URL;
import java.rmi.RemoteException;
import java.text.SimpleDateFormat;
import java.util.Date;

import javax.xml.rpc.ServiceException;

import org.apache.axis.client.Stub;
import org.apache.commons.lang3.StringUtils;
import org.apache.log4j.Logger;

public class EntregadorXmlPamcary extends AbstractEntregadorDFe {

	private static final long serialVersionUID = -2927533562181679847L;
	private static final Logger LOGGER = Logger.getLogger(EntregadorXmlPamcary.class);
	
	private static final String URL = "http://webserver.averba.com.br/";
	/**
	 * Credentials and code come from the inherited config when each instance is constructed, and
	 * are passed on every service call.
	 */
	private final String USUARIO = config.getString(CompartilhamentoKeys.COMPARTILHAMENTO_PAMCARY_USUARIO);
	private final String SENHA = config.getString(CompartilhamentoKeys.COMPARTILHAMENTO_PAMCARY_SENHA);
	private final String COD_ATM = config.getString(CompartilhamentoKeys.COMPARTILHAMENTO_PAMCARY_CODATM);
	
	/**
	 * Left empty because this deliverer overrides entregar and does all its work there.
	 */
	@Override
	protected void entregarAutorizacaoImpl(String xmlAutorizacao, String nomeArquivoRenomeado) throws FalhaEntregaException {
		// Nao utilizado nesta implementacao
	}

	@Override
	protected void entregarCancelamentoImpl(String xmlCancelamento, String nomeArquivoRenomeado) throws FalhaEntregaException {
		// Nao utilizado nesta implementacao		
	}

	@Override
	protected void entregarEventoImpl(String xmlEvento, String nomeArquivoRenomeado) throws FalhaEntregaException {
		// Nao utilizado nesta implementacao				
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
	public String getNomeAmigavel() {
		return "Webservice Pamcary";
	}

	@Override
	public void entregar(DocumentoFiscal dfe, String nomeArquivoAutorizacao, String nomeArquivoCancelamento) throws FalhaEntregaException {

		//Salva os dados da chave em IChaveAcesso para passa-lo no negocio e salvar
		IChaveAcesso chaveAcesso = dfe.getChaveAcesso();
				
		try {
			// Looks up the stored message by access key in the issuer's environment. A
			// NaoEncontradoException is logged below and not rethrown, and a null result skips
			// sending entirely, so in both cases entregar returns normally.
			EMensagemEletronicaPojo me = NLoteME.getInstance().consultarME(chaveAcesso, EmpresaConfig.getAmbiente(chaveAcesso.getCnpjEmitente()));			
			if (me != null) {
				try {
					// Axis stub timeouts are in milliseconds, so the call waits up to ten seconds.
					final int timeout = 10000;
					URL url = new URL(URL);
					
					LOGGER.info(new StringBuilder().append("URL: " ).append(url.toString()).toString());
					
					ATMWebSvrLocator locator = new ATMWebSvrLocator();
					
					Stub stub = (Stub) locator.getATMWebSvrPort(url);
					stub.setTimeout(timeout);
					
					TIPO_DOCUMENTO tipoDocumento = null;
					String xml = null;
					// A cancellation proc XML takes precedence over the authorization proc when
					// the document is cancellable and has one; the assignment inside the condition
					// also sets xml. tipoDocumento stays null if the model is neither CT-e nor
					// NF-e, and xml stays null if neither XML exists.
					if (dfe instanceof DFeCancelavel && (xml = ((DFeCancelavel) dfe).getXmlProcCancelamento()) != null) {
						if (me.getModelo().isCte()) {
							tipoDocumento = TIPO_DOCUMENTO.PROC_CANC_CTE;
							
						} else if (me.getModelo().isNfe()) {
							tipoDocumento = TIPO_DOCUMENTO.PROC_CANC_NFE;
						}
						
					} else if (dfe.getXmlProc() != null) {
						xml = dfe.getXmlProc();
						
						if (me.getModelo().isCte()) {
							tipoDocumento = TIPO_DOCUMENTO.PROC_CTE;
							
						} else if (me.getModelo().isNfe()) {
							tipoDocumento = TIPO_DOCUMENTO.PROC_NFE;
						}
					}

					LOGGER.debug(new StringBuilder().append("XML ENVIADO:\n").append(xml).toString());
					
					// A false result, such as a blank reply or one the builder cannot parse,
					// becomes an IllegalStateException, which the catch-all below turns into
					// FalhaEntregaException.
					if (!enviaAverbacaoPamCary(me, stub, USUARIO, SENHA, COD_ATM, tipoDocumento, xml)) {
						throw new IllegalStateException("Averbacao nao registrada!");
					}
				

				} catch (MalformedURLException e) {
					LOGGER.error("Url Esta incorreta!", e);
					throw new FalhaEntregaException("Url Esta incorreta!", e);
				} catch (ServiceException e) {
					LOGGER.error("Falha ao obter objeto SOAP!", e);
					throw new FalhaEntregaException("Falha ao obter objeto SOAP!", e);
				} catch (Exception e) {
					LOGGER.error("Falha na chamada ao webservice!", e);
					throw new FalhaEntregaException("Falha na chamada ao WEB-SERVICE!", e);
				}
			}
		} catch (NaoEncontradoException ex) {
			LOGGER.error(String.format("Nao foi encontrada o documento %s a ser averbado na base da oobj!", chaveAcesso.getNoMask()), ex);
		} catch (FalhaEntregaException e) {
			LOGGER.error(e);
			throw e;
		} catch (Exception e) {
			LOGGER.error(e);
		}

	}
	
	/**
	 * Calls averbaCTe or averbaNFe on the stub cast to the port type, then delegates parsing and
	 * saving. A model that is neither type leaves retorno null, which salvaAverbacao treats as
	 * failure. Any exception, including a ValidacaoException from saving, is rethrown as
	 * RemoteException.
	 */
	private boolean enviaAverbacaoPamCary(EMensagemEletronicaPojo me, Stub stub, String usuario, String senha, String codatm, 
										TIPO_DOCUMENTO tipoDocumento, String xml) throws RemoteException, ValidacaoException{
		
		try {
			LOGGER.info("## ENVIANDO XML.");
			
			String retorno = null;
			if (me.getModelo().isCte()) {				
				retorno = ((ATMWebSvrPortType) stub).averbaCTe(usuario, senha, codatm, xml);
				
			} else if (me.getModelo().isNfe()) {
				retorno = ((ATMWebSvrPortType) stub).averbaNFe(usuario, senha, codatm, xml);
			}
				
			LOGGER.info("## RETORNO COM SUCESSO.");			
			return salvaAverbacao(me, tipoDocumento, retorno);
			
		} catch (Exception e) {
			LOGGER.error(e);
			throw new RemoteException("Falha no envio da averbacao!", e);
		}
		
	}
	
	/**
	 * Returns true whenever the reply parses into a RetAverbacao, whether SUCESSO or ERRO, and
	 * false for a blank reply or a null parse result. An ERRO reply is therefore stored as a
	 * failed averbacao but still counts as delivered.
	 */
	public boolean salvaAverbacao(EMensagemEletronicaPojo me, TIPO_DOCUMENTO tipoDocumento, String retorno) throws ValidacaoException{
		
		boolean sucessoAverbacao = false;
		if(StringUtils.isNotBlank(retorno)){
			
			// Renames the TESTE element to AVERBADO so the builder sees the element name used in a
			// registered reply.
			if (retorno.contains("<TESTE>")) {
				retorno = retorno.replaceAll("<TESTE>", "<AVERBADO>")
						.replaceAll("</TESTE>", "</AVERBADO>");
			}												
			
			LOGGER.debug(new StringBuilder().append("XML RETORNO: ").append(retorno).toString());	
			
			boolean docJaCadastrado = false;
			
			//REPLACES PARA CASO O XML RETORNE QUE O DOCUMENTO JA ESTA CADASTRADO ENTAO SEJA CORRIGIDO PARA QUE SEJA OK NA APP
			if (StringUtils.contains(retorno, "Documento ja Cadastrado")) {
				LOGGER.debug(" ## Documento ja cadastrado na base. Sera salvo como sucesso na tabela de averbacao.");
				retorno = StringUtils.replace(retorno, "ERRO", "AVERBADO");
				retorno = StringUtils.replace(retorno, "AVERBADODETALHE", "PROTOCOLO");				
				retorno = StringUtils.replace(retorno, "CODIGO", "DATA");
				retorno = StringUtils.replace(retorno, "VALORENVIADO", "HORA");
				
				StringBuffer buffer = new StringBuffer();
				// inicio points just past the opening tag and fim at the closing tag, so delete
				// plus insert keeps both tags and swaps only the content. For example,
				// <DATA>x</DATA> becomes <DATA> followed by the current date in dd-MM-yyyy form.
				int inicio = StringUtils.indexOf(retorno, "<DATA>") + "<DATA>".length();
				int fim = retorno.indexOf("</DATA>");
				buffer.append(retorno);
				buffer.delete(inicio, fim);
				buffer.insert(inicio, new SimpleDateFormat("dd-MM-yyyy").format(new Date()));
				
				retorno = buffer.toString();
				
				buffer = new StringBuffer();
				// Same splice for HORA, using the current time as HH:mm:ss.
				inicio = StringUtils.indexOf(retorno, "<HORA>") + "<HORA>".length();
				fim = retorno.indexOf("</HORA>");
				buffer.append(retorno);
				buffer.delete(inicio, fim);
				buffer.insert(inicio, new SimpleDateFormat("HH:mm:ss").format(new Date()));
				
				retorno = buffer.toString();			
								
				docJaCadastrado = true;
			}
				
			RetAverbacao retAverbacao = RetAverbacaoBuilder.buildRetornoAverbacao(retorno);			
			
			EAverbacao averbacao = new EAverbacao().withSeguradora(getNomeAmigavel()).withMensagemEletronica(me);
			
			if (retAverbacao != null) {
				LOGGER.debug(new StringBuilder().append("switch (Tipo de Retorno): ").append(retAverbacao.getTipoRetorno()).toString());
				// Set before the switch, so any parsed reply counts as success, even for ERRO or
				// an unmatched type.
				sucessoAverbacao = true;
				switch (retAverbacao.getTipoRetorno()) {
					case SUCESSO:
						RetAverbacaoSucesso retAverbacaoSucesso = (RetAverbacaoSucesso) retAverbacao;
						// The description is fixed text for a rewritten duplicate. Otherwise it is
						// the reply's observation if not blank. Failing that, it is an
						// authorization or cancellation message by document type, or the reply's
						// toString when tipoDocumento is null.
						averbacao.withData(retAverbacaoSucesso.getDataHoraAverbacao())
								 .withProtocolo(retAverbacaoSucesso.getProtocoloAverbacao())
								 .withDescricaoSucesso(docJaCadastrado? "Documento ja Cadastrado" : (StringUtils.isNotBlank(retAverbacaoSucesso.getObservacao()) ? retAverbacaoSucesso.getObservacao() :
									 		(tipoDocumento != null? (tipoDocumento.isProcAutorizacao() ?  "Averbacao Registrada com sucesso" : 
								 		"Cancelamento da averbacao registrado com sucesso") : retAverbacaoSucesso.toString())));
						
						LOGGER.info(new StringBuilder().append("Incluindo averbacao com status = 'SUCESSO' no banco: ")
									.append(retAverbacaoSucesso.toString()).toString());
						
						NAverbacao.getInstance().incluir(averbacao, true);
						LOGGER.info("Averbacao incluida no banco.");
						break;
					case ERRO:
						RetAverbacaoErro retAverbacaoErro = (RetAverbacaoErro) retAverbacao;
						// An error reply supplies no date here, so the current time is recorded.
						averbacao.withData(new Date()).withDescricaoFalha(retAverbacaoErro.toString());
						LOGGER.info(new StringBuilder().append("Incluindo averbacao com status = 'FALHA' no banco: ")
									.append(retAverbacaoErro.toString()).toString());
						NAverbacao.getInstance().incluir(averbacao, true);
						LOGGER.info("Averbacao incluida no banco.");
						break;
					// Other return types are neither saved nor turned into a false result.
					default:
						LOGGER.debug("Nenhum case selecionado para tipo de retorno de Averbacao.");
						break;
				} 				
			}else{
				LOGGER.debug("retAverbacao is NULL. ");
			}						
		}
		return sucessoAverbacao;
	}

}
