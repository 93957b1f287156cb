/*
 * Contract for the request built by EConsMDFeNaoEnc_1_00, exposing its version, environment, CNPJ,
 * UF and serialized XML.
 */
package br.com.zenmeren.mdfe_1_00.entidade.xbean;

import br.com.zenmeren.dfeholder.enums.TIPO_AMBIENTE;
import br.com.zenmeren.dfeholder.enums.VERSAO_ME;
import br.com.zenmeren.util.UCpfCnpj;
import br.com.zenmeren.util.UF;

public interface ConsMDFeNaoEnc {

	VERSAO_ME getVersao();

	void setVersao (String versao);

	TIPO_AMBIENTE getTpAmb();
	
	UCpfCnpj getCnpj();

	UF getUf();

	String getXmlText();

}
