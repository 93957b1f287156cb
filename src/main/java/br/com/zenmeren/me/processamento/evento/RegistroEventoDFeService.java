package br.com.zenmeren.me.processamento.evento;

import br.com.zenmeren.afp.FactoryUtil;
import br.com.zenmeren.cte2_00.entidade.xbean.EProcEventoCTe_2_00;
import br.com.zenmeren.dfe.facade.MEFacade;
import br.com.zenmeren.dfe.facade.MEFacadeFactory;
import br.com.zenmeren.dfe.util.AssinaturaME;
import br.com.zenmeren.dfe.versao.DeterminadorVersaoLote;
import br.com.zenmeren.dfe.versao.DeterminadorVersaoLoteFactory;
import br.com.zenmeren.dfeholder.enums.MODELO_ME;
import br.com.zenmeren.dfeholder.enums.OPERACAO;
import br.com.zenmeren.dfeholder.enums.ORIGEM_ARQUIVO;
import br.com.zenmeren.dfeholder.enums.STATUS_DOCUMENTO;
import br.com.zenmeren.dfeholder.enums.STATUS_EVENTO;
import br.com.zenmeren.dfeholder.enums.TIPO_AMBIENTE;
import br.com.zenmeren.dfeholder.enums.TIPO_EMISSAO;
import br.com.zenmeren.dfeholder.enums.TIPO_EVENTO_DFE;
import br.com.zenmeren.dfeholder.enums.VERSAO_ME;
import br.com.zenmeren.dfeholder.util.ChaveAcesso;
import br.com.zenmeren.dfeholder.util.IChaveAcesso;
import br.com.zenmeren.mdfe_1_00.entidade.xbean.EProcEventoMDFe_1_00;
import br.com.zenmeren.me.entidade.ELoteMensagemEletronicaPojo;
import br.com.zenmeren.me.entidade.EMDFe;
import br.com.zenmeren.me.entidade.EMDFeLoteMDFe;
import br.com.zenmeren.me.entidade.EMensagemEletronicaPojo;
import br.com.zenmeren.me.entidade.evento.EEventoDFe;
import br.com.zenmeren.me.entidade.evento.EEventoNFe;
import br.com.zenmeren.me.entidade.evento.EProcEventoNFe_2_00;
import br.com.zenmeren.me.entidade.evento.ProcEventoDFe;
import br.com.zenmeren.me.integracao.ECanhotoIntegracao;
import br.com.zenmeren.me.integracao.IntegracaoExterna;
import br.com.zenmeren.me.integracao.NNoovIntegracao;
import br.com.zenmeren.me.negocio.NEventoDFe;
import br.com.zenmeren.me.negocio.NLoteME;
import br.com.zenmeren.me.negocio.NMeRecebidaMotor;
import br.com.zenmeren.me.processamento.evento.exception.EventoException;
import br.com.zenmeren.me.processamento.evento.exception.NumeroSequencialInvalidoException;
import br.com.zenmeren.me.processamento.evento.mailer.MailerEventoDfeFactory;
import br.com.zenmeren.me.processamento.exception.ProcessamentoException;
import br.com.zenmeren.me.util.MOTOR_KEYS;
import br.com.zenmeren.mensagem.Mensagem;
import br.com.zenmeren.model.entidades.dfe.DFe;
import br.com.zenmeren.nfe.ConfigFactoryDelegate;
import br.com.zenmeren.nfe.KeyedConfigAmbiente;
import br.com.zenmeren.nfe.MEConfig;
import br.com.zenmeren.recebe.entidade.EMeRecebida;
import br.com.zenmeren.util.Arquivo;
import br.com.zenmeren.util.DadosCertCliente;
import br.com.zenmeren.util.Data;
import br.com.zenmeren.util.Timezone;
import br.com.zenmeren.util.UCpfCnpj;
import br.com.zenmeren.util.UF;
import br.com.zenmeren.util.exception.NaoEncontradoException;
import br.com.zenmeren.util.exception.ValidacaoException;

import java.io.File;
import java.io.IOException;
import java.security.GeneralSecurityException;
import java.util.ArrayList;
import java.util.Calendar;
import java.util.Date;
import java.util.GregorianCalendar;
import java.util.List;

import oobj.nfe.negocio.envionfe.FalhaComunicacaoException;
import oobj.nfe.negocio.envionfe.RespostaInvalidaException;
import oobj.nfe.util.LocalizadorCertCliente;
import oobj.nfe.util.exception.CertificadoNaoLocalizadoException;
import oobj.nfe.util.exception.CertificadoVencidoException;

import org.apache.commons.lang3.StringUtils;
import org.apache.xmlbeans.XmlException;
import org.slf4j.Logger;
import org.slf4j.LoggerFactory;
import org.utils.core.dao.transaction.aop.Transacional;
import org.utils.core.exceptions.BaseException;

/**
 * Manipula o registro de um evento
 */
public class RegistroEventoDFeService {

	private static final Logger LOG = LoggerFactory.getLogger(RegistroEventoDFeService.class);
	private static final boolean NAO_FORCAR_FACADE_SVC = false;
	private static final boolean FORCAR_FACADE_SVC = true;
	private static final int UM_SEG_IN_MILIS = 1000;
	private static final NLoteME NLOTE_INSTANCE = NLoteME.getInstance();
	private List<IntegracaoExterna> listaIntegracoesExternas;

	private final NEventoDFe eventoService;
	private final NMeRecebidaMotor mensagemRecebidaService;

	public RegistroEventoDFeService() {
		eventoService = FactoryUtil.getFactory().get(NEventoDFe.class);
		mensagemRecebidaService = FactoryUtil.getFactory().get(NMeRecebidaMotor.class);

		inicializarListaIntegracoesExternas();
	}

	public RegistroEventoDFeService(NEventoDFe eventoService, NMeRecebidaMotor mensagemRecebidaService) {
		this.eventoService = eventoService;
		this.mensagemRecebidaService = mensagemRecebidaService;
		inicializarListaIntegracoesExternas();
	}

	public RegistroEventoDFeService(NEventoDFe eventoService, NMeRecebidaMotor mensagemRecebidaService,
			NNoovIntegracao nNoovIntegracao, ECanhotoIntegracao eCanhotoIntegracao) {
		this.eventoService = eventoService;
		this.mensagemRecebidaService = mensagemRecebidaService;

		listaIntegracoesExternas = new ArrayList<>();
		listaIntegracoesExternas.add(nNoovIntegracao);
		listaIntegracoesExternas.add(eCanhotoIntegracao);
	}

	public void inicializarListaIntegracoesExternas() {
		listaIntegracoesExternas = new ArrayList<>();
		listaIntegracoesExternas
				.add((IntegracaoExterna) FactoryUtil.getFactory().get(NNoovIntegracao.class));
		listaIntegracoesExternas
				.add((IntegracaoExterna) FactoryUtil.getFactory().get(ECanhotoIntegracao.class));

	}

	/**
	 * Processa o registro do evento. Grava o proc do evento na pasta, se configurado.
	 * 
	 * @param evento
	 * @param locCert
	 * @return o retorno esperado da SEFAZ
	 * @throws FalhaComunicacaoException se houver qualquer problema de conexao com a SEFAZ.
	 * @throws RespostaInvalidaException se o retorno da SEFAZ nao for entendido pelo sistema.
	 * @throws ProcessamentoException
	 */
	public ProcEventoDFe registrarEvento(EEventoDFe evento, LocalizadorCertCliente locCert)
			throws FalhaComunicacaoException, RespostaInvalidaException, ProcessamentoException {

		return registrarEvento(evento, locCert, true);
	}
	
	/**
	 * Processa o registro do evento. Grava o proc do evento na pasta apenas se salvarProc for verdadeiro.
	 * 
	 * @param evento
	 * @param locCert
	 * @param salvarProc indica se o proc deve ser gravado na pasta e enviado as integracoes
	 * @return o retorno esperado da SEFAZ
	 * @throws FalhaComunicacaoException se houver qualquer problema de conexao com a SEFAZ.
	 * @throws RespostaInvalidaException se o retorno da SEFAZ nao for entendido pelo sistema.
	 * @throws ProcessamentoException
	 */
	public ProcEventoDFe registrarEvento(EEventoDFe evento, LocalizadorCertCliente locCert, boolean salvarProc)
			throws ProcessamentoException, FalhaComunicacaoException, RespostaInvalidaException {

		// An event already HOMOLOGADO or DUPLICADO in the database is rebuilt from its stored XML
		// and returned without contacting the SEFAZ, so calling this again with the same key,
		// author, sequence, type and organ does not send a second request.
		ProcEventoDFe procEventoHomologado = getProcEventoSeJaHomologadoNaAplicacao(evento);
		if (procEventoHomologado != null) {
			return procEventoHomologado;
		}

		return assinarEnviarEvento(preencherEventoDfe(evento), locCert, salvarProc);
	}

	public ProcEventoDFe registrarEventoSemConsultarBd(EEventoDFe evento, LocalizadorCertCliente locCert)
			throws ProcessamentoException, FalhaComunicacaoException, RespostaInvalidaException {

		return assinarEnviarEvento(preencherEventoDfe(evento), locCert);
	}

	public ProcEventoDFe getProcEventoSeJaHomologadoNaAplicacao(EEventoDFe eventoTO)
			throws ProcessamentoException {
		EEventoDFe eventoBd = eventoService.consultarEventoDFe(eventoTO.getChaveAcesso(),
				eventoTO.getTpAmb(), eventoTO.getCnpjAutor(), eventoTO.getNumSeqEvento(),
				eventoTO.getTipoEvento(), eventoTO.getCodOrgao());

		validaCstatNaoPermitido(eventoBd);

		// validando se o evento de acordo com a chave, codOrgao, cnpjEmitente, seqEvento e tpAmb
		// ja possui um determinando STATUS
		// HOMOLOGADO ou DUPLICADO
		if (eventoBd != null
				&& (eventoBd.getStatus().isHomologado() || eventoBd.getStatus().isDuplicado())) {
			// Brings the related DFes up to date without sending e-mail, since the e-mail was
			// already sent when the event was first registered.
			atualizarDFesRelacionados(eventoBd, false);

			// gera um proc do evento salvo no banco para ser utilizado pela aplicacao
			MODELO_ME mod = eventoBd.getModelo();
			try {
				if (mod.isNfeNfce()) {
					return new EProcEventoNFe_2_00(eventoBd.getXmlEvento());
				} else if (mod.isCte()) {
					return new EProcEventoCTe_2_00(eventoBd.getXmlEvento());
				} else if (mod.isMdfe()) {
					return new EProcEventoMDFe_1_00(eventoBd.getXmlEvento());
				}
			} catch (XmlException e) {
				throw new ProcessamentoException(e.getMessage(), e);
			}
		}
		// Also reached when the stored event has a model that is neither NFe/NFCe, CTe nor MDFe;
		// the caller then sends the event as new.
		return null;
	}

	private void validaCstatNaoPermitido(EEventoDFe eventoBd) throws EventoException {
		// A stored event with cStat 596 stops processing with an exception, both before a reuse
		// and before a new send.
		if (eventoBd != null && eventoBd.getCStatInteiro().equals(596)) {
			throw new EventoException(eventoBd, "Documento com CSTAT FINAL, o mesmo não será processado!");
		}
	}

	/**
	 * Preenche as informacoes da entidade do evento necessarias para o envio
	 *
	 * @param evento A entidade, contendo dados recem gerados
	 * @throws ProcessamentoException
	 */
	private EEventoDFe preencherEventoDfe(EEventoDFe evento) throws ProcessamentoException {
		// obtem dados (chave, tpAmb e outros) para gravacao
		IChaveAcesso chaveAcesso = evento.getChaveAcesso();
		TIPO_AMBIENTE tpAmb = evento.getTpAmb();
		TIPO_EVENTO_DFE tipoEvento = evento.getTipoEvento();

		// Runs first so that an invalid sequence number fails before any lookup or change to the
		// entity.
		validarNumeroSequencial(evento, tipoEvento);

		EMeRecebida mensagemRecebida = mensagemRecebidaService.consultarPorChaveAcesso(chaveAcesso, tpAmb);
		EMensagemEletronicaPojo mensagemEmitida = consultarMensagemEletronica(chaveAcesso, tpAmb);

		// The status is reset to NAO_PROCESSADO on every attempt; the return from the SEFAZ
		// decides the final status.
		evento.setDhTentativaEnvio(new Date());
		evento.setStatus(STATUS_EVENTO.NAO_PROCESSADO);
		evento.setDestinatario(getDocumentoDestinatario(mensagemRecebida, mensagemEmitida));
		evento.setMensagemRecebida(mensagemRecebida);
		evento.setMensagemEletronica(mensagemEmitida);
		if (evento.getOrigemArquivo() == null) {
			evento.setOrigemArquivo(ORIGEM_ARQUIVO.EMISSAO_MOTOR);
		}

		VERSAO_ME versaoEvento = evento.getVersaoEvento();
		// Keeps a version set by the caller and only falls back to the latest event version of the
		// key's model.
		evento.setVersaoEvento(versaoEvento != null ? versaoEvento : VERSAO_ME.getUltimaVersao(
				chaveAcesso.getModelo(), OPERACAO.EVENTO));

		// Must run after the messages are looked up, since both are used to keep the event date
		// after the receipt date.
		preencherDhEvento(evento, mensagemRecebida, mensagemEmitida);
		preencherNProtStatus(evento, tipoEvento, mensagemEmitida);

		return evento;
	}

	private void preencherNProtStatus(EEventoDFe evento, TIPO_EVENTO_DFE tipoEvento,
			EMensagemEletronicaPojo msgEmitida) throws EventoException {
		// A protocol supplied by the caller is kept and no lookup is made.
		if (evento.getNProtStatusDFe() != null) {
			return;
		}

		if (tipoEvento.isNecessitaNProtAutorizacao()) {
			Long nprot;
			try {
				if (hasNprot(msgEmitida)) {
					nprot = msgEmitida.getLoteMeVigente().getNProtAutorizacao();
				} else {
					DFe dfe = NLOTE_INSTANCE.consultarDFeNoModeloNovo(evento.getChaveAcesso(),
							evento.getModelo(), evento.getTpAmb());
					// Long.parseLong throws NumberFormatException, not NaoEncontradoException,
					// when the protocol text is null or not numeric, so that case is not turned
					// into an EventoException here.
					nprot = Long.parseLong(dfe.getNumeroProtocolo());
				}

				if (nprot == null) {
					// throwEventoException always throws; the return after it is never reached and
					// only ends the branch for the compiler.
					throwEventoException(evento, tipoEvento);
					return;
				}
			} catch (NaoEncontradoException e) {
				throwEventoException(evento, tipoEvento);
				return;
			}
			evento.setNProtStatusDFe(nprot);
		} else if (tipoEvento.isNecessitaNProtAutorizacaoEvento()) {
			// Events that depend on another event take the protocol of the HOMOLOGADO original
			// event, found by the type given in getTpEventoOriginalDoCanc and the same key,
			// author, sequence and organ.
			EEventoDFe eventoDFe = consultarEventoPedidoProrrogacao((EEventoNFe) evento);
			if (eventoDFe == null || eventoDFe.getNProt() == null) {
				throw new EventoException(evento, String.format(
						"Tipo de evento %s necessita de NProt de autorizacao do Evento Pedido de Prorrgacao", tipoEvento));
			}
			evento.setNProtStatusDFe(eventoDFe.getNProt());
		}
	}

	private boolean hasNprot(EMensagemEletronicaPojo msgEmitida) {
		if (msgEmitida != null && msgEmitida.getLoteMeVigente() != null
				&& msgEmitida.getLoteMeVigente().getNProtAutorizacao() != null) {
			return true;
		}
		return false;
	}

	private void throwEventoException(EEventoDFe evento, TIPO_EVENTO_DFE tipoEvento) throws EventoException {
		throw new EventoException(evento, String.format("Tipo de evento %s necessita de NProt de autorizacao",
				tipoEvento));
	}

	private void preencherDhEvento(EEventoDFe evento, EMeRecebida msgRecebida,
			EMensagemEletronicaPojo msgEmitida) {

		if (evento.getDhEvento() == null) {
			Date dataRecibo = null;
			if (msgEmitida != null) {
				// Assumes that an emitted message always has a current batch with a lote; a null
				// in that chain throws NullPointerException.
				dataRecibo = msgEmitida.getLoteMeVigente().getLote().getDataHoraProcessamento();
			} else if (msgRecebida != null) {
				dataRecibo = msgRecebida.getDataHoraProcessamento();
			}

			// The event date is now, minus the configured delay, and never before the receipt
			// date.
			evento.setDhEvento(gerarDataEvento(getDhEventoAtrasada(), dataRecibo));
		}

	}

	private void validarNumeroSequencial(EEventoDFe evento, TIPO_EVENTO_DFE tipoEvento)
			throws NumeroSequencialInvalidoException {
		// Only carta de correcao has a limit: sequence numbers above 20 are rejected; 20 itself is
		// allowed.
		if (tipoEvento.isCartaCorrecao() && evento.getNumSeqEvento().intValue() > 20) {
			throw new NumeroSequencialInvalidoException(evento);
		}
	}

	/**
	 * obtem o documento do destinatario de um DFe, a partir da mensagem emitida ou, na falta
	 * desta, da mensagem recebida, evitando NullPointerException.
	 *
	 * @param msgRecebida
	 * @param msgEmitida
	 * @return O documento do destinatario, se localizado; ou nulo.
	 */
	protected UCpfCnpj getDocumentoDestinatario(EMeRecebida msgRecebida,
			EMensagemEletronicaPojo msgEmitida) {
		// The emitted message comes first even when both are present; its CNPJ wins over its CPF.
		if (msgEmitida != null) {
			if (msgEmitida.getCnpjDest() != null) {
				return msgEmitida.getCnpjDest();
			} else {
				return msgEmitida.getCpfDest();
			}
		} else if (msgRecebida != null) {
			return msgRecebida.getDocumentoDestinatario();
		}

		return null;
	}

	private Date gerarDataEvento(Date dataEvento, Date dataRecibo) {
		// Example: receipt at 10:00:00 and event at 09:59:30 gives 10:00:01, one second after the
		// receipt. An event date equal to the receipt date is kept unchanged.
		if (dataRecibo != null && dataEvento.before(dataRecibo)) {
			Date novaData = new Date(dataRecibo.getTime() + UM_SEG_IN_MILIS);

			if (LOG.isInfoEnabled()) {
				LOG.info("alterando a data do evento '{}' para 1s apos a data do recibo '{}'",
						Data.formatarPadraoSefaz(dataEvento), Data.formatarPadraoSefaz(novaData));
			}

			return novaData;
		}

		return dataEvento;
	}

	/**
	 * Consulta uma mensagem eletronica (emitida) baseada em uma chave de acesso e ambiente.
	 *
	 * @param chaveAcesso chave de acesso da mensagem eletronica a ser localizada.
	 * @param ambiente ambiente no qual a mensagem eletronica consta.
	 * @return a mensagem eletronica, se localizada; ou nulo.
	 */
	public EMensagemEletronicaPojo consultarMensagemEletronica(IChaveAcesso chaveAcesso,
			TIPO_AMBIENTE ambiente) {
		// A message that is not found is reported as null instead of an exception, so callers can
		// go on with only the received message.
		try {
			return NLOTE_INSTANCE.consultaDfePorChaveAcessoOuDadosNota(chaveAcesso, ambiente);
		} catch (NaoEncontradoException e) {
			LOG.debug("Nao encontrado mensagem no banco (antigo) com chave: {}.", chaveAcesso, e);
			return null;
		}
	}

	/**
	 * Obtem o evento homologado correspondente ao tipo de evento original do cancelamento.
	 *
	 * @param evento evento de cancelamento.
	 * @return evento original homologado, se localizado; ou nulo.
	 */
	private static EEventoDFe consultarEventoPedidoProrrogacao(final EEventoNFe evento) {
		final TIPO_EVENTO_DFE tpEvtOriginal = evento.getTpEventoOriginalDoCanc();
		return NEventoDFe.getInstance().consultarEventoDFe(evento.getChaveAcesso(),
				evento.getTpAmb(), evento.getCnpjAutor(), evento.getNumSeqEvento(),
				tpEvtOriginal, evento.getCodOrgao(), STATUS_EVENTO.HOMOLOGADO);
	}

	/**
	 * Verifica na configuracao se deve salvar o proc de evento DFe na pasta. Caso deva, o grava.
	 *
	 * @param procEvento o proc que deve ser gravado.
	 * @see MEConfig.ME_KEYS#GRAVAR_PROC_MES_AUTORIZADAS_PASTA
	 * @see MEConfig.ME_KEYS#GRAVAR_PROC_MANIFESTACAO_AUTORIZADAS_PASTA
	 * @see #gravarProcEventoEmPasta(ProcEventoDFe, UCpfCnpj)
	 */
	private void gravarProcEventoPasta(ProcEventoDFe procEvento) {
		UCpfCnpj cnpjEmit = procEvento.getChaveAcesso().getCnpjEmitente();
		KeyedConfigAmbiente config = ConfigFactoryDelegate.getInstance(cnpjEmit, true);
		// Only registered events are written; the emitter and manifestation checks are separate,
		// so a type that is both may be written twice to the same file.
		if (procEvento.getCStat().isEventoRegistrado()) {

			if (procEvento.getTpEvento().isEventoEmitente()
					&& config.getBoolean(MEConfig.ME_KEYS.GRAVAR_PROC_MES_AUTORIZADAS_PASTA)) {

				LOG.info("Propriedade GRAVAR_PROC_MES_AUTORIZADAS_PASTA está habilitada. Persistindo evento do emitente.");
				gravarProcEventoEmPasta(procEvento, cnpjEmit);
			}

			if (procEvento.getTpEvento().isEventoManifestacao()
					&& config.getBoolean(MEConfig.ME_KEYS.GRAVAR_PROC_MANIFESTACAO_AUTORIZADAS_PASTA)) {

				LOG.info("Propriedade GRAVAR_PROC_MANIFESTACAO_AUTORIZADAS_PASTA está habilitada. "
						+ "Persistindo evento do destinatário");
				gravarProcEventoEmPasta(procEvento, cnpjEmit);
			}
		}
	}

	private void gravarProcEventoEmPasta(ProcEventoDFe procEvento, UCpfCnpj cnpjEmit) {
		File pastaProcsBase = Arquivo.getFileSensivelAmbiente(
				MEConfig.getInstance().getString(MOTOR_KEYS.PASTA_GRAVACAO_PROC_AUTORIZADAS));
		// One folder per emitter CNPJ without mask, under the configured base folder for the
		// environment.
		File dir = new File(pastaProcsBase, cnpjEmit.getNoMask());
		try {
			LOG.debug("Diretorio a ser salvo procs autorizados: {}", dir.getAbsolutePath());
			Arquivo.garantirExistencia(dir, true);

			File dest = new File(dir, String.format("procEvento%s.xml", procEvento.getChaveAcesso()
					.toString()));
			Arquivo.salvarArquivo(dest, procEvento.getXmlProc());
			LOG.debug("Arquivo proc salvo em {} com o seguinte conteudo:\n{}",
					dest.getAbsolutePath(), procEvento.getXmlProc());
		} catch (Exception e) {
			LOG.error("Falha ao gravar proc do evento '{}' na pasta '{}': {}",
					procEvento.getTpEvento().getDescricao(), dir.getAbsolutePath(), e.getMessage(),
					e);
		}
	}

	private Date getDhEventoAtrasada() {
		int atrasoMinutos = MEConfig.getInstance().getInt(
				MEConfig.ME_KEYS.TEMPO_ATRASO_DATA_HORA_CCE_EM_MINUTOS, 0);

		Calendar c = new GregorianCalendar();
		c.setTime(new Date());

		if (atrasoMinutos > 0) {
			// Example: a setting of 5 at 10:00 gives an event date of 09:55.
			c.add(Calendar.MINUTE, -atrasoMinutos);
			LOG.warn(
					"Atrasando a hora atual em {} minutos para evitar rejeicao da SEFAZ por divergencia na hora.",
					atrasoMinutos);
		}
		return c.getTime();
	}

	/**
	 * Assina <em>localmente</em> (se ainda nao assinado) e envia o evento para a SEFAZ.
	 *
	 * @param evento evento a ser enviado.
	 * @param locCert localizador de certificados.
	 * @return retorno de envio do evento.
	 * @throws FalhaComunicacaoException se houver algum erro de conexao com a SEFAZ.
	 * @throws RespostaInvalidaException se a resposta nao pode ser entendida.
	 */
	private ProcEventoDFe assinarEnviarEvento(EEventoDFe evento, LocalizadorCertCliente locCert)
			throws FalhaComunicacaoException, RespostaInvalidaException, ProcessamentoException {

		return assinarEnviarEvento(evento, locCert, true);
	}

	/**
	 * Assina <em>localmente</em> (se ainda nao assinado) e envia o evento para a SEFAZ.
	 *
	 * @param evento evento a ser enviado.
	 * @param locCert localizador de certificados.
	 * @param salvarProc indica se o proc deve ser gravado na pasta e enviado as integracoes
	 * @return retorno de envio do evento.
	 * @throws FalhaComunicacaoException se houver algum erro de conexao com a SEFAZ.
	 * @throws RespostaInvalidaException se a resposta nao pode ser entendida.
	 */
	private ProcEventoDFe assinarEnviarEvento(EEventoDFe evento, LocalizadorCertCliente locCert,
			boolean salvarProc)
			throws FalhaComunicacaoException, RespostaInvalidaException, ProcessamentoException {
		LOG.debug("Envio de evento {} - inicio: {}", evento.getChaveAcesso().getModelo(),
				evento.getIdentificacao());

		ProcEventoDFe procEvento;
		// The presence of "<Signature " decides the path: an already signed XML is sent as is,
		// without the client certificate; anything else is signed locally with the certificate of
		// the author CNPJ.
		if (StringUtils.contains(evento.getXmlEvento(), "<Signature ")) {
			procEvento = registrarEventoXml(evento);
		} else {
			procEvento = registrarEventoNFeBean(evento, locCert);
		}
		try {
			tratarRetEvento(evento, procEvento);
			// Always forces e-mail here, unlike the reuse path in
			// getProcEventoSeJaHomologadoNaAplicacao, which passes false so that a stored event is
			// not e-mailed a second time.
			atualizarDFesRelacionados(evento, FORCAR_FACADE_SVC);
		} finally {
			// Runs in finally so that an event the SEFAZ registered is still written to the folder
			// and sent to the integrations even when persisting it or updating the related DFes
			// throws. A null proc (no facade for the event type) skips both.
			if (salvarProc && procEvento != null && procEvento.getCStat().isEventoRegistrado()) {
				gravarProcEventoPasta(procEvento);
				enviarDocumentoIntegracao(evento, procEvento);
			}
		}
		return procEvento;
	}

	private ProcEventoDFe registrarEventoXml(EEventoDFe evento)
			throws FalhaComunicacaoException, RespostaInvalidaException {
		// The facade may be null for event types without an implementation; the result is then
		// null, with nothing sent.
		MEFacade<?> facade = getFacadeEvento(evento);
		return facade != null ? facade.registrarEventoXmlPronto(evento.getXmlEvento()) : null;
	}

	ProcEventoDFe registrarEventoNFeBean(EEventoDFe evento, LocalizadorCertCliente locCert)
			throws ProcessamentoException, FalhaComunicacaoException, RespostaInvalidaException {
		AssinaturaME assinador;
		try {
			// obtem os dados do certificado do cliente para criar o assinador local
			DadosCertCliente dc = locCert.localizarDadosCert(evento.getCnpjAutor());
			assinador = AssinaturaME.getInstance(evento.getVersaoEvento().getModelo(), dc);
		} catch (CertificadoNaoLocalizadoException | CertificadoVencidoException e) {
			LOG.error("Nao foi possivel assinar o evento {}", evento.getIdentificacao());
			// Certificate not found and certificate expired are rethrown unchanged so that callers
			// can tell them apart; other security or I/O errors become ProcessamentoException.
			throw e;
		} catch (GeneralSecurityException | IOException e) {
			throw new ProcessamentoException(e.getMessage(), e);
		}
		MEFacade<?> facade = getFacadeEvento(evento);
		// O Facade pode ser nulo se o tipo de evento nao possuir uma implementacao. Nestes casos
		// retorna nulo.
		return facade != null ? facade.registrarEvento(evento, assinador) : null;
	}

	private MEFacade<?> getFacadeEvento(EEventoDFe evento) {
		ChaveAcesso chaveAcesso = evento.getChaveAcesso();
		TIPO_AMBIENTE tpAmb = evento.getTpAmb();
		TIPO_EVENTO_DFE tipoEvento = evento.getTipoEvento();
		MODELO_ME modelo = chaveAcesso.getModelo();

		DeterminadorVersaoLote determinadorVersaoLote = FactoryUtil
				.getFactory().get(DeterminadorVersaoLoteFactory.class).getDeterminadorVersaoLote(modelo);
		VERSAO_ME versao;
		// NFe/NFCe use the preferred emission version for events, other models the preferred event
		// version.
		if (modelo.isNfeNfce()) {
			versao = determinadorVersaoLote.getVersaoEmissaoPreferida();
		} else {
			versao = determinadorVersaoLote.getVersaoEventoPreferida();
		}

		MEFacade<?> facade = null;

		// EPEC: CTe usa o facade de emissao EPC, NFe/NFCe o Ambiente Nacional
		if (tipoEvento.isEpec()) {
			if (modelo.isCte()) {
				facade = MEFacadeFactory.getFacade(versao, chaveAcesso, tpAmb,
						TIPO_EMISSAO.EPC, FORCAR_FACADE_SVC);
			} else if (modelo.isNfeNfce()) {
				facade = MEFacadeFactory.getFacadeAmbienteNacional(versao, tpAmb);
			}
		} else if (tipoEvento.isEventoManifestacao()
				&& !evento.getCodOrgao().equals(UF.RIO_GRANDE_DO_SUL)) {
			facade = MEFacadeFactory.getFacadeAmbienteNacional(versao, tpAmb);
		} else if (tipoEvento.isCartaCorrecao()
				|| tipoEvento.isEventoPrestacaoServicoDesacordo()) {
			facade = MEFacadeFactory.getFacade(versao, chaveAcesso, tpAmb);
		} else if (tipoEvento.isEventoComprovanteEntregaNfe()
				|| tipoEvento.isEventoCancelamentoComprovanteEntregaNfe()) {
			facade = MEFacadeFactory.getFacadeAmbienteNacional(versao, tpAmb);
		} else {
			// Demais eventos: facade conforme o tipo de emissao da chave de acesso
			facade = MEFacadeFactory.getFacade(versao, chaveAcesso, tpAmb,
					chaveAcesso.getTipoEmissao(), NAO_FORCAR_FACADE_SVC);
		}
		return facade;
	}

	@Transacional
	private void tratarRetEvento(EEventoDFe evento, ProcEventoDFe procEvento)
			throws ProcessamentoException {
		if (procEvento != null) {
			LOG.info("Evento {}: {}", procEvento.getCStat(), evento.getIdentificacao());
			final Mensagem cStat = procEvento.getCStat();

			// Havendo um processamento completo (e homologado, *ou* rejeitado),
			// prefere-o ao XML original.
			if (procEvento.getXmlProc() != null && cStat.isRespostaEventoPermanente()) {
				evento.setXmlEvento(procEvento.getXmlProc());
			}
			// A partir de um registro que deve ser persistido, atualiza algumas informacoes (ex.
			// cStat, nProt).
			if (procEvento.getNProt() != null) {
				evento.setNProt(procEvento.getNProt());
			}
			evento.setVersaoAplicativoSefaz(procEvento.getVerAplic());
			evento.setCStat(cStat);
			evento.setDhRegEvento(procEvento.getDhRegEvento());
			evento.setTimezoneDataRegistroEvento(Timezone.getTimezone(procEvento
					.getDhRegEventoString()));
			// The event is saved only when there is a return; a null proc leaves nothing
			// persisted.
			incluirQuietly(evento);
		}
	}

	@Transacional
	private void atualizarDFesRelacionados(EEventoDFe evento, boolean deveEnviarEmail) {
		TIPO_EVENTO_DFE tipoEvento = evento.getTipoEvento();
		Mensagem cStat = evento.getCStat();

		// Emitter events only change related documents when registered; destination events are
		// also handled when duplicate, so a repeated manifestation still updates the received
		// message.
		if (tipoEvento.isEventoEmitente() && cStat.isEventoRegistrado()) {
			// Atualiza o DFe e gera o email para o evento se necessario
			if (tipoEvento.isCartaCorrecao()) {
				enviarEmailEventoDFe(evento, deveEnviarEmail);
			} else if (tipoEvento.isCancelamento()) {
				// The e-mail is sent only when at least one of the emitted or received messages
				// was actually updated.
				if (atualizaStatusCancelamento(evento)) {
					enviarEmailEventoDFe(evento, deveEnviarEmail);
				}
			} else if (tipoEvento.isEncerramento()) {
				atualizaStatusEncerramento(evento);
			} else {
				LOG.debug("Nao faz nada com este tipo de evento: {}", tipoEvento);
			}
		} else if (tipoEvento.isEventoDestinatario()
				&& (cStat.isEventoRegistrado() || cStat.isEventoDuplicado())) {
			if (cStat.isEventoDuplicado()) {
				LOG.warn("Evento duplicado para este tipo de evento: {}", tipoEvento);
			}
			// Se o evento for do destinatario, atualiza a manifestacao da mensagem recebida
			atualizaStatusManifestoDestinatario(evento);
		}
	}

	/**
	 * Enviar o DFe tratado para determinadas integracoes peadronizadas, em filas especificas
	 */
	public void enviarDocumentoIntegracao(EEventoDFe evento, ProcEventoDFe procEvento) {
		String xmlProc = procEvento.getXmlProc();

		// Each integration decides from the proc XML whether it takes the event; several
		// integrations may receive the same event.
		listaIntegracoesExternas.stream()
				.filter(integracaoExterna -> integracaoExterna.deveEnviar(xmlProc))
				.forEach(integracaoExterna ->
						integracaoExterna.enviarEventoFilaEspecifica(xmlProc, evento));
	}

	private void enviarEmailEventoDFe(EEventoDFe evento, boolean deveEnviarEmail) {
		if (!deveEnviarEmail) {
			LOG.info(
					"{} homologado(a) encontrado(a) no banco. Nao sera reenviado por email.",
					evento.getTipoEvento().getDescricaoSemAcentuacao());
			return;
		}
		MailerEventoDfeFactory.getMailer(evento.getModelo()).enviarEmailEvento(evento);
	}

	/**
	 * Atualiza a manifestacao da mensagem recebida para eventos do destinatario (Confirmacao,
	 * Desconhecimento etc.).
	 *
	 * @param evento
	 */
	private void atualizaStatusManifestoDestinatario(EEventoDFe evento) {
		ChaveAcesso chaveAcesso = evento.getChaveAcesso();
		TIPO_AMBIENTE ambiente = evento.getTpAmb();

		EMeRecebida mensagemRecebida = mensagemRecebidaService.consultarPorChaveAcesso(chaveAcesso, ambiente);
		if (mensagemRecebida != null) {
			mensagemRecebidaService
					.atualizarManifestacao(chaveAcesso, ambiente, mensagemRecebida, (EEventoNFe) evento);
		}
	}

	/**
	 * Atualiza o status de cancelamento da mensagem eletronica emitida e da mensagem recebida.
	 *
	 * @param evento evento referente a uma mensagem de dfe.
	 * @return cancelamento atualizado.
	 */
	private boolean atualizaStatusCancelamento(EEventoDFe evento) {
		boolean cancelamentoAtualizado = false;
		ChaveAcesso chAcesso = evento.getChaveAcesso();
		TIPO_AMBIENTE ambiente = evento.getTpAmb();

		// The two updates are independent: a failure on the emitted message is logged and the
		// received message is still updated.
		try {
			EMensagemEletronicaPojo eme = NLoteME.getInstance().consultarME(chAcesso, ambiente);
			if (eme != null) {
				configurarCancelamento(eme, evento);
				NLoteME.getInstance().alterar(eme);
				cancelamentoAtualizado = true;
			}
		} catch (NaoEncontradoException e) {
			LOG.warn("Cancelamento para mensagem eletronica nao presente na base oobj", e);
		} catch (Exception e) {
			LOG.error("Ocorreu um erro ao salvar o Cancelamento para DF-e", e);
		}

		try {
			EMeRecebida mensagemRecebida = mensagemRecebidaService.consultarPorChaveAcesso(chAcesso, ambiente);
			if (mensagemRecebida != null) {
				mensagemRecebida.setStatusDocumento(STATUS_DOCUMENTO.CANCELADO);
				mensagemRecebidaService.alterar(mensagemRecebida);
				cancelamentoAtualizado = true;
			}
		} catch (Exception e) {
			LOG.error("Ocorreu um erro ao salvar o Manifestacao para DF-e", e);
		}
		return cancelamentoAtualizado;
	}

	public static void configurarCancelamento(EMensagemEletronicaPojo eme, EEventoDFe evento) {
		ELoteMensagemEletronicaPojo lote = eme.getLoteMeVigente();

		// Only fields present in the event overwrite the batch, so a partial event does not clear
		// values already stored.
		if (evento.getNProt() != null) {
			lote.setNProtCancelamento(evento.getNProt());
		}

		if (evento.getDhRegEvento() != null) {
			lote.setDataCancelamento(evento.getDhRegEvento());
		}

		if (evento.getDhEvento() != null) {
			lote.setDataEnvioCancelamento(evento.getDhEvento());
		}

		if (evento.getJustificativa() != null) {
			lote.setJustificaticaCancelamento(evento.getJustificativa());
		}

		if (evento.getCStatInteiro() != null) {
			lote.setCodigoRetornoCancelamento(evento.getCStatInteiro());
		}

		if (evento.getXmlEvento() != null) {
			lote.setXmlCancelamentoString(evento.getXmlEvento());
		}

		// The batch status changes to cancelled only when the event itself is HOMOLOGADO.
		if (evento.getStatus() != null && evento.getStatus().isHomologado()) {
			lote.atualizarStatusOnCancelamento(true);
		}
	}

	/**
	 * Atualiza o status de encerramento do MDF-e.
	 *
	 * @param evento evento referente ao encerremento de um MDF-e.
	 */
	private void atualizaStatusEncerramento(EEventoDFe evento) {
		try {
			EMensagemEletronicaPojo eme = NLoteME.getInstance().consultarME(
					evento.getChaveAcesso(), evento.getTpAmb());
			// Only MDF-e can be closed; other message types are left unchanged, with nothing
			// logged.
			if (eme instanceof EMDFe) {
				configurarEncerramento(((EMDFe) eme), evento);
				NLoteME.getInstance().alterar(eme);
			}
		} catch (NaoEncontradoException e) {
			LOG.error("Encerramento para mensagem eletronica nao encontrada", e);
		} catch (BaseException | ValidacaoException e) {
			LOG.error("Ocorreu um erro ao salvar o Encerramento para o MDF-e", e);
		}
	}

	public static void configurarEncerramento(EMDFe eme, EEventoDFe evento) {
		if (eme != null) {
			EMDFeLoteMDFe loteMdfe = eme.getLoteMeVigente();

			if (evento.getNProt() != null) {
				loteMdfe.setNProtEncerramento(evento.getNProt());
			}

			if (evento.getDhRegEvento() != null) {
				loteMdfe.setDataEncerramento(evento.getDhRegEvento());
			}

			if (evento.getDhEvento() != null) {
				loteMdfe.setDataEnvioEncerramento(evento.getDhEvento());
			}

			if (evento.getCStatInteiro() != null) {
				loteMdfe.setCodigoRetornoEncerramento(evento.getCStatInteiro());
			}

			if (evento.getXmlEvento() != null) {
				loteMdfe.setXmlEncerramento(evento.getXmlEvento());
			}

			// The batch is forced to ENCERRADA only for a HOMOLOGADO event; the other fields are
			// copied regardless of status.
			if (evento.getStatus() != null && evento.getStatus().isHomologado()) {
				loteMdfe.forcarStatusNaTora(ELoteMensagemEletronicaPojo.STATUS_ME.ENCERRADA);
			}
		}
	}

	/**
	 * Salva um evento traduzindo qualquer excecao em {@link ProcessamentoException}.
	 *
	 * @param bean a entidade que representa o evento.
	 * @throws ProcessamentoException caso ocorra erro de persistencia.
	 */
	@Transacional
	private void incluirQuietly(EEventoDFe bean) throws ProcessamentoException {
		try {
			eventoService.incluir(bean);
		} catch (Exception e) {
			// Any persistence error, including runtime ones, is wrapped so that callers only need
			// to handle ProcessamentoException.
			throw new ProcessamentoException(e);
		}
	}

    public List<IntegracaoExterna> getListaIntegracoesExternas() {
        return listaIntegracoesExternas;
    }
}
