/*
 * Keeps one record per destination CNPJ base holding the date of the last DFe consultation.
 * Records are looked up either by an example entity with only the CNPJ base set, or by a JPQL
 * query ordered by date. salvar uses the lookup's NaoEncontradoException to choose between
 * updating the stored record and inserting a new one. Instances come from the shared factory
 * through getInstance.
 */
package br.com.zenmeren.me.negocio;

import br.com.zenmeren.afp.FactoryUtil;
import br.com.zenmeren.me.entidade.EHistoricoConsultaDFe;
import br.com.zenmeren.nfe.negocio.ObjetoNegocio;
import br.com.zenmeren.util.exception.NaoEncontradoException;
import br.com.zenmeren.util.exception.ValidacaoException;

import java.util.Collections;
import java.util.Date;
import java.util.List;

import org.apache.log4j.Logger;
import org.utils.core.domain.base.TransferObject;
import org.utils.core.exceptions.BaseException;
import org.utils.core.listagem.Sort;
import org.utils.core.listagem.SortDirection;
import org.utils.core.listagem.ValueList;
import org.utils.core.listagem.ValueListInfo;

public class NHistoricoConsultaDFe extends ObjetoNegocio<TransferObject<Long>> {

	private static final Logger LOG = Logger
			.getLogger(NHistoricoConsultaDFe.class);
	private static final long serialVersionUID = 273505511399145626L;

	/**
	 * The constructor is private, so instances are obtained only through getInstance.
	 */
	private NHistoricoConsultaDFe() {
	}

	public static NHistoricoConsultaDFe getInstance() {
		return FactoryUtil.getFactory().get(
				NHistoricoConsultaDFe.class);
	}

	/**
	 * Searches by example, using a filter entity with only cnpjBaseDest set; it either returns a
	 * record or throws NaoEncontradoException, never null.
	 */
	public EHistoricoConsultaDFe consultarPorCnpjBase(String cnpjBase)
			throws NaoEncontradoException {
		EHistoricoConsultaDFe eHistoricoConsultaDFe = null;
		EHistoricoConsultaDFe filtro = new EHistoricoConsultaDFe();
		
		filtro.setCnpjBaseDest(cnpjBase);
		eHistoricoConsultaDFe = getDaoService()
				.consultarObjeto(filtro);
		if (eHistoricoConsultaDFe == null) {
			throw new NaoEncontradoException();
		}
		return eHistoricoConsultaDFe;
	}
	
	public EHistoricoConsultaDFe consultarUltimoPorCnpjBase(String cnpjBase)
			throws NaoEncontradoException {
		
		EHistoricoConsultaDFe filtro = new EHistoricoConsultaDFe();
		
		filtro.setCnpjBaseDest(cnpjBase);
		
		ValueListInfo valueListInfo = new ValueListInfo();
		valueListInfo.setAllPages(true);
		valueListInfo.setAllPages(true);
		valueListInfo.addSort(new Sort("data_ultima_consulta",
				SortDirection.DESCENDING));
		
		// The query filters by cnpjBase and orders by date descending, so the first element is
		// the latest record found.
		final String hql = "from EHistoricoConsultaDFe as hc where hc.cnpjBaseDest = :cnpjBase order by hc.dataUltimaConsulta desc";
		@SuppressWarnings("unchecked")
		final ValueList<EHistoricoConsultaDFe> valueList = (ValueList<EHistoricoConsultaDFe>) getDaoService().executarJpaql(hql, Collections.singletonMap("cnpjBase", cnpjBase));
		final List<EHistoricoConsultaDFe> lista = valueList.getList();
		
		// Both a null list and an empty list become NaoEncontradoException, so callers always get
		// a record or an exception.
		if (lista == null || lista.isEmpty()) {
			throw new NaoEncontradoException();
		}
		
		return lista.get(0);
		
	}

	/**
	 * Uses the same lookup by example as consultarPorCnpjBase, but returns only the last
	 * consultation date; a missing record throws NaoEncontradoException.
	 */
	public Date consultarDataUltimaConsultaPorCnpjBase(String cnpjBase)
			throws NaoEncontradoException {
		EHistoricoConsultaDFe eHistoricoConsultaDFe = null;
		EHistoricoConsultaDFe filtro = new EHistoricoConsultaDFe();
		filtro.setCnpjBaseDest(cnpjBase);
		eHistoricoConsultaDFe = getDaoService()
				.consultarObjeto(filtro);
		if (eHistoricoConsultaDFe == null) {
			throw new NaoEncontradoException();
		}
		return eHistoricoConsultaDFe.getDataUltimaConsulta();
	}

	/**
	 * When a record already exists, the stored copy is updated with the last consultation date
	 * passed in. When none exists, the object passed in is inserted; the new
	 * object built here, with the current date, is never saved.
	 */
	public void salvar(EHistoricoConsultaDFe eHistoricoConsultaDFe)
			throws BaseException, ValidacaoException {
		// The lookup's exception is what chooses the path: a record found leads to an update, and
		// NaoEncontradoException leads to an insert.
		try {
			EHistoricoConsultaDFe eHistoricoConsultaDFebd = this
					.consultarPorCnpjBase(eHistoricoConsultaDFe
							.getCnpjBaseDest());
			// Only the date is copied onto the stored record; its other fields stay as loaded.
			eHistoricoConsultaDFebd.setDataUltimaConsulta(eHistoricoConsultaDFe
					.getDataUltimaConsulta());
			alterar(eHistoricoConsultaDFebd, true);
			LOG.debug("Historico Consulta DFe atualizado: "
					+ eHistoricoConsultaDFebd.toString());
		} catch (NaoEncontradoException e1) {
			// A missing record is the normal first-time case here, so it is logged only at trace
			// level.
			LOG.trace(e1.getMessage(), e1);
			EHistoricoConsultaDFe eHistoricoConsultaDFebd = new EHistoricoConsultaDFe();
			eHistoricoConsultaDFebd.setDataUltimaConsulta(new Date());
			eHistoricoConsultaDFebd.setCnpjBaseDest(eHistoricoConsultaDFe
					.getCnpjBaseDest());
			incluir(eHistoricoConsultaDFe, true);
			LOG.debug("Historico Consulta DFe incluido: "
					+ eHistoricoConsultaDFe.toString());
		}
	}

}
