package br.com.zenmeren.me.recepcao.json;

import br.com.zenmeren.dfeholder.enums.VERSAO_ME;

/**
 * Pre-Conversor da inutilizacao de NFC-e do formato JSON Oobj para o XML Oobj: o da NF-e, com o
 * modelo 65 quando o JSON nao traz o modelo.
 */
public class PreConversorInutNfceJsonOobjToXmlOobj extends PreConversorInutNfeJsonOobjToXmlOobj {

	/**
	 * The parent reads this to default versao and mod; everything else is inherited unchanged.
	 */
	@Override
	public VERSAO_ME getVersaoME() {
		return VERSAO_ME.NFCE_4_00;
	}
}
