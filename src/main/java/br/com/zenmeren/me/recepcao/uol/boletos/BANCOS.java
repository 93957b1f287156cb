/*
 * Associates bank codes with the calculator that completes a boleto for that bank. The static
 * lookup scans the constants in declaration order and falls back to OUTROS when no code matches.
 * Each constant holds one calculator instance, which every lookup shares.
 */
package br.com.zenmeren.me.recepcao.uol.boletos;

import br.com.zenmeren.me.entidade.EBoleto;

public enum BANCOS {
	HSBC("399", new CalculadorBoletoHSBC()),
	SANTANDER("033", new CalculadorBoletoSantander()),
	ITAU("341", new CalculadorBoletoItau()),
	BRADESCO("237", new CalculadorBoletoBradesco()),
	OUTROS("", new CalculadorBoletoOutros());
	
	private final String codigoBanco;
	private final CalculadorBoleto calculadorBoleto;
	private BANCOS(String codigoBanco, CalculadorBoleto calculadorBoleto) {
		this.codigoBanco = codigoBanco;
		this.calculadorBoleto = calculadorBoleto;
	}
	
	public static CalculadorBoleto getCalculadorBoleto(EBoleto eBoleto){
		for (BANCOS banco : values()) {
			// The match is exact: an empty code selects OUTROS here, and "237-2" matches no
			// constant.
			if(eBoleto.getCodigoBanco().equals(banco.getCodigoBanco())) {
				return banco.getCalculadorBoleto();
			}
		}
		
		return OUTROS.getCalculadorBoleto();
	}
	
	public String getCodigoBanco() {
		return codigoBanco;
	}

	public CalculadorBoleto getCalculadorBoleto() {
		return calculadorBoleto;
	}
	
}
