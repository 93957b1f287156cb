/*
 * Common view of a parsed averbação reply, success or error, exposing the document identifiers and
 * which kind it is.
 */
package br.com.zenmeren.ATMWebSvr_pkg;

public interface RetAverbacao {

	public enum TIPO_RETORNO {
		SUCESSO, ERRO;
	}

	String getNumDoc();

	String getSerieDoc();

	String getCnpjEmit();

	String getLinhaArq();


	TIPO_RETORNO getTipoRetorno();

}
