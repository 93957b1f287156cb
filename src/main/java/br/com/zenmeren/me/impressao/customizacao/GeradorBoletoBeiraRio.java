package br.com.zenmeren.me.impressao.customizacao;

import br.com.zenmeren.me.impressao.GeradorBoleto;

/**
 * Gerador de boleto feito normalmente, um jasper para cada fatura.
 * 
 */
public class GeradorBoletoBeiraRio extends GeradorBoleto {

}
