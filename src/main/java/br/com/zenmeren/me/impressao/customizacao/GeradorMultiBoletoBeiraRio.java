package br.com.zenmeren.me.impressao.customizacao;

/**
 * Gerador de boleto que possui apenas um jasper com múltiplos boletos.
 * 
 */
public final class GeradorMultiBoletoBeiraRio extends AbstractGeradorMultiBoleto {

}
