package br.com.zenmeren.me.compartilhamento.negocio;

import br.com.zenmeren.dfeholder.enums.TIPO_ORIGEM;
import br.com.zenmeren.dfeholder.util.ChaveAcesso;
import br.com.zenmeren.mail.entidade.ELogCompartilhamento;
import br.com.zenmeren.me.entidade.EMensagemEletronicaPojo;
import br.com.zenmeren.me.negocio.NLoteME;
import br.com.zenmeren.nfe.entidade.EFilial;
import br.com.zenmeren.nfe.entidade.EUsuario;
import br.com.zenmeren.nfe.negocio.ObjetoNegocio;
import br.com.zenmeren.util.UCpfCnpj;
import br.com.zenmeren.util.exception.NaoEncontradoException;

import java.util.Calendar;
import java.util.Date;
import java.util.HashMap;
import java.util.List;
import java.util.Map;

import org.apache.log4j.Logger;
import org.utils.core.dao.transaction.aop.Transacional;
import org.utils.core.listagem.ValueList;
import org.utils.core.listagem.ValueListInfo;

/**
 * <p>Service que armazena as entregas da ME</p>
 */
public class NLogCompartilhamento extends ObjetoNegocio<ELogCompartilhamento> {
	private static Logger log = Logger.getLogger(NLogCompartilhamento.class);

	private static final long serialVersionUID = -3725083568847879122L;

	/**
	 * Realiza consulta em {@link ELogCompartilhamento} por CNPJ do emitente e intervalo de data
	 * @param log
	 * @param dataInicial
	 * @param dataFinal
	 * @param valueListInfo
	 */
	public ValueList<ELogCompartilhamento> listarEmailLogs(ELogCompartilhamento log, 
			Date dataInicial, Date dataFinal, ValueListInfo valueListInfo) {
		// Only a 14-digit unmasked CNPJ is used as a filter. Any other length, such as an 11-digit
		// CPF, is dropped, and the query then runs with no emitter restriction.
		String cnpjFilial = log.getCnpjEmitente();
		if(cnpjFilial!=null && cnpjFilial.length()!=14) {
			cnpjFilial=null;
		}
		return listarEmailLogs(log, dataInicial, dataFinal, valueListInfo, 
				cnpjFilial==null?null:(new UCpfCnpj[]{new UCpfCnpj(cnpjFilial)}));
	}
	
	public ValueList<ELogCompartilhamento> listarEmailLogs(ELogCompartilhamento log, 
			Date dataInicial, Date dataFinal, ValueListInfo valueListInfo, EUsuario usuario) {
		
		// Administrators and a null user pass a null emitter array, so they are not restricted by
		// branch.
		String cnpjFilial = log.getCnpjEmitente();
		
		UCpfCnpj[] emitentes = null;
		
		List<EFilial> filiaisPapelRemetente = null;
		if(usuario!=null) {
			if(!usuario.isAdmin()) {
				filiaisPapelRemetente = usuario.getFiliaisPapelRemetente(); 
				
				// When a valid 14-digit CNPJ was typed, a regular user must hold the sender role
				// in that branch. If the branch list is null, the request is rejected.
				if(cnpjFilial!=null && cnpjFilial.length()==14) {
					boolean contem=false;
					if(filiaisPapelRemetente!=null) {
						for (int i = 0; i < filiaisPapelRemetente.size(); i++) {
							if(filiaisPapelRemetente.get(i).getCnpjString().equals(cnpjFilial)) {
								contem=true;
								break;
							}
						}
					}
					if(!contem) { // Nao pode remetente nesta filial!!!
						throw new RuntimeException("O usuario '" + usuario.getLogin() + "' nao tem permissao na filial " + cnpjFilial);
					}
				} else { // Apenas usuarios comuns (nao administradores) limitam por suas filiais autorizadas como remetente!
					// With no valid CNPJ typed, the query is limited to every branch where the
					// user is a sender. An empty or null list rejects the request.
					if(filiaisPapelRemetente!=null && filiaisPapelRemetente.size()>0) {
						
						emitentes = new UCpfCnpj[filiaisPapelRemetente.size()];
						for (int i = 0; i < emitentes.length; i++) {
							emitentes[i] = filiaisPapelRemetente.get(i).getCnpj();
						}
						
					} else {
						throw new RuntimeException("Usuario '" + usuario.getLogin() + "' sem permissao de remetente em nenhuma filial.");
					}
				}
			}
		}
		
		return listarEmailLogs(log, dataInicial, dataFinal, valueListInfo, emitentes);
	}
	
	
	/**
	 * Lista os logs, filtrando por intervalo de datas (se informado), emitentes e envio automatico.
	 * @param log
	 * @param dataInicial
	 * @param dataFinal
	 * @param valueListInfo
	 * @param emitentes
	 */
	public ValueList<ELogCompartilhamento> listarEmailLogs(ELogCompartilhamento log, 
			Date dataInicial, Date dataFinal, ValueListInfo valueListInfo, UCpfCnpj[] emitentes) {

		StringBuilder jpql = new StringBuilder();
		Map<String, Object> params = new HashMap<String, Object>();


		// The date filter applies only when both ends are given; a single date is ignored. The
		// range is widened to whole days, so 05/03 to 05/03 covers 05/03 00:00:00 through
		// 23:59:59.
		if(dataInicial != null && dataFinal != null){
			//Tratar datas ( o meu dia é até as 23:59:59 segundos !!! )
			Calendar dtInicial = Calendar.getInstance();
			dtInicial.setTime(dataInicial);
			dtInicial.set(Calendar.HOUR_OF_DAY, 00);
			dtInicial.set(Calendar.MINUTE, 00);
			dtInicial.set(Calendar.SECOND, 00);
			
			Calendar dtFinal = Calendar.getInstance();
			dtFinal.setTime(dataFinal);
			dtFinal.set(Calendar.HOUR_OF_DAY, 23);
			dtFinal.set(Calendar.MINUTE, 59);
			dtFinal.set(Calendar.SECOND, 59);
			
			jpql.append(" and bean.data BETWEEN :dataInicial AND :dataFinal ");
			params.put("dataInicial", dtInicial.getTime());
			params.put("dataFinal",   dtFinal.getTime());
		}
		
		// An explicit emitter list overrides any CNPJ the user typed, so the two filters cannot be
		// combined.
		if(emitentes!=null && emitentes.length>0) {
			// Ignorando emitente definido pelo usuário em tela
			log.setCnpjEmitente(null);
			
			if(emitentes.length>1) {
				// Vários emitentes possíveis...
				jpql.append(" and bean.cnpjEmitente in (");
				for (int i = 0; i < emitentes.length; i++) {
					// Each CNPJ gets its own numbered parameter. Three emitters produce in
					// (:cnpjEmit0,:cnpjEmit1,:cnpjEmit2).
					jpql.append(":cnpjEmit").append(i);
					params.put("cnpjEmit" + i, emitentes[i].getNoMask());
					if(i<(emitentes.length-1)) {
						jpql.append(",");
					}
				}
				jpql.append(") ");
			} else {
				// Um emitente só:
				jpql.append(" and bean.cnpjEmitente = :cnpjEmit ");
				params.put("cnpjEmit", emitentes[0].getNoMask());
			}
		}
		
		// A null value means both automatic and manual entries are returned.
		if(log.getIsAutomatico()!=null) { // Pode ser 'true', 'false' ou 'null'
			jpql.append(" and bean.isAutomatico = :isAutomatico");
			params.put("isAutomatico", log.getIsAutomatico());
		}
		log.setOrigemEnvio(TIPO_ORIGEM.NAO_IDENTIFICADO); // SIGNIFICA qualquer origem...
				
		return getDaoService().listar(log, valueListInfo, Long.valueOf(2), true, jpql.toString(), params, false, null);
	}	
	
	
	/**
	 * Recupera a ME associada ao log...
	 * @param logEmail
	 */
	public EMensagemEletronicaPojo recuperarMECorrespondente(ELogCompartilhamento logEmail) {
		// Without an access key there is no way to locate the ME, so null is returned after a
		// warning.
		if(logEmail.getChaveAcesso()!=null) {
			String chaveAcesso = logEmail.getChaveAcesso();
			
			NLoteME nMe = NLoteME.getInstance();
			try {
				// A missing ME is an expected outcome and is logged only at trace level.
				return nMe.consultarME(new ChaveAcesso(chaveAcesso), null);
			} catch (NaoEncontradoException e) {
				log.trace(e.getMessage(), e);
				return null;
			}
		} else {
			log.warn("Entidade 'email_log' id:"+logEmail.getId()+" não possui chave de acesso associada. Não conseguirei recuperar a ME correspondente..."); 
		}
		return null;
	}
	
	/**
	 * Exclui EmailLogs conforme período informado.
	 * @param logEmail
	 * @param dataInicial
	 * @param dataFinal
	 * @param commitTransacao
	 */
	@Transacional
	public Integer excluirEmailLogPorData(ELogCompartilhamento logEmail, Date dataInicial, Date dataFinal, boolean commitTransacao) {
		
		StringBuilder jpql = new StringBuilder();
		Map<String, Object> params = new HashMap<String, Object>();
		
		jpql.append("delete from ");
		// The entity name comes from the runtime class of the argument, so passing a subclass
		// deletes only that type.
		jpql.append( logEmail.getClass().getName() );
		jpql.append(" bean");
		
		
		//Tratar datas ( o meu dia é até as 23:59:59 segundos !!! )
		Calendar dtInicial = Calendar.getInstance();
		// Both dates are required here; unlike the listing, a null date fails at setTime.
		dtInicial.setTime(dataInicial);
		dtInicial.set(Calendar.HOUR_OF_DAY, 00);
		dtInicial.set(Calendar.MINUTE, 00);
		dtInicial.set(Calendar.SECOND, 00);
		
		Calendar dtFinal = Calendar.getInstance();
		dtFinal.setTime(dataFinal);
		dtFinal.set(Calendar.HOUR_OF_DAY, 23);
		dtFinal.set(Calendar.MINUTE, 59);
		dtFinal.set(Calendar.SECOND, 59);
		
		jpql.append(" where bean.data between :dataInicial and :dataFinal");
		params.put("dataInicial", dtInicial.getTime());
		params.put("dataFinal",   dtFinal.getTime());
		
		Integer deletados = 0;

		// The returned value is the number of rows deleted. The commit flag is not read in this
		// method.
		deletados =  getDaoService().executarJpaqlDeleteOrUpdate(jpql.toString(), params);
					
		return deletados;
	}	
	
	
	/**
	 * Apenas contabiliza a existência de EmailLogs.
	 * @param logEmail
	 * @param dataInicial
	 * @param dataFinal
	 */
	public int contarEmailLogPorData(ELogCompartilhamento logEmail, Date dataInicial, Date dataFinal) {
		// Clearing these fields makes the count depend only on the date range and whatever other
		// fields are still set on the entity.
		logEmail.setFormaEntrega(null);
		logEmail.setOrigemEnvio(TIPO_ORIGEM.NAO_IDENTIFICADO);
		logEmail.setIsAutomatico(null);
		
		StringBuilder jpql = new StringBuilder();
		Map<String, Object> params = new HashMap<String, Object>();
		
		// Tratar datas ( o meu dia é até as 23:59:59 segundos !!! )
		Calendar dtInicial = Calendar.getInstance();
		dtInicial.setTime(dataInicial);
		dtInicial.set(Calendar.HOUR_OF_DAY, 00);
		dtInicial.set(Calendar.MINUTE, 00);
		dtInicial.set(Calendar.SECOND, 00);
		
		Calendar dtFinal = Calendar.getInstance();
		dtFinal.setTime(dataFinal);
		dtFinal.set(Calendar.HOUR_OF_DAY, 23);
		dtFinal.set(Calendar.MINUTE, 59);
		dtFinal.set(Calendar.SECOND, 59);
		
		jpql.append(" and bean.data between :dataInicial and :dataFinal");
		params.put("dataInicial", dtInicial.getTime());
		params.put("dataFinal", dtFinal.getTime());
		
		return getDaoService().count(logEmail, null, Long.valueOf(1), true, jpql.toString(), params, null);
	}
}
