/*
 * Read-only contract for a carrier's corporate name and CPF/CNPJ.
 */
package br.com.zenmeren.me;

import br.com.zenmeren.util.UCpfCnpj;

public interface ITransportador {
    String getRazaoSocialTransp();
    UCpfCnpj getCpfCnpjTransp();
}
