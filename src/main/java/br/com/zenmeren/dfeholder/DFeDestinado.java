/*
 * Gives access to the CPF or CNPJ of a document's recipient.
 */
package br.com.zenmeren.dfeholder;

import br.com.zenmeren.util.UCpfCnpj;

/**
 * Documento com destinatario.
 */
public interface DFeDestinado {

	UCpfCnpj getCpfCnpjDestinatario();
}
