package br.com.zenmeren.nfe.negocio;

import java.io.Serializable;

import br.com.zenmeren.afp.FactoryUtil;
import br.com.zenmeren.util.exception.ValidacaoException;

import org.apache.log4j.Logger;
import org.utils.core.dao.DaoService;
import org.utils.core.dao.DaoServiceImpl;
import org.utils.core.dao.jpa.jse.JpaDaoImplJse;

/**
 * Base das classes de negocio de uma entidade: acesso ao {@link DaoService} e a inclusao e a
 * alteracao com validacao. As subclasses validam em {@link #validarInclusao(Object)} e
 * {@link #validarAlteracao(Object)} e completam a entidade em {@link #antesInclusao(Object)} e
 * {@link #antesAlteracao(Object)}.
 */
public class ObjetoNegocio<T> implements Serializable {

	private static final long serialVersionUID = -3177439652080316473L;

	private static final Logger LOG = Logger.getLogger(ObjetoNegocio.class);

	/**
	 * Transient and built lazily, so a deserialized instance rebuilds it on first use.
	 */
	private transient DaoService daoService;

	public DaoService getDaoService() {
		// Not synchronized: concurrent first calls may each create a service, and the last
		// assignment wins.
		if (daoService == null) {
			JpaDaoImplJse dao = FactoryUtil.getFactory().get(JpaDaoImplJse.class);
			daoService = FactoryUtil.getFactory().create(DaoServiceImpl.class, new Object[] { dao });
		}
		return daoService;
	}

	/**
	 * O primeiro registro igual ao filtro, ou null.
	 */
	public T consultarObjeto(T filtro) {
		return getDaoService().consultarObjeto(filtro);
	}

	public void incluir(T objeto) throws ValidacaoException {
		incluir(objeto, true);
	}

	/**
	 * @param validar passa antes por {@link #validarInclusao(Object)}
	 */
	public void incluir(T objeto, boolean validar) throws ValidacaoException {
		if (validar) {
			validarInclusao(objeto);
		}
		// Runs even when validation is skipped, and always after it, so the hook completes an
		// entity that is already checked.
		antesInclusao(objeto);
		LOG.debug("Incluindo " + objeto);
		getDaoService().incluir(objeto);
	}

	public T alterar(T objeto) throws ValidacaoException {
		return alterar(objeto, true);
	}

	/**
	 * @param validar passa antes por {@link #validarAlteracao(Object)}
	 * @return a instancia gravada
	 */
	public T alterar(T objeto, boolean validar) throws ValidacaoException {
		if (validar) {
			validarAlteracao(objeto);
		}
		antesAlteracao(objeto);
		LOG.debug("Alterando " + objeto);
		// Callers should keep the returned instance, not the argument they passed.
		return getDaoService().alterar(objeto);
	}

	protected void validarInclusao(T objeto) throws ValidacaoException {
	}

	protected void validarAlteracao(T objeto) throws ValidacaoException {
	}

	protected void antesInclusao(T objeto) {
	}

	protected void antesAlteracao(T objeto) {
	}

}
