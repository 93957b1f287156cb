/*
 * Same CFe JSON extraction as its parent class, reporting version CFE_0_08 instead.
 */
package br.com.zenmeren.me.recepcao.sefaz;

import br.com.zenmeren.dfeholder.enums.VERSAO_ME;

public class PreConversorEnvioCFeV008JsonToXmlSefaz extends PreConversorEnvioCFeJsonToXmlSefaz {

	@Override
	public VERSAO_ME getVersaoME() {
		return VERSAO_ME.CFE_0_08;
	}
}
