/*
 * Sets the Bradesco code with its check digit and punctuates the formatted digit line.
 */
package br.com.zenmeren.me.recepcao.uol.boletos;

import br.com.zenmeren.me.entidade.EBoleto;

public class CalculadorBoletoBradesco  implements CalculadorBoleto{

	@Override
	public void calcularInformacoesBoleto(EBoleto ebol) {
		ebol.setCodigoBanco("237-2");
		// Each insert index counts the earlier inserts, giving groups 5.5 5.6 5.6 1 and then the
		// rest; input shorter than 33 characters throws.
		ebol.setCodigoBarrasFormatado(
				new StringBuilder(ebol.getCodigoBarrasFormatado())
				.insert(5, ".")
				.insert(11, " ")
				.insert(17, ".")
				.insert(24, " ")
				.insert(30, ".")
				.insert(37, " ")
				.insert(39, " ").toString());
	}

}
