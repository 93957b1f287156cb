/*
 * Holds one payment read from a pgto/MP element: codigo from cMP, 99 when blank, and valor parsed
 * from vMP, 0 when absent.
 */
package br.com.zenmeren.cfe.dacfe;

import java.io.Serializable;

/**
 * Meio de pagamento do DACFE: codigo (TIPO_PAGAMENTO) e valor.
 */
public class PagamentoBean implements Serializable {

	private static final long serialVersionUID = 1L;

	private Integer codigo;
	private Double valor;

	public Integer getCodigo() {
		return codigo;
	}

	public void setCodigo(Integer codigo) {
		this.codigo = codigo;
	}

	public Double getValor() {
		return valor;
	}

	public void setValor(Double valor) {
		this.valor = valor;
	}
}
