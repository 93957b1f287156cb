/*
 * Leaves the boleto unchanged; Santander boletos get no extra calculation.
 */
package br.com.zenmeren.me.recepcao.uol.boletos;

import br.com.zenmeren.me.entidade.EBoleto;

public class CalculadorBoletoSantander  implements CalculadorBoleto{

	@Override
	public void calcularInformacoesBoleto(EBoleto ebol) {
	}

}
