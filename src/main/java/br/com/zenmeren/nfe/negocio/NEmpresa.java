package br.com.zenmeren.nfe.negocio;

import br.com.zenmeren.afp.FactoryUtil;
import br.com.zenmeren.nfe.entidade.EEmpresa;
import br.com.zenmeren.nfe.entidade.EFilial;
import br.com.zenmeren.nfe.entidade.EParametrosEmpresa;
import br.com.zenmeren.nfe.entidade.TipoCertificado;
import br.com.zenmeren.util.UCpfCnpj;
import br.com.zenmeren.util.exception.NaoEncontradoException;

import org.apache.log4j.Logger;

/**
 * Negocio das empresas emitentes e das suas filiais.
 */
public class NEmpresa extends ObjetoNegocio<EEmpresa> {

	private static final long serialVersionUID = -2236035993580431826L;

	private static final Logger LOG = Logger.getLogger(NEmpresa.class);

	public static NEmpresa getInstance() {
		return FactoryUtil.getFactory().get(NEmpresa.class);
	}

	/**
	 * A empresa da raiz do CNPJ dado (completo ou raiz).
	 *
	 * @throws NaoEncontradoException sem empresa cadastrada
	 */
	public EEmpresa consultar(UCpfCnpj cnpj) throws NaoEncontradoException {
		EEmpresa filtro = new EEmpresa();
		// Only the root goes into the filter, so a full branch CNPJ still finds its company.
		filtro.setCnpjBase(cnpj.getCnpjBase());
		EEmpresa empresa = getDaoService().consultarObjeto(filtro);
		if (empresa == null) {
			throw new NaoEncontradoException("Empresa nao cadastrada: " + cnpj.getNoMask());
		}
		return empresa;
	}

	/** A filial do CNPJ completo dado, ou null. */
	public EFilial consultarFilial(UCpfCnpj cnpj) {
		EFilial filtro = new EFilial();
		// Filters on the full CNPJ; no match returns null instead of throwing.
		filtro.setCnpj(cnpj);
		return getDaoService().consultarObjeto(filtro);
	}

	/**
	 * Se a empresa do CNPJ tem certificado proprio de assinatura (A1, A3 ou HSM; o da nuvem fica no
	 * servidor). Empresa nao cadastrada, ou falha na consulta, da false.
	 */
	public boolean empresaTemCertificadoQuietly(UCpfCnpj cnpj) {
		try {
			EParametrosEmpresa parametros = consultar(cnpj).getParametros();
			// Null parameters, a null type and NUVEM all count as having no own certificate.
			return parametros != null && parametros.getTipoCertificado() != null
					&& parametros.getTipoCertificado() != TipoCertificado.NUVEM;
		} catch (NaoEncontradoException e) {
			// An unregistered company is an expected case, so it is logged only at debug.
			LOG.debug(e.getMessage());
			return false;
		} catch (RuntimeException e) {
			LOG.warn("Falha ao consultar o certificado da empresa " + cnpj + ": " + e.getMessage(), e);
			return false;
		}
	}
}
