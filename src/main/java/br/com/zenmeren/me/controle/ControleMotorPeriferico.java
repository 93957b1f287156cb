/*
 * Takes raw messages from the input queue, picks the first converter that recognizes each one,
 * validates and converts it into a typed envelope, and routes it by envelope type. Most envelopes
 * go to one of several queues: central HTTP reception, the DFe engine, local SAT, reprint or
 * generic print. Calculation-engine envelopes instead refresh a local database when their hash
 * changes. The single instance comes from the argument-taking getInstance, and startFilas must run
 * before any message is handled, since the queues and contingency controllers are created there.
 * internalizarMensagemCrua returns true when a message is consumed (sent, handled or discarded)
 * and false to leave it in the input queue; communication failures also notify the listener that
 * drives contingency.
 */
package br.com.zenmeren.me.controle;

import br.com.zenmeren.afp.FactoryUtil;
import br.com.zenmeren.dfeholder.enums.TIPO_ORIGEM;
import br.com.zenmeren.me.contingencia.nfce.ControleContingenciaIncremental;
import br.com.zenmeren.me.controle.exception.FalhaAtualizacaoMotorCalculoException;
import br.com.zenmeren.me.controle.exception.InstanceNotInitializedRuntimeException;
import br.com.zenmeren.me.controle.exception.InternalizadorNotFoundRuntimeException;
import br.com.zenmeren.me.entidade.ELotePojo;
import br.com.zenmeren.me.entidade.EMensagemEletronicaPojo;
import br.com.zenmeren.me.entidade.envelope.EEnvelopeCancelamento;
import br.com.zenmeren.me.entidade.envelope.EEnvelopeEmailCopia;
import br.com.zenmeren.me.entidade.envelope.EEnvelopeEventoDFe;
import br.com.zenmeren.me.entidade.envelope.EEnvelopeImpressaoGenerica;
import br.com.zenmeren.me.entidade.envelope.EEnvelopeInutilizacao;
import br.com.zenmeren.me.entidade.envelope.EEnvelopeKillDFe;
import br.com.zenmeren.me.entidade.envelope.EEnvelopeLote;
import br.com.zenmeren.me.entidade.envelope.EEnvelopeMotorCalculo;
import br.com.zenmeren.me.entidade.envelope.EEnvelopeNFSe;
import br.com.zenmeren.me.entidade.envelope.EEnvelopeReimpressao;
import br.com.zenmeren.me.entidade.envelope.EMensagemCrua;
import br.com.zenmeren.me.entidade.envelope.EMensagemCrua.DIRECAO;
import br.com.zenmeren.me.entidade.envelope.EMensagemProcessavel;
import br.com.zenmeren.me.entidade.envelope.EMensagemProcessavelNaoEnviavel;
import br.com.zenmeren.me.entidade.envelope.sat.EEnvelopeSat;
import br.com.zenmeren.me.entidade.envelope.xmlbind.EEnvelopeReimpressaoXmlBind;
import br.com.zenmeren.me.entidade.envelope.xmlbind.EnvelopeCancelamentoXmlBind;
import br.com.zenmeren.me.entidade.envelope.xmlbind.EnvelopeInutilizacaoXmlBind;
import br.com.zenmeren.me.entidade.envelope.xmlbind.EnvelopeLoteXmlBind;
import br.com.zenmeren.me.entidade.envelope.xmlbind.EnvelopeXmlBindDelegate;
import br.com.zenmeren.me.entidade.envelope.xmlbind.MensagemCruaXmlBind;
import br.com.zenmeren.me.entidade.envelope.xmlbind.sat.EnvelopeCFeSatXmlBind;
import br.com.zenmeren.me.internalizacao.DefaultValidadorInternalizacao;
import br.com.zenmeren.me.internalizacao.ValidadorInternalizacao;
import br.com.zenmeren.me.internalizacao.ValidadorInternalizacaoCanc;
import br.com.zenmeren.me.internalizacao.ValidadorInternalizacaoEmailCopia;
import br.com.zenmeren.me.internalizacao.ValidadorInternalizacaoEmitente;
import br.com.zenmeren.me.internalizacao.ValidadorInternalizacaoEvento;
import br.com.zenmeren.me.internalizacao.ValidadorInternalizacaoInut;
import br.com.zenmeren.me.internalizacao.ValidadorInternalizacaoLote;
import br.com.zenmeren.me.internalizacao.ValidadorInternalizacaoNFSe;
import br.com.zenmeren.me.internalizacao.recorrencia.ConsumidorTransmissorRecorrenciaResposta;
import br.com.zenmeren.me.motorcalculo.HashMotorConfig;
import br.com.zenmeren.me.motorcalculo.MotorCalculoService;
import br.com.zenmeren.me.motorcalculo.exceptions.FalhaAtualizacaoBancoException;
import br.com.zenmeren.me.motorcalculo.exceptions.PayloadInvalidoException;
import br.com.zenmeren.me.recepcao.Conversor;
import br.com.zenmeren.me.recepcao.ConversorCanc;
import br.com.zenmeren.me.recepcao.ConversorInut;
import br.com.zenmeren.me.recepcao.ConversorMensagemNaoEnviavel;
import br.com.zenmeren.me.recepcao.ValidacaoExceptionHandler;
import br.com.zenmeren.me.recepcao.VendaDuplicadaExceptionHandler;
import br.com.zenmeren.me.recepcao.exception.ConversaoException;
import br.com.zenmeren.me.recepcao.exception.DescartarException;
import br.com.zenmeren.me.recepcao.exception.ValidacaoException;
import br.com.zenmeren.me.recepcao.exception.ValidacaoHandlingException;
import br.com.zenmeren.me.recepcao.exception.VendaDuplicadaException;
import br.com.zenmeren.me.recepcao.kill.ConsumidorTransmissorDoKillNfce;
import br.com.zenmeren.me.recepcao.reimpressao.ConsumidorTransmissorDeReimpressao;
import br.com.zenmeren.me.retorno.exception.TimeoutRetornoExeption;
import br.com.zenmeren.me.util.MOTOR_KEYS;
import br.com.zenmeren.me.util.MTPConfig;
import br.com.zenmeren.me.util.MTPConfig.MTP_KEYS;
import br.com.zenmeren.mensagem.MensagemBuilder;
import br.com.zenmeren.util.StringMethodsUtils;
import br.com.zenmeren.util.UCpfCnpj;
import br.com.zenmeren.util.email.exception.EnfileiramentoRuntimeException;
import br.com.zenmeren.util.exception.BindingException;
import br.com.zenmeren.util.fila.Enfileirador;
import br.com.zenmeren.util.fila.EnfileiradorInsistente;
import br.com.zenmeren.util.fila.EnfileiramentoException;
import br.com.zenmeren.util.fila.FalhaComunicacaoException;
import br.com.zenmeren.util.fila.FilaIdleManager;
import br.com.zenmeren.util.fila.http.exception.EnfileiramentoHttpException;
import br.com.zenmeren.util.fila.http.exception.InvalidResponseCodeException;

import java.io.Serializable;
import java.net.SocketException;
import java.net.SocketTimeoutException;
import java.util.Calendar;
import java.util.Date;
import java.util.HashMap;
import java.util.List;
import java.util.Map;
import java.util.Optional;

import org.apache.commons.io.FileUtils;
import org.apache.commons.lang3.NotImplementedException;
import org.apache.commons.lang3.StringUtils;
import org.apache.log4j.Logger;

public class ControleMotorPeriferico {

	private static final Logger LOG = Logger.getLogger(ControleMotorPeriferico.class);
	/**
	 * Default configuration read once at class load; it supplies the instance identity, queue
	 * properties and the feature flags checked below.
	 */
	private static final MTPConfig INSTANCE_PADRAO = MTPConfig.getInstancePadrao();
	
	/**
	 * Set by the first call to the argument-taking getInstance; later calls return this same
	 * object and ignore their arguments.
	 */
	private static ControleMotorPeriferico instance;
	
	/**
	 * Order matters: getConversor takes the first converter in this list whose reconhece accepts
	 * the message.
	 */
	private final List<Conversor> conversores;
	private final ValidacaoExceptionHandler handler;
	/**
	 * Used only for event messages that hit a communication failure, so they are handed off
	 * instead of staying in the input queue.
	 */
	private final ValidacaoExceptionHandler handlerEventoRecorrente;
	private final VendaDuplicadaExceptionHandler vendaDuplicadaHandler;
	/**
	 * All queue fields stay null until startFilas assigns them.
	 */
	private Enfileirador filaLocalRejeitos;
	private Enfileirador filaHttpRecepcaoInsistente;
	private Enfileirador filaHttpRecepcaoDFeEngine;
	private Enfileirador filaSATRecepcao;
	private Enfileirador filaReimpressao;
	private Enfileirador filaImpressaoGenerica;
	private ControleContingencia controleContingencia;
	/**
	 * Idle trigger in seconds comes from configuration; registerActivity is called after each
	 * successful transmission of a sendable message.
	 */
	private FilaIdleManager idleManager = 
			new FilaIdleManager(
					INSTANCE_PADRAO.getInt(MTP_KEYS.FILA_HTTP_IDLE_TRIGGER_SEG));
	/**
	 * Notified on communication failures, HTTP enqueue failures and bus timeouts, so contingency
	 * can be switched on.
	 */
	private FalhaComunicacaoListener acionamentoListener;
	private ControleContingenciaIncremental controleContingenciaIncremental;
	
	private ControleMotorPeriferico(
			List<Conversor> conversores, 
			ValidacaoExceptionHandler handler,
			FalhaComunicacaoListener acionamentoListener,
			ValidacaoExceptionHandler handlerRecorrente,
			VendaDuplicadaExceptionHandler vendaDuplicadaHandler) {
		this.conversores = conversores;
		this.handler = handler;
		this.acionamentoListener = acionamentoListener;
		this.handlerEventoRecorrente = handlerRecorrente;
		this.vendaDuplicadaHandler = vendaDuplicadaHandler;
	}
	
	/**
	 * Builds the contingency controllers and every outgoing queue by name, then starts the
	 * reprint, kill and recurrence-response consumers. Each call creates new queue objects and
	 * starts another set of consumers. A queue creation failure is rethrown unchecked.
	 */
	public void startFilas(){
		try {
			controleContingencia = new ControleContingencia();

			filaLocalRejeitos = new EnfileiradorInsistente("oobj_nfe_rejeitos_entrada");
			filaHttpRecepcaoInsistente = new EnfileiradorInsistente(
					"motorcentral", 
					"oobj_nfe_recepcao");
			filaHttpRecepcaoDFeEngine = new EnfileiradorInsistente(
					"motorcentral",
					"engine_recepcao");
			filaSATRecepcao = new EnfileiradorInsistente("oobj_cfe_sat_entrada");
			filaReimpressao = new EnfileiradorInsistente("oobj_reimpressao_MTP");
			filaImpressaoGenerica = new EnfileiradorInsistente("oobj_impressao_generica_MTP");
			controleContingenciaIncremental = new ControleContingenciaIncremental();
			
			new ConsumidorTransmissorDeReimpressao().start();
			new ConsumidorTransmissorDoKillNfce().start();
			new ConsumidorTransmissorRecorrenciaResposta().start();
		} catch (EnfileiramentoException e) {
			throw new EnfileiramentoRuntimeException(e.getMessage(), e);
		}
	}

	/**
	 * The arguments only matter on the first call; after that the existing instance is returned
	 * unchanged.
	 */
	public static ControleMotorPeriferico getInstance(
			List<Conversor> conversores, 
			ValidacaoExceptionHandler handler, 
			FalhaComunicacaoListener acionamentoListener,
			ValidacaoExceptionHandler handlerRecorrente,
			VendaDuplicadaExceptionHandler vendaDuplicadaHandler) {
		if (instance == null) {
			instance = new ControleMotorPeriferico(
					conversores, 
					handler, 
					acionamentoListener,
					handlerRecorrente,
					vendaDuplicadaHandler);
		}
		return instance;
	}
	
	/**
	 * Fails fast when the argument-taking overload has not yet created the instance.
	 */
	public static ControleMotorPeriferico getInstance() {
		if (instance == null) {
			throw new InstanceNotInitializedRuntimeException("Instancia ainda nao inicializada.");
		}
		return instance;
	}
	
	/**
	 * Walks the converters in list order and returns the first that recognizes the message, or
	 * null if none does. As a side effect it stamps the converter's model into the message
	 * metadata, including on calls made only to test the message type. Wrapper checks run in a
	 * fixed order (lote, canc, inut, event, NFSe), so a converter matched by more than one check
	 * gets the first wrapper.
	 */
	private Conversor getConversor(EMensagemCrua emsg) {
		for (Conversor conv : conversores) {
			if (conv.reconhece(emsg)) {
				preencherModelo(emsg, conv);
				if (ConversorLoteWrapper.wraps(conv)) {
					return new ConversorLoteWrapper(conv);
				}
				if (ConversorCancWrapper.wraps(conv)) {
					return new ConversorCancWrapper((ConversorCanc) conv);
				}
				if (ConversorInutWrapper.wraps(conv)) {
					return new ConversorInutWrapper((ConversorInut) conv);					
				}
				if (ConversorEventoWrapper.wraps(conv)) {
					return new ConversorEventoWrapper(conv);
				}
				if (ConversorNFSeWrapper.wraps(conv)) {
					return new ConversorNFSeWrapper(conv);
				}
				return conv;
			}
		}
		return null;
	}
	
	/**
	 * Maps each outcome to the queue decision: true removes the message from the input queue,
	 * false keeps it for another attempt. Messages not marked ENTRADA go straight to the rejects
	 * queue.
	 */
	public boolean internalizarMensagemCrua(EMensagemCrua emsg) {
		if (emsg.getDirecao() != DIRECAO.ENTRADA) {
			return rejeitarInesperada(emsg);
		}
		try {
			// Integer division by one megabyte truncates; for example, 52,428,800 free bytes log
			// as 50MB.
			LOG.debug("Memória livre: " + (Runtime.getRuntime().freeMemory() / FileUtils.ONE_MB) + "MB");
			return internalizar(emsg);
		} catch (VendaDuplicadaException e) {
			LOG.warn("Venda duplicada detectada: " + e.getMessage());
			LOG.debug("Printando a exception para rastreamento de bugs: ", e);
			vendaDuplicadaHandler.handle(emsg);
			return true;
		} catch (ValidacaoException e) {
			LOG.warn("Validacao da mensagem falhou: " + e.getMessage(), e);
			emsg.setException(e);
			try {
				handler.handle(emsg);
				return true;
			} catch (ValidacaoHandlingException e1) {
				LOG.error("Erro ao tratar mensagem com falha de validacao. Ela permanecera na fila: " + e1.getMessage(), e1);
				return false;
			}
		} catch (FalhaComunicacaoException | InvalidResponseCodeException e){
			if(isMensagemEvento(emsg)){
				try {
					LOG.error("Falha ao enviar evento: ", e);
					handlerEventoRecorrente.handle(emsg);
					acionamentoListener.falhaComunicacaoDetectada(emsg);
					return true;
				} catch (ValidacaoHandlingException e1) {
					LOG.error("Erro ao tratar mensagem com falha de validacao. Ela permanecera na fila: " + e1.getMessage(), e1);
					return false;			
				}
			}
			LOG.warn(e.getMessage(), e);
			acionamentoListener.falhaComunicacaoDetectada(emsg);
			return false;
		} catch (EnfileiramentoHttpException e) {
			LOG.warn("Falha ao enfileirar mensagem para o bus-distribuidor, mensagem vai voltar para a fila "
					+ "e contigencia será ativada.");
			acionamentoListener.falhaComunicacaoDetectada(emsg);
			return false;
		} catch (TimeoutRetornoExeption e) {
			emsg.getMetaMensagem().setAcionadaContingenciaIncremental(true);
			LOG.warn(e.getMessage(), e);
			acionamentoListener.falhaComunicacaoDetectada(emsg);
			return false;
		} catch (DescartarException e) {
			String msgerro = String.format("Houve um erro ao processar a mensagem, a mesma será descartada. %s: %s", emsg.getIdentificacao(), e.getMessage());
			LOG.warn(msgerro, e);
			return true;
		} catch (Exception e) {
			String msgerro = String.format("Erro na transmissao da mensagem %s: %s", emsg.getIdentificacao(), e.getMessage());
			LOG.error(msgerro, e);
			return false;
		}
	}

	/**
	 * True only when the converter chosen for the message is wrapped as an event converter.
	 */
	private Boolean isMensagemEvento(EMensagemCrua emsg) {		
		return getConversor(emsg) instanceof ConversorEventoWrapper;
	}

	/**
	 * Chooses a validator by envelope type. SAT, reprint, generic print and kill share the default
	 * validator, and any other type throws an unchecked exception. The instanceof order decides
	 * the validator for any envelope that matches more than one check.
	 */
	private ValidadorInternalizacao getValidadorEspecifico(EMensagemProcessavel emp) {
		
		if (emp instanceof EEnvelopeLote)
			return ValidadorInternalizacaoLote.getInstance();
		if (emp instanceof EEnvelopeCancelamento)
			return ValidadorInternalizacaoCanc.getInstance();
		if (emp instanceof EEnvelopeInutilizacao)
			return ValidadorInternalizacaoInut.getInstance();
		if (emp instanceof EEnvelopeEmailCopia)
			return ValidadorInternalizacaoEmailCopia.getInstance();
		if (emp instanceof EEnvelopeEventoDFe)
			return ValidadorInternalizacaoEvento.getInstance();
		if (emp instanceof EEnvelopeNFSe)
			return ValidadorInternalizacaoNFSe.getInstance();
		if(emp instanceof EEnvelopeSat || emp instanceof EEnvelopeReimpressao
				|| emp instanceof EEnvelopeImpressaoGenerica 
				|| emp instanceof EEnvelopeKillDFe)
			return DefaultValidadorInternalizacao.getInstance();
		
		throw new InternalizadorNotFoundRuntimeException("Nao pude localizar Internalizador para mensagem: " + emp.getIdentificacao());
	}

	/**
	 * Control characters are stripped before the converter lookup, so recognition, conversion and
	 * validation all see cleaned content. A message no converter accepts goes to rejects.
	 * Non-sendable converters take a separate path that skips emitter validation.
	 */
	private boolean internalizar(EMensagemCrua emsg) throws ValidacaoException, EnfileiramentoException, BindingException, TimeoutRetornoExeption, DescartarException {
		
		removeCaracteresInvalidos(emsg);

		Conversor conv = getConversor(emsg);
		
		if (conv == null) {
			LOG.warn("Nao encontrei conversor para mensagem: " + emsg.getIdentificacao());
			return rejeitarInesperada(emsg);
		}
		LOG.debug("Conversor escolhido: " + conv.toString());
		
		if (conv instanceof ConversorMensagemNaoEnviavel){
			return internalizarPosConversao((ConversorMensagemNaoEnviavel) conv, emsg);
		}
		
		return internalizarPosConversao(conv, emsg);
	}

	/**
	 * The emitter is validated on the raw message before conversion, and the message is flagged as
	 * peripheral so the converter can see it.
	 */
	private boolean internalizarPosConversao(Conversor conv, EMensagemCrua emsg) throws TimeoutRetornoExeption, ValidacaoException, EnfileiramentoException, BindingException {
		
		ValidadorInternalizacaoEmitente.getInstance(conv).validar(emsg);
		
		boolean convertido = false;
		EMensagemProcessavel emp;
		try {
			emsg.setPeriferico(true);
			emp = conv.converter(emsg);
			convertido = true;
		} catch (VendaDuplicadaException e) {
			throw e;
		} catch (RuntimeException e) {
			LOG.warn(String.format("Falha na conversao da mensagem crua %s: %s", emsg.getIdentificacao(), e.getMessage()), e);
			throw new ConversaoException(MensagemBuilder.mensagemRejeicaoFalhaConversaoTXTOobj(), e);
		} finally {
			// Only when conversion failed, the originator's CNPJ is recorded as the message unit
			// when it is non-blank and valid, so downstream failure handling knows which unit sent
			// it.
			if (!convertido) {
				String cnpj = conv.identificarOriginador(emsg);
				if (StringUtils.isNotBlank(cnpj) && UCpfCnpj.isValidCNPJ(cnpj)) {
					emsg.getMetaMensagem().setUnidade(new UCpfCnpj(cnpj));
				}
			}
		}
		// Type-specific validation runs on the converted envelope before any metadata is added or
		// anything is sent.
		getValidadorEspecifico(emp).validar(emp);
		
		// With identified-messages mode on, the envelope carries this instance's unique id as its
		// origin.
		if(INSTANCE_PADRAO.getBoolean(MTP_KEYS.INSTANCIA_MENSAGENS_IDENTIFICADAS)){
			emp.getMetaMensagem().setIdOrigem(INSTANCE_PADRAO.getIdentificacaoUnica());	
		}
		
		if(emp instanceof EEnvelopeEventoDFe) {
			// gravacao do proc de evento conforme configuracao
			emp.getMetaMensagem().setSalvarProcEvento(
					INSTANCE_PADRAO.getBoolean(MOTOR_KEYS.HABILITAR_GRAVAR_PROC_EVENTO));
		}
		
		// The Optional chain stops quietly at any null (lote, first document or number), leaving
		// the number unset; for example, a first document numbered 1234 sets "1234" on the raw
		// message metadata.
		if(emp instanceof EEnvelopeLote) {
			EEnvelopeLote lote = (EEnvelopeLote) emp;
			Optional.of(lote)
				.map(EEnvelopeLote::getLote)
				.map(ELotePojo::getPrimeiraME)
				.map(EMensagemEletronicaPojo::getNumrDocumentoFiscal)
				.map(Object::toString)
				.ifPresent(numero -> emsg.getMetaMensagem().setNumeroDocumento(numero));
		}
		
		// Order matters here: content is filled in, then the transmission start is registered
		// before routing, and activity is recorded only after routing succeeds. Any exception
		// skips both the end log and the activity mark.
		preencherConteudoOriginal(emsg, emp);
		controleContingenciaIncremental.registrarInicioTransmissao(emsg, emp);
		logarInicioDeTransmissao(emp);
		internalizar(emp);
		logarFimDeTransmissao(emp);
		idleManager.registerActivity();
		
		return true;
	}
	
	/**
	 * Any failure, including a failed calculation-engine update or an unsupported type, becomes
	 * DescartarException, which the caller turns into a logged discard rather than a retry.
	 */
	private boolean internalizarPosConversao(ConversorMensagemNaoEnviavel conv, EMensagemCrua emsg) throws DescartarException {
		try {
			internalizar(conv.converter(emsg));
			return true;
		} catch(Exception e) {
			LOG.warn(String.format("Falha na conversao da mensagem crua %s: %s", emsg.getIdentificacao(), e.getMessage()), e);
			throw new DescartarException(e);
		}
	}
	
	/**
	 * Replaces the raw content with a copy that has invalid C0 control characters removed.
	 */
	private void removeCaracteresInvalidos(EMensagemCrua emsg) {
		emsg.setConteudo(StringMethodsUtils.removeInvalidC0ControlCharacters(emsg.getConteudo()));
	}
	
	/**
	 * Dispatches on the envelope's runtime type to the matching overload; an unknown type throws
	 * NotImplementedException.
	 */
	private void internalizar(EMensagemProcessavel emp) throws EnfileiramentoException, BindingException, ValidacaoException, TimeoutRetornoExeption {
		
		if (emp instanceof EEnvelopeLote) {
			internalizar((EEnvelopeLote) emp);
		} else if (emp instanceof EEnvelopeCancelamento) {
			internalizar((EEnvelopeCancelamento) emp);
		} else if (emp instanceof EEnvelopeInutilizacao) {
			internalizar((EEnvelopeInutilizacao) emp);
		} else if (emp instanceof EEnvelopeEmailCopia) {
			internalizar((EEnvelopeEmailCopia) emp);
		} else if (emp instanceof EEnvelopeEventoDFe) {
			internalizar((EEnvelopeEventoDFe) emp);
		} else if (emp instanceof EEnvelopeSat) {
			internalizar((EEnvelopeSat) emp);
		} else if (emp instanceof EEnvelopeReimpressao) {
			internalizar((EEnvelopeReimpressao) emp);
		} else if (emp instanceof EEnvelopeImpressaoGenerica) {
			internalizar((EEnvelopeImpressaoGenerica) emp);
		} else if (emp instanceof EEnvelopeNFSe) {
			internalizar((EEnvelopeNFSe) emp);
		} else if (emp instanceof EEnvelopeKillDFe) {
			internalizar((EEnvelopeKillDFe) emp);
		} else {
			throw new NotImplementedException("Internalizacao nao implementada para " + emp.getIdentificacao());
		}
	}
	
	/**
	 * Only calculation-engine envelopes are supported on the non-sendable path; anything else
	 * throws.
	 */
	private void internalizar(EMensagemProcessavelNaoEnviavel emp) {
		if(emp instanceof EEnvelopeMotorCalculo) {
			internalizar((EEnvelopeMotorCalculo) emp);
			return;
		}

		throw new NotImplementedException("Internalizacao nao implementada para " + emp.getIdentificacao());
	}

    /**
     * Skips the update when the stored hash for this unit is non-empty and equals the incoming
     * one; for example, stored "h1" and new "h1" returns early, while an empty stored hash always
     * updates. The new hash is stored only after updateDatabase succeeds, so a failed update is
     * attempted again on the next message. Database and payload failures are rethrown unchecked.
     */
    private void internalizar(EEnvelopeMotorCalculo env) {
		try {
			UCpfCnpj cnpj = env.getMetaMensagem().getUnidade();
			String newHashPayload = env.getHashPayload();
			HashMotorConfig hashMotorConfig = HashMotorConfig.getInstance();
			String localHashPayload = hashMotorConfig.getHash(cnpj);

			if(StringUtils.isNotEmpty(localHashPayload) && StringUtils.equals(localHashPayload, newHashPayload)) {
				LOG.info(String.format("Hash do payload do motor de calculo %s nao foi alterado, nao sera feita a atualizacao.",
						localHashPayload));
				return;
			}

			LOG.info(String.format("Vou iniciar a atualizacao dos dados do motor de calculo para a unidade %s com o hash %s",
					cnpj, newHashPayload));
			FactoryUtil.getFactory().get(MotorCalculoService.class)
					.updateDatabase(env.getPayloadMotorCalculo());
			LOG.info(String.format("Atualização finalizada para unidade %s com o hash %s", cnpj, newHashPayload));
			hashMotorConfig.setHash(cnpj, newHashPayload);
		} catch(FalhaAtualizacaoBancoException | PayloadInvalidoException e) {
			throw new FalhaAtualizacaoMotorCalculoException(e);
		}
    }
	
	/**
	 * Start and end logs name the local SAT queue for SAT envelopes and the central engine for
	 * every other type.
	 */
	private void logarInicioDeTransmissao(EMensagemProcessavel emp) {
		if(emp instanceof EEnvelopeSat) {
			LOG.debug("Transmissao para fila de SAT local - inicio: " + emp.getIdentificacao());
		} else {
			LOG.debug("Transmissao para motor central - inicio: " + emp.getIdentificacao());
		}
	}
	
	private void logarFimDeTransmissao(EMensagemProcessavel emp) {
		if(emp instanceof EEnvelopeSat) {
			LOG.debug("Transmissao para fila de SAT local - fim: " + emp.getIdentificacao());
		} else {
			LOG.debug("Transmissao para motor central - fim: " + emp.getIdentificacao());
		}
	}

	/**
	 * NFSe goes to the DFe engine queue with the common properties plus file name and environment.
	 * A queue permission failure becomes a ValidacaoException with the generic rejection, so it
	 * follows the validation-failure path.
	 */
	private void internalizar(EEnvelopeNFSe env) throws EnfileiramentoException, ValidacaoException {
		Map<String, Object> props = buildParams(env.getMetaMensagem().getUnidade(), new Date().getTime());
		props.put("file_name", env.getMetaMensagem().getNome());
		props.put("ambiente_documento", env.getAmbiente().name());

		try {
			filaHttpRecepcaoDFeEngine.enfileirar(env.getConteudo(), props);
		} catch (br.com.zenmeren.util.fila.FalhaPermissaoFilaException e) {
			throw new ValidacaoException(MensagemBuilder.mensagemRejeicaoErroNaoCatalogadoOobj(), e);
		}
	}

	/**
	 * The emission type of the first document in the lote decides the route. Prior-print
	 * contingency lotes are registered for incremental contingency and handed to the contingency
	 * controller without being sent. All other lotes are sent to the central queue.
	 */
	private void internalizar(EEnvelopeLote env) throws EnfileiramentoException, BindingException, ValidacaoException, TimeoutRetornoExeption {
		EMensagemEletronicaPojo mensagemEletronica = env.getLote().getPrimeiraME();
		
		if(mensagemEletronica.getTipoEmissao().isContingenciaImpressaoPrevia()) {
			controleContingenciaIncremental.registrarEmissaoContingenciaIncremental(env);
			controleContingencia.loteContingencia(env);
		} else {
			String bind = EnvelopeLoteXmlBind.bind(env, true);
			try {
				internalizar(bind, mensagemEletronica.getCnpjEmit());
			} catch (FalhaComunicacaoException e) {
				// A socket timeout or socket error may mean the bus received the lote anyway. When
				// incremental contingency is enabled, the lote is marked as awaiting offline
				// handling and a timeout is raised; otherwise the communication failure is
				// rethrown as is.
				if ((e.getCause() instanceof SocketTimeoutException 
						|| e.getCause() instanceof SocketException) 
					&& INSTANCE_PADRAO.getBoolean(MOTOR_KEYS.ATIVAR_CONTINGENCIA_INCREMENTAL)) {
					LOG.warn("Identifiquei timeout de conexão com o bus, como a mensagem pode ter sido recebida "
							+ "vou colocar a mensagem no fluxo de contingencia incremental.");
					controleContingenciaIncremental.registrarAguardandoOff(env);
					throw new TimeoutRetornoExeption("Timeout conexão com o bus.");
				}
				throw e;	
			}
			// Reached only after a successful enqueue, to check the delivered return for
			// incremental contingency.
			controleContingenciaIncremental.validarRetornoEntregue(env);			
		}
	}
	
	/**
	 * Public entry for scheduled re-emission; it skips the contingency checks of the normal lote
	 * path and sends straight to the central queue with a delay.
	 */
	public void internalizar(EEnvelopeLote env, int tempoEsperaReemissao) throws EnfileiramentoException, BindingException, ValidacaoException {
		String bind = EnvelopeLoteXmlBind.bind(env, true);
		internalizar(bind, 
						env.getLote().getPrimeiraME().getCnpjEmit(),	
						tempoEsperaReemissao);		
	}
	
	/**
	 * notBefore is now plus the given milliseconds; for example, 30000 schedules processing about
	 * 30 seconds later. Permission failures become ValidacaoException, as in the undelayed send.
	 */
	private void internalizar(String xmlBind, UCpfCnpj unidade, int tempoEsperaReemissao) throws EnfileiramentoException, ValidacaoException {
			Map<String, Object> props = buildParams(unidade, new Date().getTime());
			Calendar calendar = Calendar.getInstance();
			calendar.add(Calendar.MILLISECOND, tempoEsperaReemissao);
			props.put("notBefore", calendar.getTimeInMillis());	
			
			LOG.info("Enfileirando documento para processamento recorrente agendado, o mesmo sera processado apos as " + calendar.getTime());
			
			try {
				filaHttpRecepcaoInsistente.enfileirar(xmlBind, props);
			} catch (br.com.zenmeren.util.fila.FalhaPermissaoFilaException e) {
				throw new ValidacaoException(MensagemBuilder.mensagemRejeicaoErroNaoCatalogadoOobj(), e);
			}
	}

	/**
	 * Common send to the central reception queue with the standard properties; permission failures
	 * become a generic-rejection ValidacaoException.
	 */
	private void internalizar(String xmlBind, UCpfCnpj unidade) throws EnfileiramentoException, ValidacaoException {
		Map<String, Object> props = buildParams(unidade, new Date().getTime());

		try {
			filaHttpRecepcaoInsistente.enfileirar(xmlBind, props);
		} catch (br.com.zenmeren.util.fila.FalhaPermissaoFilaException e) {
			throw new ValidacaoException(MensagemBuilder.mensagemRejeicaoErroNaoCatalogadoOobj(), e);
		}
	}

	/**
	 * Both date properties get the same timestamp. unidade must not be null, because its unmasked
	 * form is read.
	 */
	private Map<String, Object> buildParams(UCpfCnpj unidade, long timeStampAgora) {
		Map<String, Object> props = new HashMap<>();
		props.put("origem", INSTANCE_PADRAO.getIdentificacaoUnica());
		props.put("tipo_origem", TIPO_ORIGEM.OOBJ_DFE_CLIENT.name());
		props.put("unidade", unidade.getNoMask());
		props.put("data_mensagem", timeStampAgora);
		props.put("data_internalizacao", timeStampAgora);
		return props;
	}

	/**
	 * The unit is taken from the emitter CNPJ inside the access key being cancelled.
	 */
	private void internalizar(EEnvelopeCancelamento env) throws BindingException, EnfileiramentoException, ValidacaoException {
		String bind = EnvelopeCancelamentoXmlBind.bind(env);
		UCpfCnpj unidade = env.getECanc().getChaveAcesso().getCnpjEmitente();
		internalizar(bind, unidade);
	}
	
	/**
	 * Reprints use a smaller property set (unidade and origem only, no timestamps or origin type)
	 * and go to their own queue.
	 */
	private void internalizar(EEnvelopeReimpressao env) throws BindingException, EnfileiramentoException, ValidacaoException {
		String bind = EEnvelopeReimpressaoXmlBind.bind(env);
		UCpfCnpj unidade = env.getMetaMensagem().getUnidade();
		Map<String, Object> props = new HashMap<>();
		props.put("unidade", unidade.getNoMask());
		props.put("origem", INSTANCE_PADRAO.getIdentificacaoUnica());
		
		try {
			filaReimpressao.enfileirar(bind, props);
		} catch (br.com.zenmeren.util.fila.FalhaPermissaoFilaException e) {
			throw new ValidacaoException(MensagemBuilder.mensagemRejeicaoErroNaoCatalogadoOobj(), e);
		}
	}
	
	/**
	 * Generic print content is queued as is, with no properties.
	 */
	private void internalizar(EEnvelopeImpressaoGenerica env) throws EnfileiramentoException, ValidacaoException {
		try {
			filaImpressaoGenerica.enfileirar(env.getConteudo());
		} catch (br.com.zenmeren.util.fila.FalhaPermissaoFilaException e) {
			throw new ValidacaoException(MensagemBuilder.mensagemRejeicaoErroNaoCatalogadoOobj(), e);
		}
	}
	
	/**
	 * The unit is the emitter CNPJ of the number-range invalidation.
	 */
	private void internalizar(EEnvelopeInutilizacao env) throws BindingException, EnfileiramentoException, ValidacaoException {
		String bind = EnvelopeInutilizacaoXmlBind.bind(env);
		UCpfCnpj unidade = env.getEInut().getCnpjEmit();
		internalizar(bind, unidade);
	}
	
	/**
	 * The envelope produces its own XML, and the unit comes from the email-copy data.
	 */
	private void internalizar(EEnvelopeEmailCopia env) throws EnfileiramentoException, ValidacaoException {
		String bind = env.xmlBind();
		UCpfCnpj unidade = env.getEmailCopia().getUnidade();
		internalizar(bind, unidade);
	}
	
	/**
	 * For events the unit is the author's CNPJ, which is used for the queue properties.
	 */
	private void internalizar(EEnvelopeEventoDFe env) throws BindingException, EnfileiramentoException, ValidacaoException {
		String bind = EnvelopeXmlBindDelegate.bind(env);
		UCpfCnpj unidade = env.getEvento().getCnpjAutor();
		internalizar(bind, unidade);
	}
	
	/**
	 * SAT uses a string-only property map keyed by the configuration key name. Unlike the HTTP
	 * routes, it has no permission-failure translation.
	 */
	private void internalizar(EEnvelopeSat env) throws BindingException, EnfileiramentoException {
		String bind = EnvelopeCFeSatXmlBind.bind(env);
		Map<String, String> props = new HashMap<String, String>();
		
		String identificacao = INSTANCE_PADRAO.getIdentificacaoUnica();
		props.put(MTP_KEYS.INSTANCIA_IDENTIFICACAO_UNICA.name(), identificacao);
		filaSATRecepcao.enfileirar(bind, props);
	}
	
	/**
	 * The unit is the emitter CNPJ of the kill request.
	 */
	private void internalizar(EEnvelopeKillDFe env) throws BindingException, EnfileiramentoException, ValidacaoException {
		String bind = EnvelopeXmlBindDelegate.bind(env);
		UCpfCnpj unidade = env.getKillDFe().getCnpjEmit();
		internalizar(bind, unidade);
	}
	
	/**
	 * Binds the raw message to XML before rejecting it; a bind failure returns false, so the
	 * message stays in the input queue.
	 */
	private boolean rejeitarInesperada(EMensagemCrua emsg) {
		try {
			return rejeitarInesperada(MensagemCruaXmlBind.bind(emsg));
		} catch (BindingException e) {
			LOG.error("Erro no bind da mensagem crua: " + emsg.getIdentificacao(), e);
			return false;
		}
	}
	
	/**
	 * Returns true once the message is in the rejects queue; if that enqueue fails, false keeps it
	 * in the input queue.
	 */
	private boolean rejeitarInesperada(Serializable msg) {
		LOG.warn("Encontrei na fila de entrada mensagem inesperada. Vai pra fila de rejeitos:\n" + msg);
		try {
			filaLocalRejeitos.enfileirar(msg);
			return true;
		} catch (EnfileiramentoException e) {
			LOG.error("Erro ao enfileirar na fila de rejeitos. A mensagem ficara na fila de entrada: " + e.getMessage(), e);
			return false;
		}
	}

	/**
	 * Exposes the shared idle tracker so other components can react to queue inactivity.
	 */
	public FilaIdleManager getIdleManager() {
		return idleManager;
	}
	
	/**
	 * Only blank envelope content is filled in, with the cleaned raw content; content set by the
	 * converter is kept.
	 */
	private void preencherConteudoOriginal(EMensagemCrua emsg,
			EMensagemProcessavel emp) {
		if(StringUtils.isBlank(emp.getConteudo())) {
			emp.setConteudo(emsg.getConteudo());
		}		
	}

	/**
	 * Called on each converter match, so the model in the metadata reflects the most recently
	 * matched converter.
	 */
	private void preencherModelo(EMensagemCrua emsg, Conversor conv) {
		emsg.getMetaMensagem().setModelo(conv.getModelo());		
	}

}
