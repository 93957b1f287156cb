package br.com.zenmeren.nfe.danfe.geradores.texto;

import br.com.zenmeren.dame.ConfigDame;

/**
 * DANFC-e em texto da NFC-e 3.10: o leiaute e o da 4.00; os pagamentos da 3.10 (pag sem detPag) e a falta
 * de troco sao lidos pelo preenchimento comum.
 */
public class GeradorDanfceTextoV3_10 extends GeradorDanfceTextoV4_00 {

	/**
	 * No overrides. The pag fallback without detPag and a zero troco come from the 4.00
	 * preencherBean.
	 */
	public GeradorDanfceTextoV3_10(ConfigDame config) {
		super(config);
	}
}
