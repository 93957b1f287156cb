package br.com.zenmeren.me.orderprocessor.complementadores.impl;

import br.com.zenmeren.me.orderprocessor.complementadores.IComplementoProduto;
import br.com.zenmeren.me.orderprocessor.complementadores.IDeterminadorICMSFromCST;
import br.com.zenmeren.nfe.TNFe.InfNFe.Det.Imposto.ICMS;

import java.math.RoundingMode;

/**
 * CSOSN 202.
 * Tributada pelo Simples Nacional sem permissao de credito e com cobranca do ICMS por substituicao tributaria.
  */
public class DeterminadorICMSSNFromCSOSN202 implements IDeterminadorICMSFromCST {
	
	/**
	 * Always throws IllegalStateException; nothing is added to the ICMS element, so CSOSN 202
	 * cannot be emitted through this class.
	 */
	@Override
	public void preencherICMS(IComplementoProduto compl, ICMS icms, RoundingMode roundingMode) {
		throw new IllegalStateException("Tributacao de CSOSN 202 ainda nao foi implementada");
	}
}
