package br.com.zenmeren.dfeholder.cte;

import br.com.zenmeren.dfeholder.DFeHolder;
import br.com.zenmeren.util.UCpfCnpj;

/**
 * CT-e: o documento e os participantes do transporte.
 */
public interface CTeHolder extends DFeHolder {

	/**
	 * Transport parties besides emitter and recipient, each held as UCpfCnpj.
	 */
	UCpfCnpj getCpfCnpjTomador();

	UCpfCnpj getCpfCnpjRecebedor();

	UCpfCnpj getCpfCnpjRemetente();

	UCpfCnpj getCpfCnpjExpedidor();
}
