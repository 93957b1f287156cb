/*
 * Decides whether an authorized document or event XML should go to the eCanhoto service, puts it
 * on a JMS queue, sends XML directly through a remote client, and records each delivery result.
 * deveEnviar filters by document type, then by the global enable flag, then by per-CNPJ
 * configuration. enviarDocumento and enviarEventoFilaEspecifica parse the XML and queue it on the
 * "motor" or "painel" queue. enviarDocumentoECanhoto posts the XML and counts only HTTP 202 as
 * success. The salvaHistorico methods first insert a history row and then update the eCanhoto
 * status on the stored emitted document or event.
 */
package br.com.zenmeren.me.integracao;

import br.com.zenmeren.afp.FactoryUtil;
import br.com.zenmeren.canhoto.digital.dto.dfe.RetornoSubmitDireto;
import br.com.zenmeren.canhoto.digital.integration.core.ECanhotoDocumentoRemote;
import br.com.zenmeren.dfe.EnfileiradorIntegracaoJMS;
import br.com.zenmeren.dfe.ecanhoto.EECanhotoIntegracao;
import br.com.zenmeren.dfeholder.enums.ORIGEM_ARQUIVO;
import br.com.zenmeren.dfeholder.enums.StatusEcanhoto;
import br.com.zenmeren.dfeholder.enums.TIPO_AMBIENTE;
import br.com.zenmeren.dfeholder.enums.TIPO_EVENTO_DFE;
import br.com.zenmeren.dfeholder.util.ChaveAcesso;
import br.com.zenmeren.me.IDestinatario;
import br.com.zenmeren.me.entidade.ELoteMensagemEletronicaPojo;
import br.com.zenmeren.me.entidade.EMensagemEletronicaPojo;
import br.com.zenmeren.me.entidade.ProcDFe;
import br.com.zenmeren.me.entidade.ProcDFeFactory;
import br.com.zenmeren.me.entidade.evento.EEventoDFe;
import br.com.zenmeren.me.entidade.evento.ProcEventoDFe;
import br.com.zenmeren.me.entidade.evento.ProcEventoDFeFactory;
import br.com.zenmeren.me.negocio.NEventoDFe;
import br.com.zenmeren.me.negocio.NLoteME;
import br.com.zenmeren.me.reader.TIPO_DOCUMENTO;
import br.com.zenmeren.me.util.MOTOR_KEYS;
import br.com.zenmeren.nfe.ConfigFactoryDelegate;
import br.com.zenmeren.nfe.EmpresaConfig;
import br.com.zenmeren.nfe.negocio.ObjetoNegocio;
import br.com.zenmeren.recebe.entidade.EMeRecebida;
import br.com.zenmeren.util.UCpfCnpj;
import br.com.zenmeren.util.UF;
import br.com.zenmeren.util.exception.ValidacaoException;
import br.com.zenmeren.util.fila.EnfileiramentoException;

import java.io.IOException;
import java.util.Date;

import org.apache.commons.lang3.StringUtils;
import org.apache.log4j.Logger;
import org.utils.core.dao.sync.aop.Sincronizar;
import org.utils.core.exceptions.BaseException;
import org.utils.core.listagem.Sort;
import org.utils.core.listagem.SortDirection;
import org.utils.core.listagem.ValueList;
import org.utils.core.listagem.ValueListInfo;

/**
 * History rows are EECanhotoIntegracao entities, inserted through the inherited incluir and read
 * through getDaoService.
 */
public class ECanhotoIntegracao extends ObjetoNegocio<EECanhotoIntegracao> implements IntegracaoExterna {

	/**
	 * Queue names passed to EnfileiradorIntegracaoJMS; each one is paired with the service name
	 * declared just below it.
	 */
	public static final String FILA_MOTOR = "motor";
	public static final String FILA_PAINEL = "painel";
	/**
	 * Service names travel with the queued message and end up in the nomeServico column of each
	 * history row.
	 */
	public static final String NOME_SERVICO_MOTOR = "Motor de Serviços";
	public static final String NOME_SERVICO_PAINEL = "Painel de Gestão";
	private static final Logger LOGGER = Logger.getLogger(ECanhotoIntegracao.class);
	/**
	 * Both services are fetched from the factory once per instance, when the instance is built.
	 */
	private final NLoteME mensagemEmitidaService = FactoryUtil.getFactory().get(NLoteME.class);
	private final NEventoDFe mensagemEventoService = FactoryUtil.getFactory().get(NEventoDFe.class);
	/**
	 * Built by inicializarECanhotoRemote in the constructor; the setter can replace it without
	 * reading configuration again.
	 */
	private ECanhotoDocumentoRemote eCanhotoDocumentoRemote;

	public ECanhotoIntegracao() {
		inicializarECanhotoRemote();
	}

	/**
	 * A non-empty custom base URL in configuration selects the configurable-URL mode, and the same
	 * token is passed either way. Calling this again discards the current client and builds a new
	 * one from the current configuration.
	 */
	public void inicializarECanhotoRemote() {
		this.eCanhotoDocumentoRemote = new ECanhotoDocumentoRemote();
		final String baseUrlPersonalizada = ConfigFactoryDelegate.getInstance().getString(MOTOR_KEYS.INTEGRACAO_ECANHOTO_URL_PERSONALIZADA);
		if (StringUtils.isNotEmpty(baseUrlPersonalizada)) {
			this.eCanhotoDocumentoRemote.initializeUrlConfiguravel(
					ConfigFactoryDelegate.getInstance().getString(MOTOR_KEYS.INTEGRACAO_ECANHOTO_ITOKEN),
					baseUrlPersonalizada);
		} else {
			this.eCanhotoDocumentoRemote.initializeUrlFixa(
					ConfigFactoryDelegate.getInstance().getString(MOTOR_KEYS.INTEGRACAO_ECANHOTO_ITOKEN));
		}
	}

	/**
	 * With database access, the integration counts as active when any stored configuration enables
	 * the flag. Without it, the single boolean value from the instance configuration decides.
	 */
	public static boolean isIntegracaoECanhotoAtiva() {
		return ConfigFactoryDelegate.getDelegate().hasDatabaseAccess()
				? ConfigFactoryDelegate.getInstance().temAlgumaConfigHabilitada(MOTOR_KEYS.INTEGRACAO_ECANHOTO_ATIVA)
				: ConfigFactoryDelegate.getInstance().getBoolean(MOTOR_KEYS.INTEGRACAO_ECANHOTO_ATIVA);
	}

	/**
	 * FALHA is returned for blank XML, a null response, any status other than 202, and an
	 * IOException. SUCESSO is returned only for a response with status 202. tpDoc only chooses
	 * between the event endpoint and the DFe endpoint.
	 */
	public StatusEcanhoto enviarDocumentoECanhoto(final String dadosXml, TIPO_DOCUMENTO tpDoc) {
		if (StringUtils.isBlank(dadosXml)) {
			LOGGER.debug("Não é possível enviar um xml vazio para o ECanhoto.");
			return StatusEcanhoto.FALHA;
		}

		try {
			final RetornoSubmitDireto retornoSubmitDireto;
			if (tpDoc.isEvento()) {
				retornoSubmitDireto = this.eCanhotoDocumentoRemote.enviarEventoDfe(dadosXml);
			} else {
				retornoSubmitDireto = this.eCanhotoDocumentoRemote.enviarDfe(dadosXml);
			}

			// 202 (Accepted) indica que o ECanhoto recebeu o xml
			if (retornoSubmitDireto != null && retornoSubmitDireto.getHttpStatus() != null && retornoSubmitDireto.getHttpStatus().equals(202)) {
				LOGGER.info("Xml entregue, integração com eCanhoto realizada com sucesso com sucesso");
				return StatusEcanhoto.SUCESSO;
			} else {
				// A null response is logged with an empty message, so the log line is still
				// written.
				final String mensagem = retornoSubmitDireto != null ? retornoSubmitDireto.getMensagem() : StringUtils.EMPTY;
				LOGGER.info("Falha ao entregar XML para o eCanhoto. Erro: " + mensagem);
			}
		} catch (IOException e) {
			LOGGER.error("erro ao enviar xml para o canhoto.", e);
		}

		return StatusEcanhoto.FALHA;
	}

	/**
	 * Only these four proc types are accepted; every other type falls through the switch and
	 * returns false.
	 */
	public static boolean validarTiposDocumentosAceitos(TIPO_DOCUMENTO tipoDocumento) {
		switch (tipoDocumento) {
			case PROC_NFE:
			case PROC_EVENTO_NFE:
			case PROC_MDFE:
			case PROC_EVENTO_MDFE:
				return true;
			default:
		}

		return false;
	}

	@Override
	public boolean enviarDocumento(String xmlProc) {
		return enviarDocumentoComum(xmlProc, FILA_MOTOR, NOME_SERVICO_MOTOR);
	}

	@Override
	public boolean enviarEventoFilaEspecifica(String xmlProc, EEventoDFe evento) {
		// Painel is the default, which also covers a null origin. Only EMISSAO_MOTOR selects
		// motor: an event with that origin gets "motor"/"Motor de Serviços", and any other origin
		// gets "painel"/"Painel de Gestão".
		String nomeFila = FILA_PAINEL;
		String nomeServico = NOME_SERVICO_PAINEL;
		if (evento.getOrigemArquivo() != null) {
			if (ORIGEM_ARQUIVO.EMISSAO_MOTOR.equals(evento.getOrigemArquivo())) {
				nomeFila = FILA_MOTOR;
				nomeServico = NOME_SERVICO_MOTOR;
			} else {
				nomeFila = FILA_PAINEL;
				nomeServico = NOME_SERVICO_PAINEL;
			}
		}
		return enviarDocumentoComum(xmlProc, nomeFila, nomeServico);
	}

	/**
	 * Returns true once the XML is recognized as a proc DFe or a proc event and handed to
	 * queueing. Queueing errors are logged inside the helpers and not reported back, so true does
	 * not prove the message reached the queue. Blank or unrecognized XML returns false.
	 */
	private boolean enviarDocumentoComum(String xmlProc, String nomeFila, String nomeServico) {
		if (StringUtils.isNotBlank(xmlProc)) {
			final TIPO_DOCUMENTO tpDoc = TIPO_DOCUMENTO.identificaTipoDocumento(xmlProc);
			if (tpDoc.isProcDFe()) {
				enviarProcDFeParaECanhoto(xmlProc, nomeFila, nomeServico);
				return true;
			} else if (tpDoc.isProcEventoDFe()) {
				enviarProcEventoParaECanhoto(xmlProc, nomeFila, nomeServico);
				return true;
			}
		}
		return false;
	}

	/**
	 * Retorna um boolean indicando se o Cnpj informado tem acesso ao modulo de integração ECanhoto ou nao.
	 */
	public boolean validaIntegracaoECanhotoAtivo(UCpfCnpj cnpjInteressado) {
		// A null CNPJ counts as not enabled, so a missing recipient or author cannot cause a send.
		if (cnpjInteressado == null) {
			LOGGER.info("Nao foi possivel determinar a necessidade de enviar para o ECanhoto pois o CNPJ do interessado esta nulo.");
			return false;
		}

		final boolean taConfigurado = EmpresaConfig.getInstance(cnpjInteressado, true).getBoolean(MOTOR_KEYS.INTEGRACAO_ECANHOTO_ATIVA);

		if (taConfigurado) {
			return true;
		} else {
			LOGGER.info("Modulo de Integracao com o ECanhoto nao habilitado para o CNPJ " + cnpjInteressado.getNoMask());
			return false;
		}
	}

	/**
	 * Metodo para persistir histórico de entrega para o ecanhoto, tanto na tabela de EECANHOTOINTEGRACAO quanto na tabela de EMENSAGEMELETRONICA
	 */
	public void salvaHistoricoEntregaDFe(StatusEcanhoto statusEcanhoto, ChaveAcesso chaveAcesso,
			TIPO_AMBIENTE tipoAmbiente, String nomeServico, TIPO_DOCUMENTO tipoDocumento) {
		// The history row is inserted before the emitted document is updated. An insert failure is
		// only logged, so the status update still runs.
		salvarHistoricoEntregaEcanhoto(statusEcanhoto, chaveAcesso, tipoAmbiente, nomeServico, tipoDocumento);
		updateStatusECanhotoDFeEmitido(chaveAcesso, tipoAmbiente, statusEcanhoto);
	}

	/**
	 * Metodo para persistir histórico de entrega para o ecanhoto na tabela de EECANHOTOINTEGRACAO e atualizar o status do evento
	 */
	public void salvaHistoricoEntregaEventoDFe(StatusEcanhoto statusEcanhoto, ChaveAcesso chaveAcesso,
			TIPO_AMBIENTE tipoAmbiente, String nomeServico, TIPO_DOCUMENTO tipoDocumento, final String xmlProc) {
		// The event XML is parsed to get the author, sequence number, event type and agency that
		// identify the stored event. If parsing throws, neither the history row nor the event
		// status is written, and the error is only logged.
		try {
			final ProcEventoDFe procEventoDFe = ProcEventoDFeFactory.getInstance().getProcEventoDFe(xmlProc);
			UCpfCnpj cnpjAutor = procEventoDFe.getDocEmissor();
			Integer numSequencial = procEventoDFe.getNSeqEvento();
			TIPO_EVENTO_DFE tipoEvento = procEventoDFe.getTpEvento();
			UF codOrgao = procEventoDFe.getCOrgao();
			salvarHistoricoEntregaEcanhoto(statusEcanhoto, chaveAcesso, tipoAmbiente, nomeServico, tipoDocumento);
			updateStatusECanhotoEvento(chaveAcesso, tipoAmbiente, cnpjAutor, numSequencial, tipoEvento, codOrgao, statusEcanhoto);
		} catch (Exception e) {
			LOGGER.error(e.getMessage(), e);
		}
	}

	/**
	 * The example entity acts as a filter on access key and environment, and the results are
	 * sorted by dhEnvio descending, newest delivery first.
	 */
	public ValueList<EECanhotoIntegracao> listar(ChaveAcesso chaveAcesso, TIPO_AMBIENTE ambiente) {
		LOGGER.debug(String.format("Consultando chave de acesso '%s' e tipo de ambiente '%s'", chaveAcesso.toString(), ambiente.getValue()));

		final EECanhotoIntegracao canhotoIntegracao = new EECanhotoIntegracao();
		canhotoIntegracao.setChaveAcesso(chaveAcesso);
		canhotoIntegracao.setTpAmb(ambiente);

		ValueListInfo valueListInfo = new ValueListInfo();
		valueListInfo.addSort(new Sort("dhEnvio", SortDirection.DESCENDING));
		return getDaoService().listar(canhotoIntegracao, valueListInfo);
	}

	@Override
	public boolean deveEnviar(final String xmlProc) {
		final TIPO_DOCUMENTO tpDoc = TIPO_DOCUMENTO.identificaTipoDocumento(xmlProc);
		if (!ECanhotoIntegracao.validarTiposDocumentosAceitos(tpDoc)) {
			return false;
		}

		if (ECanhotoIntegracao.isIntegracaoECanhotoAtiva()
				&& (validarDeveEnviarPorEvento(xmlProc, tpDoc) || validarDeveEnviarPorDfe(xmlProc, tpDoc))) {
			return true;
		}

		return false;
	}

	/**
	 * Sending is allowed when the emitter CNPJ is enabled or, for documents that have a recipient,
	 * the recipient CNPJ is enabled. For example, emitter disabled and recipient enabled gives
	 * true. If the factory returns null, the result is false.
	 */
	private boolean validarDeveEnviarPorDfe(String xmlProc, TIPO_DOCUMENTO tpDoc) {
		if (tpDoc.isProcDFe()) {
			final ProcDFe procDFe = ProcDFeFactory.getInstance().getProcDFe(xmlProc);
			if (procDFe != null) {
				final Boolean podeEnviarEmit = validaIntegracaoECanhotoAtivo(procDFe.getDFe().getCnpjEmit());
				boolean podeEnviarDest = false;
				// Only documents that implement IDestinatario have a recipient CNPJ to check; for
				// others podeEnviarDest stays false.
				if (procDFe.getDFe() instanceof IDestinatario) {
					podeEnviarDest = validaIntegracaoECanhotoAtivo(((IDestinatario) procDFe.getDFe()).getCnpjDest());
				}

				if (!podeEnviarDest && !podeEnviarEmit) {
					return false;
				}

				return true;
			}
		}

		return false;
	}

	/**
	 * Only event types are checked, and only the event author's document is considered. A null
	 * parse result or a parse exception returns false, so a bad event XML blocks the send and does
	 * not propagate an error.
	 */
	private boolean validarDeveEnviarPorEvento(String xmlProc, TIPO_DOCUMENTO tpDoc) {
		if (tpDoc.isEvento()) {
			ProcEventoDFe procEventoDFe = null;
			try {
				procEventoDFe = ProcEventoDFeFactory.getInstance().getProcEventoDFe(xmlProc);
				if (procEventoDFe == null) {
					return false;
				}

				return validaIntegracaoECanhotoAtivo(procEventoDFe.getDocEmissor());
			} catch (Exception e) {
				LOGGER.error("Erro ao converter proc evento.", e);
				return false;
			}
		}

		return false;
	}

	/**
	 * No exception handling here, so a parse failure propagates up to enviarDocumento, unlike the
	 * event path.
	 */
	private void enviarProcDFeParaECanhoto(final String xmlProcDFe, String nomeFila, String nomeServico) {
		final ProcDFe procDFe = ProcDFeFactory.getInstance().getProcDFe(xmlProcDFe);
		enfileirarProcDFe(procDFe, nomeFila, nomeServico);
	}

	private void enviarProcEventoParaECanhoto(final String xmlProcEvento, String nomeFila, String nomeServico) {
		try {
			final ProcEventoDFe procEventoDFe = ProcEventoDFeFactory.getInstance().getProcEventoDFe(xmlProcEvento);
			enfileirarProcEventoDFe(procEventoDFe, nomeFila, nomeServico);
		} catch (Exception e) {
			LOGGER.error(e.getMessage(), e);
		}
	}

	/**
	 * The queue is chosen from nomeFila together with a fixed prefix. EnfileiramentoException is
	 * logged and swallowed, so callers cannot see the failure.
	 */
	private void enfileirarProcDFe(final ProcDFe procDFe, String nomeFila, String nomeServico) {
		try {
			LOGGER.info("Enfileirando ProcDFe para ser enviado para o ECanhoto de chave de acesso: " + procDFe.getDFe().getChaveAcesso().getNoMask());
			final EnfileiradorIntegracaoJMS enfileirador = new EnfileiradorIntegracaoJMS(nomeFila, "oobj_ecanhoto_integracao_");
			enfileirador.enfileirarProcDFe(procDFe, nomeServico);
		} catch (EnfileiramentoException e) {
			LOGGER.error("Houve um problema ao enfileirar a mensagem do ECanhoto: ", e);
		}
	}

	/**
	 * Same queueing and error handling as the DFe path; the log line also shows the event type
	 * description.
	 */
	private void enfileirarProcEventoDFe(final ProcEventoDFe procEventoDFe, String nomeFila, String nomeServico) {
		try {
			LOGGER.info("Enfileirando ProcEventoDFe para ser enviado para o ECanhoto de chave de acesso: " + procEventoDFe.getChaveAcesso().getNoMask() + " - " + procEventoDFe.getTpEvento().getDescricao());
			final EnfileiradorIntegracaoJMS enfileirador = new EnfileiradorIntegracaoJMS(nomeFila, "oobj_ecanhoto_integracao_");
			enfileirador.enfileirarProcEventoDFe(procEventoDFe, nomeServico);
		} catch (EnfileiramentoException e) {
			LOGGER.error("Houve um problema ao enfileirar a mensagem do ECanhoto: ", e);
		}
	}

	/**
	 * dhEnvio is the current time when the row is built, and the document type is stored as its
	 * code. Insert failures are logged only.
	 */
	private void salvarHistoricoEntregaEcanhoto(StatusEcanhoto statusEcanhoto, ChaveAcesso chaveAcesso,
			TIPO_AMBIENTE tipoAmbiente, String nomeServico, TIPO_DOCUMENTO tipoDocumento) {
		final EECanhotoIntegracao canhotoIntegracao = new EECanhotoIntegracao();
		canhotoIntegracao.setChaveAcesso(chaveAcesso);
		canhotoIntegracao.setTpAmb(tipoAmbiente);
		canhotoIntegracao.setDhEnvio(new Date());
		canhotoIntegracao.setNomeServico(nomeServico);
		canhotoIntegracao.setEcanhotoStatus(statusEcanhoto);
		canhotoIntegracao.setTipoDocumento(tipoDocumento.getCodigo());

		try {
			incluir(canhotoIntegracao);
			LOGGER.info("Historico de entrega de envio ao ECanhoto salvo com sucesso para a chave: " + chaveAcesso + " - " + tipoDocumento);
		} catch (BaseException | ValidacaoException e) {
			LOGGER.error("Houve uma falha na insercao dos dados de entrega do documento ao ECanhoto: ", e);
		}
	}

	/**
	 * If no emitted document exists for the key and environment, nothing is changed. After the
	 * status is saved, the document's current lot is passed to sincronizarStatusECanhoto. Any
	 * failure here is logged at debug level only.
	 */
	private void updateStatusECanhotoDFeEmitido(ChaveAcesso chaveAcesso, TIPO_AMBIENTE tipoAmbiente, StatusEcanhoto statusECanhoto) {
		EMensagemEletronicaPojo dfeEmitido = mensagemEmitidaService.consultarPorChaveAcesso(chaveAcesso, tipoAmbiente);
		if (dfeEmitido != null) {
			dfeEmitido.setECanhotoStatus(statusECanhoto);
			try {
				mensagemEmitidaService.alterar(dfeEmitido);
				sincronizarStatusECanhoto(dfeEmitido.getLoteMeVigente());
			} catch (Exception e) {
				LOGGER.debug(e.getMessage(), e);
			}
		}
	}

	// A sincronizacao do lote e feita pelo aspecto ligado a @Sincronizar
	@Sincronizar
	private void sincronizarStatusECanhoto(ELoteMensagemEletronicaPojo loteMeVigente) {
	}

	/**
	 * The event is found by its six-part key. If none matches, nothing is saved.
	 */
	private void updateStatusECanhotoEvento(ChaveAcesso chaveAcesso, TIPO_AMBIENTE tipoAmbiente,
			UCpfCnpj cnpjAutor, Integer numSequencial, TIPO_EVENTO_DFE tipoEvento, UF codOrgao, StatusEcanhoto statusECanhoto) {
		EEventoDFe eventoDFe = mensagemEventoService.consultarEventoDFe(chaveAcesso, tipoAmbiente, cnpjAutor, numSequencial, tipoEvento, codOrgao);
		if (eventoDFe != null) {
			eventoDFe.setStatusEcanhoto(statusECanhoto);
			mensagemEventoService.saveOrUpdate(eventoDFe);
		}
	}

	/**
	 * Delivery is allowed only when both the document status and the authorization file status
	 * allow the deliverer to run.
	 */
	public boolean permiteExecutarEntregaECanhoto(EMeRecebida meRecebida) {
		if (meRecebida.getStatusDocumento().permiteExecutarEntregador()
				&& meRecebida.getStatusArquivoAutorizacao().permiteExecutarEntregador()){
			return true;
		}
		return false;
	}

	public ECanhotoDocumentoRemote geteCanhotoDocumentoRemote() {
		return eCanhotoDocumentoRemote;
	}

	/**
	 * Replacing the client skips the URL and token setup done in inicializarECanhotoRemote.
	 */
	public void seteCanhotoDocumentoRemote(ECanhotoDocumentoRemote eCanhotoDocumentoRemote) {
		this.eCanhotoDocumentoRemote = eCanhotoDocumentoRemote;
	}
}
