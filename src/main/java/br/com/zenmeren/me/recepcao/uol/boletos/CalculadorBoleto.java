/*
 * Contract for bank-specific steps that rewrite a boleto's fields in place.
 */
package br.com.zenmeren.me.recepcao.uol.boletos;

import br.com.zenmeren.me.entidade.EBoleto;

public interface CalculadorBoleto {
	void calcularInformacoesBoleto(EBoleto boleto);
}
