package oobj.nfe.util;

import br.com.zenmeren.util.DadosCertCliente;
import br.com.zenmeren.util.UCpfCnpj;

import oobj.nfe.util.exception.CertificadoNaoLocalizadoException;
import oobj.nfe.util.exception.CertificadoVencidoException;

/**
 * Sabe onde esta o certificado de cliente de um emitente.
 */
public interface LocalizadorCertCliente {

	/**
	 * Both exceptions are unchecked; they are declared to show callers the expected failures.
	 */
	DadosCertCliente localizarDadosCert(UCpfCnpj cnpj) throws CertificadoNaoLocalizadoException, CertificadoVencidoException;
}
