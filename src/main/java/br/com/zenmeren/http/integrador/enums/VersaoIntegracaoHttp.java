package br.com.zenmeren.http.integrador.enums;

/**
 * Versao do protocolo do integrador HTTP: V2 acrescenta o cabecalho de autenticacao e as tentativas
 * de envio e de resposta ({@link br.com.zenmeren.http.integrador.v2.HttpConfigV2}).
 */
public enum VersaoIntegracaoHttp {
	/**
	 * Each TipoIntegracaoHttp constant fixes its version in its constructor.
	 */
	V1, V2
}
