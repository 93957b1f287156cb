package br.com.zenmeren.dfeholder.nfe;

import br.com.zenmeren.dfeholder.DFeHolder;
import br.com.zenmeren.util.UCpfCnpj;

/**
 * NF-e/NFC-e: o documento e o transportador.
 */
public interface NFeHolder extends DFeHolder {

	/**
	 * The carrier may be a CPF or a CNPJ, since UCpfCnpj holds either.
	 */
	UCpfCnpj getCpfCnpjTransportador();
}
