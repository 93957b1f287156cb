package br.com.zenmeren.http.integrador.enums;

/**
 * Tipo do integrador HTTP (chave INTEGRADOR_HTTP_TIPO): PADRAO recebe o JSON do TXT simplificado; SOVOS
 * recebe os documentos JSON Sovos (venda, cancelamento, inutilizacao), na versao 2 do protocolo.
 */
public enum TipoIntegracaoHttp {

	PADRAO(VersaoIntegracaoHttp.V1),
	/**
	 * Only SOVOS changes the file prefix in the integrator; any other type writes simplhttp files.
	 */
	SOVOS(VersaoIntegracaoHttp.V2);

	private final VersaoIntegracaoHttp versao;

	private TipoIntegracaoHttp(VersaoIntegracaoHttp versao) {
		this.versao = versao;
	}

	public VersaoIntegracaoHttp getVersao() {
		return versao;
	}
}
