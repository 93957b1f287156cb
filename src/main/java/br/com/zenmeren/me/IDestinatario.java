/*
 * Read-only contract for recipient data such as names, tax ids, state, city code, address, phone
 * and the CNPJs for email.
 */
package br.com.zenmeren.me;

import br.com.zenmeren.util.UCpfCnpj;
import br.com.zenmeren.util.UF;

import java.util.List;

public interface IDestinatario{
	String getRazaoSocialDest();
	UCpfCnpj getCnpjDest();
	UCpfCnpj getCpfDest();
	UF getUfDestinatario();
	Integer getCodigoMunicipioDest();
	List<UCpfCnpj> getCnpjDestinatariosEmail();

	String getEnderecoDestUmaLinha();
	String getTelefoneDest();
	/**
	 * The default gives null, so only implementers that have a foreign id need to override it.
	 */
	default String getIdEstrangeiro(){
		return null;
	};
}
