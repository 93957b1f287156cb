/*
 * Sends CFe sale data to a SAT device through a lazily loaded native library and records each
 * attempt in local storage, keyed by document id. enviarDadosVenda first looks for an earlier
 * operation on the same document. A stored response is returned as it is; otherwise the earlier
 * session number is reused, and only a document with no record gets a new session. A pending
 * record is written before the device call and the final response after it, so a retry can still
 * find the session. getNativeLib keeps the loaded library until clearNativeLib resets it.
 */
package br.com.zenmeren.me.processamento.sat;

import br.com.zenmeren.dll.DLL;
import br.com.zenmeren.dll.DLLUtil;
import br.com.zenmeren.dll.SatDLLFactory;
import br.com.zenmeren.dll.facade.SatFacade;
import br.com.zenmeren.dll.lib.SatDLLDimep;
import br.com.zenmeren.localdatabase.dto.ResultadoSat;
import br.com.zenmeren.me.entidade.envelope.sat.EEnvelopeCFe;
import br.com.zenmeren.me.entidade.envelope.sat.EEnvelopeRetornoSAT;
import br.com.zenmeren.me.entidade.envelope.sat.EEnvelopeSat;
import br.com.zenmeren.me.processamento.IProcessador;
import br.com.zenmeren.me.retorno.RetornoUtil;
import br.com.zenmeren.util.Texto;

import java.io.File;
import java.util.List;
import java.util.Objects;

import org.apache.commons.lang3.StringUtils;

public class ProcessadorCFe extends AbstractProcessadorSat implements IProcessador{

	private final DLL dllSat;
	protected SatFacade nativeLibrary;
	private boolean enviarVendaString;
	
	ProcessadorCFe(final ControleNumeroSessoes controleSessao, final String codigoAtivacao, final DLL dll, boolean periferico, File dirInstalacao) {
		super(controleSessao, codigoAtivacao, periferico, dirInstalacao);
		this.dllSat = dll;
	}
	
	/**
	 * Takes a ready facade and storage. The DLL is set to MOCK and nativeLibrary is already
	 * filled, so getNativeLib loads nothing.
	 */
	ProcessadorCFe(ControleNumeroSessoes controleSessao, String codigoAtivacao, SatFacade nativeLibrary, boolean periferico, StorageSessaoDoDocumento storage){
		this(controleSessao, codigoAtivacao, DLL.MOCK, periferico, null);
		this.nativeLibrary = nativeLibrary;
		this.storage = storage;
	}
	
	/**
	 * Envia os dados de venda ao SAT, reaproveitando a resposta ou a sessão
	 * de uma operação anterior do mesmo documento quando existir.
	 */
	@Override
	protected EEnvelopeRetornoSAT enviarDadosVenda(EEnvelopeCFe env) {
		this.logger.debug(String.format("Enviando dados de venda [ %s ]", env.getIdentificacao()));
		// The id comes from the message name; a name that yields no id throws NullPointerException
		// here, before anything is sent.
		final String idDoc = Objects.requireNonNull(RetornoUtil.getIdString(env.getMetaMensagem().getNome()));
		ResultadoSat resultadoSatAnterior = obterResultadoDeOperacaoAnterior(idDoc);
		Integer numeroSessao;
		if(resultadoSatAnterior != null) {
			// A response that is blank or the literal text "null" counts as none, and so does a
			// conversion that returns null. In those cases the document is resent under its
			// earlier session.
			if (resultadoSatPossuiResposta(resultadoSatAnterior)) {
				this.logger.debug("Resposta ja consta no banco local");
				final EEnvelopeRetornoSAT retornoSAT = converterParaEnvelopeRetornoSat(resultadoSatAnterior);
				if (retornoSAT != null)
					return retornoSAT;
			}
			numeroSessao = resultadoSatAnterior.getSessao();
		} else {
			numeroSessao = this.controleSessao.next();
		}
		env.setNumeroSessao(numeroSessao);
		this.logger.debug(String.format("Sessao [ %s ]", numeroSessao));
		final SatFacade nativeLib = this.getNativeLib();
		String resultado;
		try {
			// Writing the session with no key or response before sending lets a later attempt
			// reuse this session number.
			this.storage.incluirResultadoDeOperacao(numeroSessao, null, idDoc, null);
			resultado = enviarDadosVenda(env, numeroSessao, nativeLib);
		} catch(Error e) {
			this.logger.error("Erro critico em funcao de DLL: "+e.getMessage(), e);
			this.logger.debug("Consultando ultima operacao para verificar se foi autorizado");
			resultado = nativeLib.consultarNumeroSessao(numeroSessao, codigoAtivacao, numeroSessao);
			this.logger.debug("Resultado obtido na consulta da operacao: "+resultado);
		}
		// A non-blank answer from the timeout check replaces the device result before it is parsed
		// and stored.
		String respostaConsultaTimeout = verificarSituacaoDeTimeout(resultado);
		if(StringUtils.isNotBlank(respostaConsultaTimeout))
			resultado = respostaConsultaTimeout;
		final EEnvelopeRetornoSAT envelopeRetornoSAT = new EEnvelopeRetornoSAT(resultado);
		final String chaveAcesso = Texto.removerFormatacao(envelopeRetornoSAT.getChaveConsulta());
		// Overwrites the pending record with the unformatted access key and the raw result.
		this.storage.incluirResultadoDeOperacao(numeroSessao, chaveAcesso, idDoc, resultado);
		isSatEmProcessamento(resultado);
		this.logger.debug(String.format("Emissao de documento CFe ao SAT obteve resultado: [ %s ]", resultado));
		this.logger.debug("Chave de acesso: "+chaveAcesso);
		return envelopeRetornoSAT;
	}
	
	/* Carrega a biblioteca SAT uma única vez, conforme a DLL configurada, e consulta o status do dispositivo. */
	@Override
	protected synchronized SatFacade getNativeLib() {
		if(this.nativeLibrary == null) {
			// For example, DLL.DIMEP with no installation directory falls through to
			// SatDLLFactory.reload.
			if(this.dllSat == DLL.MOCK)
				this.nativeLibrary = new SatDLLMock();
			else if(this.dllSat == DLL.DIMEP && dirInstalacao != null) {
				List<File> files = DLLUtil.getDLLTempFiles(DLL.DIMEP);
				this.nativeLibrary = new SatDLLDimep(dllSat, files, dirInstalacao);
			} else
				this.nativeLibrary = SatDLLFactory.getInstance().reload(this.dllSat);
			// The status check draws a fresh session number. A failed status is only logged, and
			// the library is still kept and returned.
			String status = this.nativeLibrary.consultarSAT(this.controleSessao.next());
			this.logger.info(String.format("Status do dispositivo SAT: [%s] ", status));
			EEnvelopeRetornoSAT retornoSAT = new EEnvelopeRetornoSAT(status);
			if(!retornoSAT.isSucesso())
				this.logger.error("Dispositivo SAT nao encontra-se acessivel. Verifique o dispositivo!");
		}
		return this.nativeLibrary;
	}
	
	@Override
	protected void clearNativeLib() {
		this.nativeLibrary = null;
	}
	
	@Override
	protected boolean isEnviarVendaString() {
		return enviarVendaString;
	}
	
	@Override
	protected void setEnviarVendaString(boolean enviarVendaString) {
		this.enviarVendaString = enviarVendaString;
	}
	
	@Override
	protected String obterPagamentos(EEnvelopeSat env) {
		return "";
	}
	
	private boolean resultadoSatPossuiResposta(ResultadoSat resultadoSat) {
		if(StringUtils.isNotBlank(resultadoSat.getResposta()) && !"null".equals(resultadoSat.getResposta())) {
			return true;
		}
		return false;
	}
	
	private String enviarDadosVenda(EEnvelopeCFe env, Integer numeroSessao, final SatFacade nativeLib) {
		// The flag set through setEnviarVendaString decides whether the CFe goes as its String
		// content or as the bytes from getBytes.
		if(isEnviarVendaString()) {
			this.logger.info("Função [EnviarDadosVenda] configurada para enviar conteúdo do CFe SAT como String");
			return nativeLib.enviarDadosVenda(numeroSessao, this.codigoAtivacao, env.getConteudo());
		}
		return nativeLib.enviarDadosVenda(numeroSessao, this.codigoAtivacao, getBytes(env));
	}
}
