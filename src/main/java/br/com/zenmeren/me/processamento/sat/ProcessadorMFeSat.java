/*
 * Sends CFe sale data through the MFe integrator facade, which is configured with input and output
 * directories and a response timeout, and records each result in local storage keyed by document
 * id. enviarDadosVenda returns early in three cases: the message name has no id, a result is
 * already stored for the document, or card payment validation returns its own answer. Otherwise it
 * draws a new session and sends. On success it copies the access key and number into the CFe,
 * stores the result and confirms card payments with the validator.
 */
package br.com.zenmeren.me.processamento.sat;

import br.com.zenmeren.dll.facade.SatFacade;
import br.com.zenmeren.dll.lib.integradormfe.INTEGRADOR_KEYS;
import br.com.zenmeren.dll.lib.integradormfe.SatFacadeIntegradorMFeImpl;
import br.com.zenmeren.me.entidade.envelope.sat.EEnvelopeCFe;
import br.com.zenmeren.me.entidade.envelope.sat.EEnvelopeRetornoSAT;
import br.com.zenmeren.me.entidade.envelope.sat.EEnvelopeSat;
import br.com.zenmeren.me.entidade.envelope.xmlbind.PagamentoCartaoMfeXmlBind;
import br.com.zenmeren.me.retorno.RetornoUtil;
import br.com.zenmeren.model.entidades.cfe.CFe;
import br.com.zenmeren.model.entidades.cfe.PagamentoCartaoCFe;
import br.com.zenmeren.nfe.MEConfig;

import java.io.File;
import java.io.IOException;
import java.util.List;
import java.util.Optional;

import org.apache.commons.lang3.StringUtils;

@Deprecated
public class ProcessadorMFeSat extends AbstractProcessadorSat {
	
	private final SatFacadeIntegradorMFeImpl nativeLibrary;
	
	/**
	 * Configuration is read once here. An IOException while building the facade becomes
	 * IllegalStateException, so no processor exists without its facade.
	 */
	public ProcessadorMFeSat(ControleNumeroSessoes controleSessao, String codigoAtivacao, boolean periferico, File dirInstalacao) throws IllegalStateException {
		super(controleSessao, codigoAtivacao, periferico, dirInstalacao);
		try {
			String inputPath = MEConfig.getInstance().getString(INTEGRADOR_KEYS.MFE_INTEGRADOR_INPUT_DIR);
			String outputPath = MEConfig.getInstance().getString(INTEGRADOR_KEYS.MFE_INTEGRADOR_OUTPUT_DIR);
			int timeout = MEConfig.getInstance().getInt(INTEGRADOR_KEYS.MFE_INTEGRADOR_TIMEOUT_RESPOSTA);
			this.nativeLibrary = new SatFacadeIntegradorMFeImpl(new File(inputPath), new File(outputPath), timeout);
		} catch (IOException e) {
			throw new IllegalStateException("Nao foi possivel iniciar o processador MFe SAT", e);
		}
	}

	/**
	 * Takes a ready facade and storage, with no installation directory.
	 */
	ProcessadorMFeSat(final ControleNumeroSessoes controleSessao, final String codigoAtivacao, final SatFacadeIntegradorMFeImpl nativeLibrary, boolean periferico, StorageSessaoDoDocumento storage) {
		super(controleSessao, codigoAtivacao, periferico, null);
		this.nativeLibrary = nativeLibrary;
		this.storage = storage;
	}
	
	@Override
	protected SatFacade getNativeLib() {
		return this.nativeLibrary;
	}
	
	@Override
	protected void clearNativeLib() { }
	
	@Override
	protected EEnvelopeRetornoSAT enviarDadosVenda(EEnvelopeCFe env) {
		this.logger.info(String.format("Enviando dados de venda [ %s ]", env.getIdentificacao()));
		
		final String idDoc = getId(env);
		// Missing metadata, a blank name, or a name with no id produces a failure retorno instead
		// of a device call.
		if (StringUtils.isBlank(idDoc)) return getRetornoIdNaoEncontrado(env); 
		final Optional<EEnvelopeRetornoSAT> retornoAnterior = getRetornoAnterior(idDoc);

		// Any stored result for the document is returned without checking its response. If
		// conversion yields null, the Optional is empty and the sale is sent again.
		if (retornoAnterior.isPresent()) return retornoAnterior.get();
		
		final SatFacade nativeLib = this.getNativeLib();

		ValidadorPagamentoEletronicoMFE validadorPagamento = null;
		// The validator is kept for later, because respostaFiscal is called only after a
		// successful sale.
		if (env.temPagamentoViaCartao()) {
			validadorPagamento = new ValidadorPagamentoEletronicoMFE(idDoc, nativeLib, this.controleSessao, this.storage);

			final Optional<EEnvelopeRetornoSAT> retornoValidadoPagamento = getRetornoValidacaoPagamento(env, validadorPagamento);
			if (retornoValidadoPagamento.isPresent()) return retornoValidadoPagamento.get();
		}

		// Unlike a resent document in ProcessadorCFe, every send here uses a newly drawn session
		// number.
		env.setNumeroSessao(this.controleSessao.next());
		this.logger.info(String.format("Sessao [ %s ]", env.getNumeroSessao()));
		String resultado = nativeLib.enviarDadosVenda(env.getNumeroSessao(), this.codigoAtivacao, getBytes(env));

		String respostaConsultaTimeout = verificarSituacaoDeTimeout(resultado);
		if(StringUtils.isNotBlank(respostaConsultaTimeout))
			resultado = respostaConsultaTimeout;
		final EEnvelopeRetornoSAT retornoEnvioEnviarDadosVenda = new EEnvelopeRetornoSAT(resultado);		
		// Copying the key before storing means the stored record carries the key returned by the
		// device. On failure, the CFe's existing key is stored instead.
		if(retornoEnvioEnviarDadosVenda.isSucesso())
			atualizarInformacoesCfe(env.getCfe(), retornoEnvioEnviarDadosVenda);
		this.storage.incluirResultadoDeOperacao(env.getNumeroSessao(), env.getCfe().getChaveAcesso(), idDoc, resultado);
		isSatEmProcessamento(resultado);
        this.logger.info(String.format("Emissao de documento CFe ao SAT obteve resultado: [ %s ]", retornoEnvioEnviarDadosVenda.getMsgSAT()));
        if (retornoEnvioEnviarDadosVenda.isSucesso() && (validadorPagamento != null)) validadorPagamento.respostaFiscal(env);
        this.logger.info("Chave de acesso: " + retornoEnvioEnviarDadosVenda.getChaveConsulta());
        return retornoEnvioEnviarDadosVenda;
	}
	
	@Override
	protected String obterPagamentos(EEnvelopeSat env) {
		// Card payments are serialized to XML by PagamentoCartaoMfeXmlBind.
		return PagamentoCartaoMfeXmlBind.bind(env.getCfe().getPagamentosCartao());
	}

	private Optional<EEnvelopeRetornoSAT> getRetornoAnterior(String idDoc) {
		return Optional.ofNullable(obterResultadoDeOperacaoAnterior(idDoc))
			.map(this::converterParaEnvelopeRetornoSat);
	}

	private String getId(EEnvelopeCFe env) {
		String idString = "";
		if (env.getMetaMensagem() != null && StringUtils.isNotBlank(env.getMetaMensagem().getNome())) {
			final Long id = RetornoUtil.getId(env.getMetaMensagem().getNome());
			// For example, a name whose id is 42 gives "42", and a name for which getId returns
			// null gives "".
			idString = ((id != null) ? id.toString() : "");
		}
		return idString;
	}
	
	private EEnvelopeRetornoSAT getRetornoIdNaoEncontrado(EEnvelopeCFe env) {
		String nome = ((env.getMetaMensagem() != null) ? env.getMetaMensagem().getNome() : "");
		// The message carries the metadata name, or empty text when the metadata is missing.
		String msg = String.format("999999|06099|9999|Não foi possivel identificar o ID do arquivo %s||", nome);
		return new EEnvelopeRetornoSAT(msg);
	}

	private Optional<EEnvelopeRetornoSAT> getRetornoValidacaoPagamento(EEnvelopeCFe env, ValidadorPagamentoEletronicoMFE validador) {
		List<PagamentoCartaoCFe> pagamentosCartao = env.getCfe().getPagamentosCartao();
		final String msg = String.format("Encontrei %s pagamento(s) via cartão! Iniciando processo de validação de pagamento...", pagamentosCartao.size());
		this.logger.info(msg);
		return validador.requisitarValidacao(env);
	}
	
	private void atualizarInformacoesCfe(CFe cfe, EEnvelopeRetornoSAT retornoEnvioEnviarDadosVenda) {
		cfe.setChaveAcesso(retornoEnvioEnviarDadosVenda.getIChaveAcesso().getNoMask());
		cfe.setNumero(retornoEnvioEnviarDadosVenda.getIChaveAcesso().getNumrDocFiscal());
	}
}
