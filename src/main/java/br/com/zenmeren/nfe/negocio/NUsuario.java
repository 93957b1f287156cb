package br.com.zenmeren.nfe.negocio;

import br.com.zenmeren.afp.FactoryUtil;
import br.com.zenmeren.nfe.entidade.EUsuario;
import br.com.zenmeren.util.UCpfCnpj;

import java.util.ArrayList;
import java.util.Collections;
import java.util.List;

/**
 * Negocio dos usuarios.
 */
public class NUsuario extends ObjetoNegocio<EUsuario> {

	private static final long serialVersionUID = 6623092757160569452L;

	public static NUsuario getInstance() {
		return FactoryUtil.getFactory().get(NUsuario.class);
	}

	/**
	 * Os e-mails dos usuarios com o alerta de documentos fiscais recebidos que tem acesso a filial
	 * do CNPJ dado.
	 */
	@SuppressWarnings("unchecked")
	public List<String> listarEmailsUsuariosComAlertaDocumentosFiscaisRecebidos(UCpfCnpj cnpj) {
		// A null CNPJ gives an immutable empty list, unlike the mutable copy returned otherwise.
		if (cnpj == null) {
			return Collections.emptyList();
		}
		// distinct lists a user once even when several of their accessible branches match; the
		// filter is the unmasked full CNPJ.
		List<?> lista = getDaoService().executarJpaql("select distinct u.email from EUsuario u join u.filiaisComAcesso f "
				+ "where u.alertaDocumentosFiscaisRecebidos = true and u.email is not null and f.cnpjString = :cnpj",
				Collections.singletonMap("cnpj", cnpj.getNoMask())).getList();
		// Copied into a new ArrayList so callers may modify the result.
		return new ArrayList<String>((List<String>) lista);
	}

	/**
	 * Os e-mails dos usuarios com o alerta de documentos rejeitados que tem acesso a filial do CNPJ
	 * dado.
	 */
	@SuppressWarnings("unchecked")
	public List<String> listarEmailsUsuariosComAlertaRejeitados(UCpfCnpj cnpj) {
		if (cnpj == null) {
			return Collections.emptyList();
		}
		List<?> lista = getDaoService().executarJpaql("select distinct u.email from EUsuario u join u.filiaisComAcesso f "
				+ "where u.alertaRejeitados = true and u.email is not null and f.cnpjString = :cnpj",
				Collections.singletonMap("cnpj", cnpj.getNoMask())).getList();
		return new ArrayList<String>((List<String>) lista);
	}
}
