/*
 * Deprecated empty subclass that behaves exactly as GeradorRespostaLoteTxt.
 */
package br.com.zenmeren.me.retorno.txt;

@Deprecated
public class GeradorRespostaLoteTxtNomeLongo extends GeradorRespostaLoteTxt {
	
}
