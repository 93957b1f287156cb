package br.com.zenmeren.nfe.negocio;

import br.com.zenmeren.afp.FactoryUtil;
import br.com.zenmeren.nfe.entidade.ECliente;
import br.com.zenmeren.nfe.entidade.EUnidadeCliente;
import br.com.zenmeren.util.UCpfCnpj;

import java.util.LinkedHashSet;
import java.util.Set;

import org.apache.commons.lang3.StringUtils;

/**
 * Negocio dos clientes que recebem os documentos por e-mail.
 */
public class NCliente extends ObjetoNegocio<ECliente> {

	private static final long serialVersionUID = -4651377218373591813L;

	public static NCliente getInstance() {
		return FactoryUtil.getFactory().get(NCliente.class);
	}

	/**
	 * Os e-mails do cliente do documento dado: o administrativo e, das unidades desse documento, o
	 * principal e as copias.
	 */
	public Set<String> getEmailsClientes(UCpfCnpj documento) {
		// LinkedHashSet drops an address repeated across the administrative, main and copy lists
		// and keeps insertion order, administrative first.
		Set<String> emails = new LinkedHashSet<String>();
		if (documento == null) {
			return emails;
		}
		ECliente filtro = new ECliente();
		// The client is found by the CNPJ root, so every branch with that root resolves to the
		// same client.
		filtro.setCpfCnpjBase(documento.getCnpjBase().getNoMask());
		ECliente cliente = getDaoService().consultarObjeto(filtro);
		if (cliente == null) {
			return emails;
		}
		adicionar(emails, cliente.getEmailAdministrativo());
		for (EUnidadeCliente unidade : cliente.getUnidades()) {
			// Only units whose full unmasked CNPJ equals the document's add their e-mails.
			if (documento.getNoMask().equals(unidade.getCnpjUnidade())) {
				adicionar(emails, unidade.getEmailPrincipal());
				adicionar(emails, unidade.getEmailsCopias());
			}
		}
		return emails;
	}

	/** Cada e-mail de uma lista separada por virgulas. */
	private static void adicionar(Set<String> emails, String lista) {
		if (StringUtils.isNotBlank(lista)) {
			for (String email : lista.split(",")) {
				if (StringUtils.isNotBlank(email)) {
					// Trimmed before adding, so " a@x" and "a@x" count once; "a@x, ,b@x" yields
					// a@x and b@x.
					emails.add(email.trim());
				}
			}
		}
	}
}
