package br.com.zenmeren.me.entidade.envelope.sat;

import org.apache.commons.lang3.StringUtils;

/**
 * Funcoes do SAT. Os dois primeiros digitos do codigo de retorno (EEEEE) dizem a funcao que o
 * gerou: 06xxx venda, 07xxx cancelamento, 08xxx consulta, 09xxx teste fim a fim, 10xxx status
 * operacional, 11xxx consulta de numero de sessao.
 */
public enum COMANDO_SAT {

	ENVIAR_VENDA("06", true),
	CANCELAR_ULTIMA_VENDA("07", true),
	CONSULTAR_SAT("08", false),
	TESTAR_FIM_A_FIM("09", false),
	CONSULTAR_STATUS_OPERACIONAL("10", false),
	CONSULTAR_NUMERO_SESSAO("11", false);

	/**
	 * Two digits matched against the start of a return code.
	 */
	private final String prefixoCodigo;

	private final boolean relevante;

	private COMANDO_SAT(String prefixoCodigo, boolean relevante) {
		this.prefixoCodigo = prefixoCodigo;
		this.relevante = relevante;
	}

	/**
	 * @return o comando que gerou o codigo de retorno dado, ou null quando o codigo nao e de
	 *         nenhum deles
	 */
	public static COMANDO_SAT get(String codSAT) {
		// Blank input returns null. The code is trimmed and only its leading two digits matter, so
		// " 07001 " maps to CANCELAR_ULTIMA_VENDA. "6000" and "12000" match nothing and return
		// null.
		if (StringUtils.isNotBlank(codSAT)) {
			String codigo = codSAT.trim();
			for (COMANDO_SAT comando : values()) {
				if (codigo.startsWith(comando.prefixoCodigo)) {
					return comando;
				}
			}
		}
		return null;
	}

	/** Venda ou cancelamento: os comandos que emitem um documento. */
	public boolean isRelevante() {
		return relevante;
	}
}
