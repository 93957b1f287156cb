/*
 * Extends ProcEventoDFe with DocDest, EmailDest and ChDFePend accessors for NFe events.
 */
package br.com.zenmeren.me.entidade.evento;

import br.com.zenmeren.util.UCpfCnpj;

public interface ProcEventoNFe extends ProcEventoDFe {
	UCpfCnpj getDocDest();
	String getEmailDest();
	String[]  getChDFePend();

}
