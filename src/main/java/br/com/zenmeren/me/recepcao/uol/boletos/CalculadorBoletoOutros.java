/*
 * Derives the formatted digit line from the barcode. It then reads the nosso numero back out of
 * that line, and the carteira too, but only when the carteira is blank.
 */
package br.com.zenmeren.me.recepcao.uol.boletos;

import br.com.zenmeren.me.entidade.EBoleto;
import br.com.zenmeren.util.Boleto;

import org.apache.commons.lang3.StringUtils;

public class CalculadorBoletoOutros  implements CalculadorBoleto{

	@Override
	public void calcularInformacoesBoleto(EBoleto ebol) {
		ebol.setCodigoBarrasFormatado(Boleto.montaRepresentacaoNumerica(ebol.getCodigoBarras()));
		
		ebol.setNossoNumero(Boleto.getNossoNumeroFromRepresentacaoNumerica(ebol.getCodigoBarrasFormatado()));
		
		// isBlank also treats whitespace-only as missing; a carteira that is already set is kept.
		if(StringUtils.isBlank(ebol.getCarteira())) {
			ebol.setCarteira(Boleto.getCarteiraFromRepresentacaoNumerica(ebol.getCodigoBarrasFormatado()));
		}
	}

}
