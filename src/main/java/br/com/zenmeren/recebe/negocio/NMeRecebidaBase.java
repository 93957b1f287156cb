/*
 * Abstract base for business logic on received documents (EMeRecebida), with its two event
 * services taken from the FactoryUtil factory at construction. Lookups build a probe entity and
 * pass it to the DAO: by access key plus environment, or by document number, issuer and
 * environment with an optional receipt-date range. saveOrUpdate and validarAlteracao both start
 * from the key lookup, to choose between insert and update or to compare stored and incoming
 * statuses. atualizarManifestacao takes a manifest status from an event, records a system event
 * and persists the document.
 */
package br.com.zenmeren.recebe.negocio;

import br.com.zenmeren.afp.FactoryUtil;
import br.com.zenmeren.dfeholder.enums.STATUS_ARQUIVO;
import br.com.zenmeren.dfeholder.enums.STATUS_DOCUMENTO;
import br.com.zenmeren.dfeholder.enums.TIPO_AMBIENTE;
import br.com.zenmeren.dfeholder.util.ChaveAcesso;
import br.com.zenmeren.dfeholder.util.IChaveAcesso;
import br.com.zenmeren.me.entidade.EEvento;
import br.com.zenmeren.me.entidade.consulta.MANIFESTO_DESTINATARIO;
import br.com.zenmeren.me.entidade.evento.EEventoDFe;
import br.com.zenmeren.me.entidade.evento.EEventoNFe;
import br.com.zenmeren.me.negocio.NEvento;
import br.com.zenmeren.me.negocio.NEventoDFe;
import br.com.zenmeren.metric.Metric;
import br.com.zenmeren.nfe.entidade.EUsuario;
import br.com.zenmeren.nfe.negocio.ObjetoNegocio;
import br.com.zenmeren.recebe.entidade.EMeRecebida;
import br.com.zenmeren.security.UsuarioContexto;
import br.com.zenmeren.util.Data;
import br.com.zenmeren.util.UCpfCnpj;
import br.com.zenmeren.util.exception.ValidacaoException;

import java.util.Date;
import java.util.HashMap;
import java.util.Map;

import org.apache.log4j.Logger;
import org.utils.core.dao.transaction.aop.Transacional;

public abstract class NMeRecebidaBase extends ObjetoNegocio<EMeRecebida> {
	
	private static final Logger LOGGER = Logger.getLogger(NMeRecebidaBase.class);

	/**
	 * Used only to record the system event in atualizarManifestacao; eventoService is protected so
	 * subclasses can reach it.
	 */
	private final NEvento eventoSistemaService;
	
	protected NEventoDFe eventoService;
	
	public NMeRecebidaBase() {
		eventoService = FactoryUtil.getFactory().get(NEventoDFe.class);
		eventoSistemaService = FactoryUtil.getFactory().get(NEvento.class);
	}
	
	@Metric
	public EMeRecebida consultarPorChaveAcesso(final IChaveAcesso chaveAcesso, final TIPO_AMBIENTE ambiente) {
		final StringBuilder msg = new StringBuilder();
		msg.append("Consultando chave acesso '%s' e tipo de ambiente '%s'");
		// The format arguments are evaluated even when debug is off, so a null chaveAcesso or
		// ambiente throws NullPointerException here.
		LOGGER.debug(String.format(msg.toString(), chaveAcesso.toString(), ambiente.getValue()));
		final EMeRecebida mensagemRecebida = new EMeRecebida();
		mensagemRecebida.setChaveAcesso(chaveAcesso);
		mensagemRecebida.setTipoAmbiente(ambiente);
		// The probe carries only the key and the environment; a null result means no stored row
		// matched and is returned to the caller as is.
		final EMeRecebida retorno = getDaoService().consultarObjeto(mensagemRecebida, true);
		
		if (retorno != null) {
			LOGGER.info("Já existe um registro no banco para a ME " + retorno.getChaveAcessoString() + " no tipo de ambiente " + retorno.getTipoAmbienteInt());
		} else {
			LOGGER.info("Não encontrei registro para a ME " + mensagemRecebida.getChaveAcessoString() 
					+ " com tipo de ambiente " + mensagemRecebida.getTipoAmbienteInt() + " no banco de dados." 
					+ "Retornando NULL");
		}
		return retorno;
	}
	
	public EMeRecebida consultarPorNumeroDoc(Long numDocFiscal, UCpfCnpj cnpjEmit, TIPO_AMBIENTE ambiente, Date dataInicial, Date dataFinal) {
		final StringBuilder msg = new StringBuilder();
		msg.append("Consultando número do documento '%d' e tipo de ambiente '%s'");
		// A null numDocFiscal is printed as "null" by %d, but a null ambiente throws
		// NullPointerException at getValue().
		LOGGER.debug(String.format(msg.toString(), numDocFiscal, ambiente.getValue()));
		
		final StringBuilder where = new StringBuilder();
		final Map<String, Object> params = new HashMap<String, Object>();
		
		final EMeRecebida mensagemRecebida = new EMeRecebida();
		mensagemRecebida.setNumDocFiscal(numDocFiscal);
		mensagemRecebida.setDocumentoEmitente(cnpjEmit);
		mensagemRecebida.setTipoAmbiente(ambiente);
		
		// Restringe ao periodo de recebimento apenas quando as duas datas foram informadas
		if (dataInicial != null && dataFinal != null) {
			where.append(" and bean.dataHoraRecebimento BETWEEN :dataHoraInicial AND :dataHoraFinal");
			// The Data helpers adjust the two boundaries before binding, and the range applies
			// only when both dates are given, so a single date is ignored.
			params.put("dataHoraInicial", Data.getDataPrimeiraHora(dataInicial));
			params.put("dataHoraFinal", Data.getDataUltimaHora(dataFinal));
		}
		
		// The extra fragment starts with " and " so it is joined to the conditions the DAO builds
		// from the probe; without dates it is an empty string and params stays empty.
		final EMeRecebida retorno = getDaoService().consultarObjeto(mensagemRecebida, where.toString(), params);
		
		if (retorno != null) {
			LOGGER.info("Já existe um registro no banco para a ME de número" + retorno.getNumDocFiscal() + " e emitente " 
					+ retorno.getDocumentoEmitenteString() + " no tipo de ambiente " + retorno.getTipoAmbienteInt());
		} else {
			LOGGER.info("Não encontrei registro para a ME " + mensagemRecebida.getNumDocFiscal() + ", emitente " 
					+ mensagemRecebida.getDocumentoEmitenteString() + " com tipo de ambiente " + mensagemRecebida.getTipoAmbienteInt() + " no banco de dados." 
					+ "Retornando NULL");
		}
		return retorno;
	}
	
	@Transacional
	public void saveOrUpdate(final EMeRecebida meRecebida) {
		LOGGER.debug("Sincronizando mensagem com o banco de dados");
		// The lookup has to run before the write: copying the stored id onto meRecebida makes
		// alterar update that row instead of inserting a second one for the same key and
		// environment.
		final EMeRecebida temp = consultarPorChaveAcesso(meRecebida.getChaveAcesso(), meRecebida.getTipoAmbiente());
		if(temp != null && temp.getId() != null) {
			meRecebida.setId(temp.getId());
			getDaoService().alterar(meRecebida);
		} else {
			getDaoService().incluir(meRecebida);
		}
		
	}
	
	@Transacional
	public void atualizarManifestacao(ChaveAcesso chaveAcesso, TIPO_AMBIENTE ambiente, EMeRecebida mensagemRecebida, final EEventoNFe eventoMD) {
		// A null mensagemRecebida, or no event from either source, leaves everything unchanged and
		// writes nothing.
		if (mensagemRecebida != null) {
			// The last stored manifest event for the key wins; eventoMD is only the fallback when
			// none is stored.
			EEventoDFe eventoTemp = eventoService.getUltimoEventoManifesto(chaveAcesso, ambiente);
			if(eventoTemp == null) {
				eventoTemp = eventoMD;
			}
			if (eventoTemp != null) {
				MANIFESTO_DESTINATARIO statusManifesto = MANIFESTO_DESTINATARIO.fromTipoEvento(eventoTemp.getTipoEvento());
				mensagemRecebida.setManifestoDestinatario(statusManifesto);
				
				// The operation-acknowledgement date is set only for a homologated event of type
				// CIENCIA_OPERACAO; any other status keeps the current date.
				if(eventoTemp.getStatus().isHomologado() 
						&& statusManifesto == MANIFESTO_DESTINATARIO.CIENCIA_OPERACAO) {
					mensagemRecebida.setDataCienciaOperacao(eventoTemp.getDhRegEvento());
				}
				
				final EUsuario usuarioManifesto = UsuarioContexto.getUsuarioCorrente();
				
				Boolean eventoAutomatico = Boolean.FALSE;
				// No logged-in user means the manifest came from an automatic process, so
				// eventoAutomatico becomes TRUE and usuarioManifesto stays null.
				if(usuarioManifesto == null) {
					eventoAutomatico = Boolean.TRUE;
				}
				
				// The system event is generated before usuarioManifesto and eventoAutomatico are
				// set on the entity, and before it is saved.
				eventoSistemaService.gerarEventoMeRecebida(EEvento.NomeEvento.REGISTRO_MANIFESTO_DESTINATARIO, mensagemRecebida, 
						usuarioManifesto, eventoAutomatico, statusManifesto);
				
				mensagemRecebida.setUsuarioManifesto(usuarioManifesto);
				mensagemRecebida.setEventoAutomatico(eventoAutomatico);
				
				getDaoService().alterar(mensagemRecebida);
			}
		}
	}
	
	@Override
	protected void validarAlteracao(EMeRecebida meRecebida) throws ValidacaoException {
		// Expects a stored record for the key and environment; meBanco is dereferenced without a
		// null check.
		final EMeRecebida meBanco = consultarPorChaveAcesso(meRecebida.getChaveAcesso(), meRecebida.getTipoAmbiente());
		final STATUS_DOCUMENTO statusDocBanco = meBanco.getStatusDocumento();
		final STATUS_ARQUIVO statusArquivoDocBanco = meBanco.getStatusArquivoAutorizacao();
		final STATUS_DOCUMENTO statusDocRecebido = meRecebida.getStatusDocumento();
		
		// Blocks only one move: a stored consumed status changed to a non-consumed one while the
		// stored authorization file does not allow substitution. If the file allows substitution,
		// the same change is accepted.
		if(	statusDocBanco.isStatusConsumado() && 
			!statusDocRecebido.isStatusConsumado() &&
			!statusArquivoDocBanco.permiteSubstituicao()) {
			throw new ValidacaoException("Não é possivel alterar um documento com status " + statusDocBanco.getResumo() 
				+ " para " + statusDocRecebido.getResumo() + " pois o arquivo ja esta com o status " + statusArquivoDocBanco.getResumo());
		}
	}
}
