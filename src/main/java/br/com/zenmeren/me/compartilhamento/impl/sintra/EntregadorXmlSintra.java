/*
 * Delivers CT-e XMLs to the SINTRA database. The delivery hooks pass their XML to
 * entregarDocumento, which classifies it with PROC_TYPE and reads its access key through
 * EntregadorXmlSintraEnvio or EntregadorXmlSintraCancelamento. It then swaps a contingency key for
 * its normal-emission form. The key must already exist in the CNH registration table; the XML is
 * then updated in or inserted into the CNH XML table, with isAutorizacao telling authorization
 * from cancellation. The single SintraJDBCHelper field is shared state: it is closed and nulled
 * after each classified delivery and recreated by checkJdbcConnection before the next one.
 */
package br.com.zenmeren.me.compartilhamento.impl.sintra;

import br.com.zenmeren.dfeholder.enums.TIPO_EMISSAO;
import br.com.zenmeren.dfeholder.enums.TIPO_EVENTO_DFE;
import br.com.zenmeren.dfeholder.enums.VERSAO_ME;
import br.com.zenmeren.dfeholder.util.ChaveAcesso;
import br.com.zenmeren.me.compartilhamento.AbstractEntregadorDFe;
import br.com.zenmeren.me.compartilhamento.exception.FalhaEntregaException;
import br.com.zenmeren.me.negocio.XbeanParseException;
import br.com.zenmeren.me.reader.PROC_TYPE;
import br.com.zenmeren.util.xmltransform.XmlUtil;

import java.sql.SQLException;

import org.apache.log4j.Logger;

/**
 * Delivers CT-e authorization, cancellation and cancellation event XMLs by writing them into CNH
 * tables through a JDBC helper; other events are skipped and any other document type is rejected.
 */
public class EntregadorXmlSintra extends AbstractEntregadorDFe {

	private static final long serialVersionUID = 1L;

	private static final Logger LOG = Logger.getLogger(EntregadorXmlSintra.class);

	private static final String NOME_AMIGAVEL = "Entregador XML Sintra";
	
	/**
	 * Recreated lazily: releaseJdbcConnection nulls it after each classified delivery, so
	 * checkJdbcConnection must run before any use.
	 */
	private SintraJDBCHelper jdbc;
	
	public EntregadorXmlSintra() {
		super();
		this.jdbc = new SintraJDBCHelper();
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
		return NOME_AMIGAVEL;
	}

	@Override
	protected void entregarAutorizacaoImpl(String xmlAutorizacao, String nomeArquivoRenomeado) throws FalhaEntregaException {
		LOG.info("Acionando a entrega de XML de autorizacao");
		entregarDocumento(xmlAutorizacao, nomeArquivoRenomeado);
	}

	@Override
	protected void entregarCancelamentoImpl(String xmlCancelamento, String nomeArquivoRenomeado) throws FalhaEntregaException {
		LOG.info("Acionando a entrega de XML de cancelamento");
		entregarDocumento(xmlCancelamento, nomeArquivoRenomeado);
	}

	@Override
	protected void entregarEventoImpl(String xmlEvento, String nomeArquivoRenomeado) throws FalhaEntregaException {
		// CNHXML only keeps the authorization and the cancellation, so any other event (such as a
		// correction letter) is not delivered rather than taking the cancellation slot.
		if (!TIPO_EVENTO_DFE.CANCELAMENTO.getCodigo().toString().equals(XmlUtil.getConteudoPrimeiraTag(xmlEvento, "tpEvento"))) {
			LOG.info("O XML de evento nao e de cancelamento e nao tem lugar na base do SINTRA; nao sera entregue");
			return;
		}
		LOG.info("Acionando a entrega de XML de evento");
		entregarDocumento(xmlEvento, nomeArquivoRenomeado);
	}

	private void entregarDocumento(String xml, String nomeArquivoRenomeado) throws FalhaEntregaException {
		
		// Needed because the finally block of the previous delivery left jdbc null; without it the
		// lookups below would throw NullPointerException.
		checkJdbcConnection();
		PROC_TYPE tipoDoc = PROC_TYPE.determinarProc(xml);
		// This flag is also passed to the JDBC helper; false covers both cancellation kinds.
		boolean isAutorizacao			= isEntregaAutorizacao(tipoDoc);
		boolean isCancelamento			= isEntregaCancelamento(tipoDoc);
		// Events reach this point only as cancellations; entregarEventoImpl holds back the others.
		boolean isEventoCancelamento	= isEntregaEvento(tipoDoc);
		
		// Each predicate also requires the CT-e model, so any other XML is logged in full and
		// rejected with FalhaEntregaException.
		if (isPossivelRealizarEntrega(tipoDoc)) {
			
			ChaveAcesso chAcesso = null;
			try {
				chAcesso = determinarChaveDeAcesso(xml, tipoDoc, isAutorizacao, isCancelamento, isEventoCancelamento);
				
				String chaveString = tratarChaveAcessoContingencia(chAcesso);
				LOG.info(new StringBuilder().append("Iniciando validacoes na base do SINTRA para a chave de acesso ").append(chaveString).toString());
				// Differs only for contingency keys; replacing chAcesso makes the CNHCAD lookup
				// and the CNHXML update or insert all use the normal key.
				if (!chAcesso.getNoMask().equals(chaveString)) {
					LOG.info(String.format("A chave de acesso informada %s esta em contingencia e sera trocada pela chave normal %s", chAcesso.getNoMask(), chaveString));
					LOG.info("De agora em diante, somente a nova chave sera considerada");
					chAcesso = new ChaveAcesso(chaveString);
				}
				
				// A missing CNHCAD record ends the delivery with only a warning, and the method
				// returns normally; otherwise an existing CNHXML entry for the key and kind is
				// updated, or a new one is inserted.
				if (jdbc.consultarTabelaCnhCad(chAcesso.getNoMask()) == false) {
					LOG.warn(new StringBuilder().append("Nao eh possivel prosseguir com a gravacao do XML proc pois nao foi localizado nenhum registro para essa chave ").append(chaveString).toString());
					return;
				} else if (jdbc.checaExistenciaXmlPersistidoNaTabelaCnhXml(chAcesso, isAutorizacao)) {
					jdbc.updateXmlNaTabelaCnhXml(chAcesso, isAutorizacao, xml);
				} else {
					jdbc.insertXmlNaTabelaCnhXml(chAcesso, isAutorizacao, xml);
				}
				LOG.info(new StringBuilder().append("Processamento da chave de acesso concluido: ").append(chaveString).toString());
				
			} catch (XbeanParseException | IllegalArgumentException | SQLException e) {
				throw new FalhaEntregaException(e.getMessage(), e);
			} finally {
				// Runs after success, after the early return and after any failure, closing the
				// helper and nulling the field.
				releaseJdbcConnection();
			}
		} else {
			LOG.error(new StringBuilder().append("Nao irei prosseguir pois o XML nao e um XML de CT-e reconhecido\n: ").append(xml).toString());
			throw new FalhaEntregaException("Nao implementado para XML de cancelamento.");
		}
	}

	/**
	 * Authorization is checked first; both cancellation kinds always take the parsing path
	 * (fazerParse true), so unsupported layout versions surface as IllegalArgumentException, which
	 * entregarDocumento wraps.
	 */
	private ChaveAcesso determinarChaveDeAcesso(String xml, PROC_TYPE tipoDoc, boolean isAutorizacao, boolean isCancelamento, boolean isEventoCancelamento) throws XbeanParseException {
		
		if (isAutorizacao) {
			return new EntregadorXmlSintraEnvio().obterChaveAcessoFromXmlAutorizacao(xml, tipoDoc, false);
		}
		
		if (isCancelamento || isEventoCancelamento) {
			return new EntregadorXmlSintraCancelamento().obterChaveAcessoFromXMLCancelamento(xml, tipoDoc, isCancelamento, isEventoCancelamento, true);
		}
		
		throw new IllegalArgumentException("Os argumentos informados nao se tratam nem de envio, nem de cancelamenot e nem de evento." +
											"Nao foi possivel obter a chave de acesso do arquivo.");
	}

	private void checkJdbcConnection() {
		if (jdbc == null) {
			jdbc = new SintraJDBCHelper();
		}
	}
	
	private void releaseJdbcConnection() {
		jdbc.closeQuietly();
		jdbc = null;
	}
	
	private boolean isPossivelRealizarEntrega(PROC_TYPE tipoDoc) {
		
		if (isEntregaAutorizacao(tipoDoc) || 
				isEntregaCancelamento(tipoDoc) || 
				isEntregaEvento(tipoDoc)) {
			
			return true;
		}
		
		return false;
	}

	private boolean isEntregaAutorizacao(PROC_TYPE tipoDoc) {
		
		if (tipoDoc.isEnvio() &&  tipoDoc.getModelo().isCte()) {
			return true;
		}
					
		return false;
	}

	private boolean isEntregaCancelamento(PROC_TYPE tipoDoc) {
		
		if (tipoDoc.isCanc() &&  tipoDoc.getModelo().isCte()) {
			return true;
		}
		
		return false;
	}
	
	private boolean isEntregaEvento(PROC_TYPE tipoDoc) {
		
		if (tipoDoc.isEvento() &&  tipoDoc.getModelo().isCte()) {
			return true;
		}
		
		return false;
	}

	// Contingency keys are converted to the normal emission type (with a recalculated check digit) for the lookup
	private String tratarChaveAcessoContingencia(ChaveAcesso chAcesso) {
		
		String chaveString;
		// For example, a key whose emission type marks contingency comes back with the normal
		// emission type and a fresh check digit; a normal key is returned unchanged.
		if (chAcesso.getTipoEmissao().isContingencia()) {
			LOG.debug(new StringBuilder().append("Chave em contingencia: ").append(chAcesso).toString());
			ChaveAcesso chaveAlterada = new ChaveAcesso(chAcesso.getNoMask(), VERSAO_ME.CTE_1_04);
			chaveAlterada.setTipoEmissao(TIPO_EMISSAO.SEFAZ_NORMAL).getNoMask();
			// The check digit is computed over the other key digits, so changing the emission type
			// requires recalculating it.
			chaveAlterada.recalculaDigitoVerificador();
			LOG.debug(new StringBuilder().append("Chave alterada para normal para realizar consulta: ").append(chaveAlterada).toString());
			chaveString = chaveAlterada.getNoMask();
		} else {
			chaveString = chAcesso.getNoMask();

		}
		return chaveString;
	}
}
