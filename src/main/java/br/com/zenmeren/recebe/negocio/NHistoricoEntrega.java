/*
 * Business logic for delivery-history records (EHistoricoEntrega) tied to a received document
 * (EMeRecebida), shared through one lazily created instance. It offers an insert that logs
 * failures instead of throwing, a JPQL listing of the histories of one received document, and a
 * bulk JPQL delete of those histories by the document's id.
 */
package br.com.zenmeren.recebe.negocio;

import br.com.zenmeren.me.entidade.EHistoricoEntrega;
import br.com.zenmeren.nfe.negocio.ObjetoNegocio;
import br.com.zenmeren.recebe.entidade.EMeRecebida;
import br.com.zenmeren.util.exception.ValidacaoException;

import java.util.HashMap;
import java.util.List;
import java.util.Map;

import org.apache.log4j.Logger;
import org.utils.core.dao.transaction.aop.Transacional;
import org.utils.core.exceptions.BaseException;

public class NHistoricoEntrega extends ObjetoNegocio<EHistoricoEntrega>{

	private static final long serialVersionUID = -751520444740778738L;
	private static final Logger log = Logger.getLogger(NHistoricoEntrega.class);
	private static NHistoricoEntrega instance = null;

	private NHistoricoEntrega() {
	}

	/**
	 * Creates the instance on first call; the second null check inside the class lock stops two
	 * threads that both saw null from each building one.
	 */
	public static NHistoricoEntrega getInstance() {
		if (instance == null) {
			synchronized (NHistoricoEntrega.class) {
				if (instance == null) {
					instance = new NHistoricoEntrega();
				}
			}
		}
		return instance;
	}
	
	/**
	 * Both BaseException and ValidacaoException are caught and logged only, so callers never learn
	 * whether the insert happened.
	 */
	public void incluirQuietly(final EHistoricoEntrega historico) {
		try {
			log.info("Incluindo historico de entrega " + historico);
			getInstance().incluir(historico, true);
			log.info("Historico incluido com sucesso!");
		} catch (BaseException e) {
			log.error("Nao foi possivel incluir historico da entrega", e);
		} catch (ValidacaoException e) {
			log.error("Nao foi possivel incluir historico da entrega por nao atender a validacoes", e);
		}
	}
	
	public List<EHistoricoEntrega> listarHistoricoEntrega(EMeRecebida eMeRecebida){
		String jpaql = "SELECT bean FROM " + EHistoricoEntrega.class.getName() + " bean WHERE bean.eMeRecebida = :me";
		Map<String, Object> params = new HashMap<String, Object>();
		params.put("me", eMeRecebida);
		// The entity is bound as a parameter, so matching is on the association itself, not on a
		// copied id value.
		return getDaoService().executarJpaql(jpaql, params, null, false).getList();
	}
	
	/**
	 * Deletes in one JPQL statement rather than entity by entity and returns the Integer given by
	 * executarJpaqlDeleteOrUpdate. A null me throws NullPointerException at me.getId() before any
	 * query is run.
	 */
	@Transacional
	public Integer excluirHistoricoEntregaPorMeRecebida(EMeRecebida me){
		//DELETE FROM EHistoricoEntrega
		String beanName = EHistoricoEntrega.class.getName();
		StringBuilder jpaql = new StringBuilder();
		jpaql.append("delete ").append(beanName).append(" as bean ");
		jpaql.append("where bean.eMeRecebida.id = :idMeRecebida");
		Map<String, Object> params = new HashMap<>();
		params.put("idMeRecebida", me.getId());
		return getDaoService().executarJpaqlDeleteOrUpdate(jpaql.toString(), params);
	}

}
