/*
 * Stand-in da biblioteca TEF Freedom (org.freedom.tef): tipos dos campos que o driver dedicado entrega ao
 * listener (acao ARMAZENAR), com o codigo numerico de cada um. So os campos que o conector TEF do totem le
 * (comprovantes, data e autorizacao: 105 e 135 no nome do arquivo de pagamento) e os que o pedido do totem
 * le do arquivo de pagamento (modalidade 100, bandeira 132).
 */
package org.freedom.tef.driver.dedicate;

public enum TypeFields {
	MODALIDADE_PAGAMENTO(100), DATA_HORA_TRANSACAO(105), VOUCHER_TEF(121), VOUCHER_TEF_TWO(122), BANDEIRA(132),
	CODIGO_AUTORIZACAO(135);

	private final int code;

	private TypeFields(int code) {
		this.code = code;
	}

	public int code() {
		return code;
	}
}
