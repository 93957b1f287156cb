/*
 * Runs SAT fiscal-device commands and routes their replies to local queues. processar sends a
 * received envelope to one of three actions: send sale (done by the subclass), cancel last sale,
 * or query a session. Only an UnsatisfiedLinkError is retried, after the native library is
 * cleared. processarRetornoSat then binds the reply into a raw message and puts it on the response
 * queue, and sometimes on the print queue. Relevant commands also go to the notification queue or
 * the rejects queue. If any step there fails, a session-query envelope goes on the recurrence
 * queue so the outcome can be fetched again later.
 */
package br.com.zenmeren.me.processamento.sat;

import br.com.zenmeren.afp.FactoryUtil;
import br.com.zenmeren.dfeholder.enums.MODELO_ME;
import br.com.zenmeren.dfeholder.enums.TIPO_AMBIENTE;
import br.com.zenmeren.dll.facade.SatFacade;
import br.com.zenmeren.localdatabase.dto.ResultadoSat;
import br.com.zenmeren.localdatabase.repository.SATEmitidoRepository;
import br.com.zenmeren.me.entidade.envelope.EEnvelopeImpressao;
import br.com.zenmeren.me.entidade.envelope.EMensagemCrua;
import br.com.zenmeren.me.entidade.envelope.EMensagemProcessavel;
import br.com.zenmeren.me.entidade.envelope.EMetaMensagem;
import br.com.zenmeren.me.entidade.envelope.sat.COMANDO_SAT;
import br.com.zenmeren.me.entidade.envelope.sat.EEnvelopeCFe;
import br.com.zenmeren.me.entidade.envelope.sat.EEnvelopeCFeCanc;
import br.com.zenmeren.me.entidade.envelope.sat.EEnvelopeCFeConsulta;
import br.com.zenmeren.me.entidade.envelope.sat.EEnvelopeRetornoSAT;
import br.com.zenmeren.me.entidade.envelope.sat.EEnvelopeSat;
import br.com.zenmeren.me.entidade.envelope.xmlbind.EnvelopeImpressaoXmlBind;
import br.com.zenmeren.me.entidade.envelope.xmlbind.MensagemCruaXmlBind;
import br.com.zenmeren.me.entidade.envelope.xmlbind.sat.CFeCancDocumentTransformer;
import br.com.zenmeren.me.entidade.envelope.xmlbind.sat.CFeDocumentTransformer;
import br.com.zenmeren.me.entidade.envelope.xmlbind.sat.EnvelopeCFeSatXmlBind;
import br.com.zenmeren.me.recepcao.cielo.reconhecedor.ReconhecedorPOSCieloCancelamentoSAT;
import br.com.zenmeren.me.recepcao.cielo.reconhecedor.ReconhecedorPOSCieloSAT;
import br.com.zenmeren.me.recepcao.exception.ConversaoException;
import br.com.zenmeren.me.recepcao.exception.ValidacaoException;
import br.com.zenmeren.me.util.MOTOR_KEYS;
import br.com.zenmeren.mensagem.Mensagem;
import br.com.zenmeren.mensagem.MensagemBuilder;
import br.com.zenmeren.model.entidades.cfe.CFe;
import br.com.zenmeren.nfe.MEConfig;
import br.com.zenmeren.util.Data;
import br.com.zenmeren.util.exception.BindingException;
import br.com.zenmeren.util.fila.EnfileiradorInsistente;
import br.com.zenmeren.util.fila.EnfileiramentoException;

import java.io.File;
import java.nio.charset.StandardCharsets;
import java.text.SimpleDateFormat;
import java.util.Calendar;
import java.util.HashMap;

import org.apache.commons.lang3.StringUtils;
import org.apache.log4j.Logger;
import org.apache.xmlbeans.XmlException;

// IFJAVA8_START
public abstract class AbstractProcessadorSat {
	
	/**
	 * Built from getClass(), so each subclass logs under its own class name.
	 */
	protected final Logger logger = Logger.getLogger(getClass());
	/**
	 * Six characters, matching QTD_CASAS_PATTERN_DATA_NO_PEDIDO; order ids are treated as ending
	 * in this date suffix.
	 */
	protected static final String DATE_PATTERN_NUMERO_PEDIDO = "ddMMyy";
	protected static final String SAT_EM_PROCESSAMENTO = "SAT em processamento. Tente novamente.";
	/**
	 * Matched against the lowercased SAT result, so any letter case counts as a timeout.
	 */
	protected static final String TIMEOUT_COMUNICACAO = "timeout";
	protected static final int QTD_CASAS_PATTERN_DATA_NO_PEDIDO = 6;
	/**
	 * The counter must exceed this value, so the native library is cleared on the fourth
	 * consecutive "in processing" reply.
	 */
	protected static final int LIMIAR_EM_PROCESSAMENTO = 3;
	
	/**
	 * Passed unchanged to every native SAT call.
	 */
	protected final String codigoAtivacao;
	/**
	 * next() gives a fresh session number to each cancel and query; current() gives the session
	 * checked after a timeout.
	 */
	protected final ControleNumeroSessoes controleSessao;
	protected final EnfileiradorInsistente filaResposta;
	protected final EnfileiradorInsistente filaNotificacao;
	protected final EnfileiradorInsistente filaImpressao;
	protected final EnfileiradorInsistente filaRecorrencia;
	protected final EnfileiradorInsistente filaRejeitos;
	/**
	 * Counts consecutive "in processing" replies; any other reply, or a library reset, sets it
	 * back to zero.
	 */
	protected int contagemEmProcessamento;
	/**
	 * Read from config and treated as hours in registroPodeEstarNaDataAnterior.
	 */
	protected int tempoExpiracao;
	protected StorageSessaoDoDocumento storage;
	protected SATEmitidoRepository satEmitidoRepository;
	protected File dirInstalacao;

	/**
	 * Sent in the print-queue properties as idPeriferico.
	 */
	private final String idInstanciaUnica;
	
	/**
	 * Called when a native call fails with UnsatisfiedLinkError, and after repeated "in
	 * processing" replies, so the next getNativeLib call can reload the library.
	 */
	protected abstract void clearNativeLib();
	
	protected abstract EEnvelopeRetornoSAT enviarDadosVenda(EEnvelopeCFe ev);

	protected abstract SatFacade getNativeLib(); 
	
	/*
	 * Usado para ativar o sat via envio de string
	 */
	protected void setEnviarVendaString(boolean enviarVendaString) {
	}

	/*
	 * Usado para consultar se o SAT esta configurado para enviar
	 * envelopes via strings
	 */
	protected boolean isEnviarVendaString() {
		// Defaults to false, so cancellation passes the content as UTF-8 bytes unless a subclass
		// overrides this.
		return false;
	}
	
	/**
	 * Peripheral mode appends "_MTP" to the response, print, notification and rejects queue names
	 * and starts the notification transmitter.
	 */
	public AbstractProcessadorSat(final ControleNumeroSessoes controleSessoes,
			final String codigoAtivacao, final boolean periferico, final File dirInstalacao) {
		this.codigoAtivacao = codigoAtivacao;
		this.controleSessao = controleSessoes;
		this.dirInstalacao = dirInstalacao;
		
		String nomeFilaResposta = "oobj_nfe_respostas";
		String nomeFilaImpressao = "oobj_nfe_impressao";
		String nomeFilaRejeitos = "oobj_nfe_rejeitos_retorno";
		// This queue name gets no suffix in either mode, so reconsults always go to the same
		// queue.
		String nomeFilaRecorrencia = "oobj_cfe_sat_entrada";
		String nomeFilaNotificacao = "oobj_cfe_sat_notificacao";
		
		if (periferico) {
			nomeFilaResposta = nomeFilaResposta + "_MTP";
			nomeFilaImpressao = nomeFilaImpressao + "_MTP";
			nomeFilaNotificacao = nomeFilaNotificacao + "_MTP";
			nomeFilaRejeitos = nomeFilaRejeitos + "_MTP";
			new ConsumidorTransmissorDeNotificacaoSAT().start();
		}
		
		// borda para captura de rejeicoes
		this.filaRejeitos = FactoryUtil.getFactory().create(EnfileiradorInsistente.class,
				new Object[] { nomeFilaRejeitos });

		
		//fila de notificacoes
		this.filaNotificacao = FactoryUtil.getFactory().create(EnfileiradorInsistente.class,
				new Object[] { nomeFilaNotificacao });
		
		this.filaResposta = FactoryUtil.getFactory().create(EnfileiradorInsistente.class,
				new Object[] { nomeFilaResposta });
		
		this.filaRecorrencia = FactoryUtil.getFactory().create(EnfileiradorInsistente.class,
				new Object[] { nomeFilaRecorrencia });
		
		this.filaImpressao = FactoryUtil.getFactory().create(EnfileiradorInsistente.class,
				new Object[] { nomeFilaImpressao });
		
		this.storage = new StorageSessaoDoDocumento();
		
		this.setSatEmitidoRepository(SATEmitidoRepository.getInstance());
		
		// Later subtracted as hours to decide whether yesterday's order id must also be checked.
		this.tempoExpiracao = MEConfig.getInstance().getInt(MEConfig.ME_KEYS.TEMPO_EXPIRACAO_CACHE_PEDIDOS_NFCE);
		idInstanciaUnica = MEConfig.getInstance().getString("INSTANCIA_IDENTIFICACAO_UNICA");
	}

	/**
	 * Efetuara o processamento do documento recebido, processara parse, comunicao com SAT
	 * e enfileiramento da resposta.
	 * 
	 * @param meuEnvelope 
	 * 		Envelope com a mensagem recebida.
	 * @throws IllegalArgumentException
	 * 		quando a mensagem recebida nao e compativel com esse processador. 
	 */
	public final void processar(EMensagemProcessavel meuEnvelope) {
		// Assigned only when the loop ends by break, so it is always set when processarRetornoSat
		// runs.
		EEnvelopeRetornoSAT retorno;
		// i counts attempts. Only a link error increments it and loops again, so attempts 1 and 2
		// are retried and the third link error is rethrown.
		for (int i = 1;;) {
			try {
				if (meuEnvelope instanceof EEnvelopeCFe) {
					retorno = enviarDadosVenda((EEnvelopeCFe) meuEnvelope);
					// Only sales are stored locally; persistirDadosDeEmissaoNoBancoLocal also
					// skips failed replies.
					persistirDadosDeEmissaoNoBancoLocal(retorno);
				} else if (meuEnvelope instanceof EEnvelopeCFeCanc) {
					retorno = cancelarUltimaVenda((EEnvelopeCFeCanc) meuEnvelope);
				} else if (meuEnvelope instanceof EEnvelopeCFeConsulta) {
					retorno = consultarNumeroSessao((EEnvelopeCFeConsulta) meuEnvelope);
				} else {
					throw new IllegalArgumentException(
							"mensagem recebida nao e compativel com nenhuma das acoes permitidas.");
				}
			} catch (Exception e) {
				// Also reached by the IllegalArgumentException for unsupported envelopes. The
				// error is written to the response queue first, then rethrown, so the caller still
				// sees the failure.
				logger.info("Tentativa de processar o documento falhou, irei retornar o arquivo com o detalhamento da excecao.");
				gerarArquivoRetorno(meuEnvelope, e);
				throw e;
			} catch (UnsatisfiedLinkError e) {
				if (i < 3) {
					logger.error(
							"Tentativa " + i + " de 3: ocorreu um erro critico, tentando recarregar a DLL e reprocessar",
							e);
					// Clears the native library before the next attempt resends the same envelope.
					clearNativeLib();
					i++;
					continue;
				} else {
					throw e;
				}
			}
			break;
		}
		
		// Runs only after a command has returned; exceptions from the commands never reach here.
		processarRetornoSat(meuEnvelope, retorno);
	}

	private void processarRetornoSat(EMensagemProcessavel env, EEnvelopeRetornoSAT retorno) {
		String bind;
		try {
			// Binding must come first because the same string feeds the response, notification and
			// rejects queues.
			bind = bind(retorno, (EEnvelopeSat) env);
			//envia tudo pra fila sem compactar
			filaResposta.enfileirar(bind);
			//decide se vai distribuir pra impressao ou nao
			if(isEfetuaImpressao(env)) {
				// Printing happens after the response is queued; a print failure is handled by the
				// generic catch below.
				distribuirImpressao(retorno);
			}
		} catch (BindingException e) {
			logger.error("Falha no parse da mensagem de resposta do SAT.", e);
			// A reply that cannot be bound is not queued; a session query is queued instead, so
			// the reply can be produced again.
			enfileirarConsultaStatus((EEnvelopeSat) env);
			return;
		} catch (Exception e) {
			//nao foi possivel enviar uma das mensagens, entao cria uma consulta para o numero de sessao
			logger.warn("Falha no enfileiramento da resposta e impressao. Gerando mensagem de reconsulta para nova tentativa.", e);
			enfileirarConsultaStatus((EEnvelopeSat) env);
			return;
		}
		
		try {
			//se o comando for relevante enfileira pra notificacao
			if(retorno.getComando().isRelevante() && !retorno.isEnfileiradoAnteriormente()) {
				if(retorno.isSucesso()) {
					logger.info(String.format("Comando [%s] realizado com sucesso, enfileirando para: %s", 
							retorno.getComando(), filaNotificacao.getNomeFila()));
					// Carries only the unit property built from the envelope's meta message.
					filaNotificacao.enfileirar(bind, buildMessageNotificacaoProps(env.getMetaMensagem()));
					retorno.setEnfileiradoAnteriormente(true);
					logger.info("Enfileirado com sucesso");
				}else {
					logger.info(String.format("Comando [%s] rejeitado, enfileirando para: {%s}", 
							retorno.getComando(), filaRejeitos.getNomeFila()));
					filaRejeitos.enfileirar(bind, buildMessageNotificacaoProps(env.getMetaMensagem()));
				}
			}else if(retorno.isEnfileiradoAnteriormente()) {
				logger.info(String.format("Comando [%s] com esse retorno já foi enviado pro DC1, seguirei a vida sem reenvia-lo", retorno.getComando()));
			}
		} catch (EnfileiramentoException e) {
			logger.warn("Falha ao enfileirar o sat na fila local", e);
			// A notification failure does not undo the response already queued; it only adds a
			// reconsult.
			enfileirarConsultaStatus((EEnvelopeSat) env);
		}
	}


	/**
	 * Any error here is logged and dropped, so the caller's original exception is the one that
	 * propagates.
	 */
	private void gerarArquivoRetorno( EMensagemProcessavel env, Exception error) {
		try {
			String msg = bind(error, env);
			filaResposta.enfileirar(msg);
		} catch (Exception e) {
			logger.error("Erro ao tentar retornar arquivo com detalhe da excecao");
		} 
	}
	
	private String bind(Exception error, EMensagemProcessavel env) throws BindingException {
		EMetaMensagem metaMensagem = env.getMetaMensagem();
		EMensagemCrua mensagemCrua = new EMensagemCrua();
		// The meta message is cloned so the returned message has its own copy.
		mensagemCrua.setMetaMensagem(metaMensagem.clone());
		mensagemCrua.setConteudo(env.getConteudo());
		// Code 999 with the exception text becomes the validation error embedded in the raw
		// message.
		Mensagem mensagem = MensagemBuilder.mensagem( 999, error.getMessage(),MODELO_ME.SAT_CFE);
		mensagemCrua.setException(new ValidacaoException(mensagem, error.getMessage()));
		
		return MensagemCruaXmlBind.bind(mensagemCrua);
	}

	private void persistirDadosDeEmissaoNoBancoLocal(EEnvelopeRetornoSAT retorno) {
		// Rejected commands leave nothing in the local database.
		if(!retorno.isSucesso()) {
			return;
		}
		
		logger.info("Persistindo informacoes do SAT no banco local");
		satEmitidoRepository.persistir(
			retorno.getChaveConsulta(),
			retorno.getAssinaturaQrcode(), 
			retorno.getTimestamp(), 
			retorno.getValorTotal(), 
			retorno.getCpfcnpj());
		logger.info("Terminei de persistir no banco");
	}

	/**
	 * Skips printing only when either Cielo POS recognizer accepts the envelope.
	 */
	private boolean isEfetuaImpressao(EMensagemProcessavel env) {
		//se for o caso do ME da Cielo e uma recorrencia de venda/cancelamento fiscal nao deve imprimir
		if(ReconhecedorPOSCieloSAT.getInstance().reconhece(env) || 
				ReconhecedorPOSCieloCancelamentoSAT.getInstance().reconhece(env)) {
			return false;
		}
		return true;
	}

	/**
	 * Copies the original envelope into a query for its own session number. Processing it from the
	 * recurrence queue asks the SAT what happened to that session.
	 */
	private void enfileirarConsultaStatus(EEnvelopeSat envelope) {
		EEnvelopeCFeConsulta reconsulta = new EEnvelopeCFeConsulta();
		reconsulta.setNumeroSessaoConsultar(envelope.getNumeroSessao());
		reconsulta.setConteudo(envelope.getConteudo());
		reconsulta.setDirecao(envelope.getDirecao());
		reconsulta.setCfe(envelope.getCfe());
		reconsulta.setMetaMensagem(envelope.getMetaMensagem());
		reconsulta.setPeriferico(envelope.isPeriferico());
		reconsulta.setProcessavel(envelope.getProcessavel());
		try {
			this.filaRecorrencia.enfileirar(EnvelopeCFeSatXmlBind.bind(reconsulta));
		} catch (Exception e) {
			logger.error("Nao foi possivel criar mensagem de reconsulta para recorrencia de geracao de resposta. " +
					"Entre em contato com o suporte", e);
		}
	}

	/**
	 * Relevant commands embed the print binding and payments in the content. obterBindImpressao
	 * throws IllegalArgumentException for any command other than sale or cancel.
	 */
	protected String bind(EEnvelopeRetornoSAT retorno, EEnvelopeSat env)
			throws BindingException, ConversaoException, XmlException {
		//so enfileira o conteudo original da mensagem recebida se o comando nao foi um sucesso
		if (!retorno.isSucesso()) {
			// A failed reply carries the originally received content, so the response shows what
			// was sent.
			retorno.setConteudoSAT(env.getConteudo());
		}

		EMetaMensagem metaMensagem = env.getMetaMensagem();
		EMensagemCrua mensagemCrua = new EMensagemCrua();
		
		if (retorno.getComando().isRelevante()) {
			String conteudoImpressao = obterBindImpressao(retorno);
			String pagamentos = obterPagamentos(env);
			mensagemCrua.setConteudo(retorno.bind(conteudoImpressao, pagamentos));
		} else {
			mensagemCrua.setConteudo(retorno.bind());
		}
		mensagemCrua.setMetaMensagem(metaMensagem.clone());
		return MensagemCruaXmlBind.bind(mensagemCrua);
	}

	protected abstract String obterPagamentos(EEnvelopeSat envelope);

	/**
	 * Returns null unless the result contains "timeout" and querying the current session reports
	 * success; in that case the query reply replaces the timed-out result.
	 */
	protected String verificarSituacaoDeTimeout(final String result) {
		String resposta = null;

		if (result != null && StringUtils.contains(StringUtils.lowerCase(result), TIMEOUT_COMUNICACAO)) {
			// tentar consultar a ultima operacao realizada para verificar se nao
			// foi previamente autorizada
			final int current = controleSessao.current();
			logger.debug(
					"Identificado 'timeout de comunicacao'. Consultando ultima operacao para verificar se foi autorizado: "
							+ current);
			// The current session number is used both as this call's session and as the session
			// being queried.
			String respostaConsulta = getNativeLib().consultarNumeroSessao(current, codigoAtivacao, current);
			final EEnvelopeRetornoSAT envelope = new EEnvelopeRetornoSAT(respostaConsulta);
			logger.debug("resposta do SAT sobre ultima consulta:\n" + respostaConsulta);
			// identificar se a resposta indica sucesso
			if (envelope.isSucesso()) {
				logger.debug("resposta sera retornada pois indica sucesso da operacao anterior");
				resposta = respostaConsulta;
			} else {
				logger.warn("resposta nao indica sucesso da operacao anterior");
			}
		}

		return resposta;
	}
	
	protected ResultadoSat obterResultadoDeOperacaoAnterior(String idDocumentoRecebido) {
		logger.info(String.format("Verificando se já há respostas no banco local para o ID: %s", idDocumentoRecebido));
		
		// The flag defaults to false; when it is true, every call returns null and a new emission
		// happens.
		if(MEConfig.getInstance().getBoolean(MOTOR_KEYS.NAO_OBTER_RESULTADO_DE_OPERACAO_ANTERIOR_MC_DONALDS_SOCKET, false)) {
			logger.info("NAO_OBTER_RESULTADO_DE_OPERACAO_ANTERIOR_MC_DONALDS_SOCKET setado como true, seguirei com uma nova emissão e não vou buscar respostas no banco local.");
			return null;
		}

		ResultadoSat resultadoSat = storage.getResultadoDeOperacaoAnterior(idDocumentoRecebido);
		
		// Near midnight a pending order may carry yesterday's date suffix, so that id is tried
		// when today's has no stored result.
		if(resultadoSat == null && registroPodeEstarNaDataAnterior()) {
			String idDocumentoOntem = getIdAlternativaParaODocumento(idDocumentoRecebido);
			if(idDocumentoOntem!= null) {
				resultadoSat = storage.getResultadoDeOperacaoAnterior(idDocumentoOntem);
			}
		}
		
		return resultadoSat;
	}
	
	/**
	 * Requires a non-null ResultadoSat. Returns an envelope only for a successful ENVIAR_VENDA
	 * reply; a missing reply, any other command, or a parse failure gives null.
	 */
	protected EEnvelopeRetornoSAT converterParaEnvelopeRetornoSat(ResultadoSat resultadoSat) {
		String resultado = resultadoSat.getResposta();
		
		if(resultado == null) {
			return null;
		}
		
		try {
			EEnvelopeRetornoSAT envelope = new EEnvelopeRetornoSAT(resultado);
			if(COMANDO_SAT.ENVIAR_VENDA.equals(envelope.getComando())) {
				if(envelope.isSucesso()) {
					logger.info(String.format("Retornando emissao de CFe previamente emitida: [ %s ]", resultado));
					return envelope;
				}
			}
		} catch(IllegalArgumentException e) {
			logger.error("Falha ao parsear mensagem de sat previamente persistida", e);
		}
		
		return null;
	}


	/**
	 * Replaces the trailing ddMMyy suffix with yesterday's date in the default time zone. For
	 * example, a 10-character id keeps its first 4 characters; ids of 6 characters or fewer give
	 * null.
	 */
	protected String getIdAlternativaParaODocumento(String orderId) {
		if(orderId.length() <= QTD_CASAS_PATTERN_DATA_NO_PEDIDO) {
			return null;
		}
		String partePedido = orderId.substring(0, orderId.length() - QTD_CASAS_PATTERN_DATA_NO_PEDIDO); 
		SimpleDateFormat dateFormat = new SimpleDateFormat(DATE_PATTERN_NUMERO_PEDIDO);
		Calendar calendarOntem = Calendar.getInstance();
		calendarOntem.add(Calendar.DAY_OF_MONTH, -1);
		return partePedido + dateFormat.format(calendarOntem.getTime());
	}


	/**
	 * Checks whether going back tempoExpiracao hours crosses into an earlier day of month. With 4
	 * hours, 02:00 goes back to 22:00 of the previous day, so it returns true; 10:00 goes back to
	 * 06:00, so it returns false.
	 */
	private boolean registroPodeEstarNaDataAnterior() {
		Calendar limit = Calendar.getInstance();
		int dataHoje = limit.get(Calendar.DAY_OF_MONTH);
		limit.add(Calendar.HOUR, -1* tempoExpiracao);
		int dataLimiar = limit.get(Calendar.DAY_OF_MONTH);
		
		if(dataHoje != dataLimiar) {
			return true;
		}
		
		return false;
	}

	
	/**
	 * resultado must not be null. For example, four matching replies in a row raise the counter to
	 * 4, which is above 3, so the library is cleared and the counter restarts at zero.
	 */
	protected void isSatEmProcessamento(String resultado) {
		if(resultado.contains(SAT_EM_PROCESSAMENTO)) {
			contagemEmProcessamento++;
		} else {
			contagemEmProcessamento = 0;
		}
		
		if(contagemEmProcessamento > LIMIAR_EM_PROCESSAMENTO) {
			logger.error("SAT em processamento 3 vezes seguidas, reiniciarei conexao");
			clearNativeLib();
			contagemEmProcessamento = 0;
		}
		
	}
	
	private EEnvelopeRetornoSAT cancelarUltimaVenda(EEnvelopeCFeCanc env) {
		// The cancellation uses a newly allocated session number, not the sale's session.
		env.setNumeroSessao(controleSessao.next());
		logger.debug(
				String.format("enviando dados de venda [ %s ], sessao [ %s ]", env.getIdentificacao(), env.getNumeroSessao()));
		
		String chaveAcessoCFE = env.getCfe().getChaveAcesso();
		// consertando o erro de chave de acesso enviada que nao comeca com CFe
		if ((chaveAcessoCFE != null) && !chaveAcessoCFE.startsWith("CFe")) {
			chaveAcessoCFE = "CFe" + chaveAcessoCFE.replaceAll("\\D", "");
		}
		String resultado;
		if(isEnviarVendaString()) {
			resultado = getNativeLib().cancelarUltimaVenda(env.getNumeroSessao(), codigoAtivacao, chaveAcessoCFE, env.getConteudo());
		}else {
			resultado = getNativeLib().cancelarUltimaVenda(env.getNumeroSessao(), codigoAtivacao, chaveAcessoCFE, getBytes(env));
		}
		
		// Must run before the reply is wrapped, so the consecutive-processing counter includes
		// this call.
		isSatEmProcessamento(resultado);
		logger.debug(String.format("Cancelamento de CFe obteve resultado: [ %s ]", resultado));
		return new EEnvelopeRetornoSAT(resultado);
	}

	private EEnvelopeRetornoSAT consultarNumeroSessao(EEnvelopeCFeConsulta env) {
		// The query gets its own new session; the session being queried comes from
		// getNumeroSessaoConsultar.
		env.setNumeroSessao(controleSessao.next());
		logger.debug(String.format("enviando consulta [ %s ]", env.getIdentificacao()));
		Integer sessaoConsultar = env.getNumeroSessaoConsultar();

		String resultado = getNativeLib().consultarNumeroSessao(env.getNumeroSessao(), codigoAtivacao, sessaoConsultar);
		isSatEmProcessamento(resultado);
		logger.debug(String.format("Consulta do numero de sessao [%d] obteve resultado: [ %s ]", sessaoConsultar,
				resultado));
		return new EEnvelopeRetornoSAT(resultado);
	}

	protected byte[] getBytes(EMensagemProcessavel ev) {
		// getBytes(env) in cancellation always sends the content encoded as UTF-8.
		return ev.getConteudo().getBytes(StandardCharsets.UTF_8);
	}
	
	/**
	 * Calcula o binding do retorno e retorna o conteudo em formato de string
	 * @param retorno
	 * @return
	 * @throws XmlException
	 * @throws ConversaoException
	 */
	public static String obterBindImpressao(EEnvelopeRetornoSAT retorno) throws XmlException, ConversaoException {
		// Decodes the bytes with the platform default charset, the same charset used to encode
		// them in the uncompressed branch.
		return new String(obterBindImpressao(retorno, true));
	}
	
	/**
	 * Calcula o binding do retorno e retorna o array de bytes do objeto
	 * @param retorno
	 * @param semCompactacao indica se vai compactar ou nao o binding
	 * @return
	 * @throws ConversaoException 
	 * @throws XmlException 
	 */
	public static byte[] obterBindImpressao(EEnvelopeRetornoSAT retorno, boolean semCompactacao) throws XmlException, ConversaoException {
		
		// The stored SAT content is parsed with the transformer that matches the command, because
		// sale and cancel XML have different shapes.
		EEnvelopeSat envelope = null;
		if (COMANDO_SAT.ENVIAR_VENDA.equals(retorno.getComando())) {
			envelope = CFeDocumentTransformer.getInstance().asEnvelope(retorno.getConteudoSAT());
		} else if (COMANDO_SAT.CANCELAR_ULTIMA_VENDA.equals(retorno.getComando())) {
			envelope = CFeCancDocumentTransformer.getInstance().asEnvelope(retorno.getConteudoSAT());
		}else {
			throw new IllegalArgumentException("O comando retornado nao permite impressao.");
		}
		
		CFe cfe = envelope.getCfe();
		EEnvelopeImpressao impressao = new EEnvelopeImpressao();
		// The SAT timestamp becomes the protocol date, and the session number stands in as the
		// protocol number below.
		impressao.setDataProt(Data.asDate(retorno.getTimestamp()));
		// idLote e o equivalente ao numrMe
		impressao.setIdLote(retorno.getIdentificacaoImpressao());
		// numeroSessao equivale ao nProt
		impressao.setNProt(retorno.getNumeroSessao());
		impressao.setQrCode(retorno.buildQRCode());
		impressao.setTipoConteudoCustomizado(null);
		impressao.setTpEmis(cfe.getTipoEmissaoType());
		impressao.setVersao(cfe.getVersaoType());
		impressao.setXmlConteudoCustomizado(null);
		impressao.setXmlMensagemEletronica(retorno.getConteudoSAT());
		// pega a chave de acesso do proprio
		impressao.setChaveAcesso(retorno.getIChaveAcesso());

		// pode ser nulo
		if (cfe.getTipoAmbiente() != null) {
			impressao.setAmbiente(TIPO_AMBIENTE.fromValue(cfe.getTipoAmbiente()));
		}

		// true returns the uncompressed XML as bytes; false returns bytes from
		// EnvelopeImpressaoXmlBind.bind.
		if (semCompactacao) {
			return EnvelopeImpressaoXmlBind.bindSemCompactacao(impressao).getBytes();
		} else {
			return EnvelopeImpressaoXmlBind.bind(impressao);
		}
	}
	
	private void distribuirImpressao(EEnvelopeRetornoSAT retorno)
			throws BindingException, EnfileiramentoException, XmlException, ConversaoException {
		
		// Failed replies are never printed. The command check below throws for anything other than
		// sale or cancel.
		if (!retorno.isSucesso()) {
			return;
		}

		EEnvelopeSat envelope;
		if (COMANDO_SAT.ENVIAR_VENDA.equals(retorno.getComando())) {
			envelope = CFeDocumentTransformer.getInstance().asEnvelope(retorno.getConteudoSAT());
		} else if (COMANDO_SAT.CANCELAR_ULTIMA_VENDA.equals(retorno.getComando())) {
			envelope = CFeCancDocumentTransformer.getInstance().asEnvelope(retorno.getConteudoSAT());
		}else {
			throw new IllegalArgumentException("O comando retornado nao permite impressao.");
		}

		
		CFe cfe = envelope.getCfe();
		Long idLote = retorno.getIdentificacaoImpressao();
		HashMap<String, Object> props = buildMessageProps(cfe, idLote);
		// The uncompressed binding is built as a string and then compressed before it is queued
		// for printing.
		byte[] conteudo = EnvelopeImpressaoXmlBind.compactar(obterBindImpressao(retorno));
		filaImpressao.enfileirar(conteudo, props);
		logger.debug(String.format("Mensagem '%d' enviada para impressao com sucesso.", idLote));
	}
	

	/**
	 * Header properties for the print queue, taken from the parsed CFe. The till number is sent as
	 * serie, and the print id is sent as numrMe.
	 */
	private HashMap<String, Object> buildMessageProps(CFe cfe, Long idLote) {
		HashMap<String, Object> props = new HashMap<String, Object>();
		props.put("cnpjEmit", cfe.getDocumentoEmitente());
		props.put("cpfCnpjDest", cfe.getDocumentoDestinatario());
		props.put("modelo", String.valueOf(cfe.getModelo()));
		props.put("serie", cfe.getNumeroCaixa());
		props.put("numrMe", idLote);
		props.put("tpEmis", cfe.getTipoEmissao());
		props.put("tpAmb", cfe.getTipoAmbiente());
		props.put("ufRecep", cfe.getUfEmitente());
		props.put("idPeriferico", idInstanciaUnica);
		return props;
	}

	/**
	 * Returns an empty map when the meta message has no unit, so the notification is still sent.
	 */
	private HashMap<String, Object> buildMessageNotificacaoProps(EMetaMensagem mensagem) {
		HashMap<String, Object> props = new HashMap<String, Object>();
		
		if(mensagem.getUnidade() != null) {
			props.put("unidade", mensagem.getUnidade().getNoMask());
		}
		
		return props;
	}
	
	/**
	 * Exposes the consecutive "in processing" count kept by isSatEmProcessamento.
	 */
	public int getQuantidadeErrosSeguidos() {
		return this.contagemEmProcessamento;
	}
	
	protected void setSatEmitidoRepository(SATEmitidoRepository satEmitidoRepository) {
		this.satEmitidoRepository = satEmitidoRepository;
	}
	
}
// IFJAVA8_END
