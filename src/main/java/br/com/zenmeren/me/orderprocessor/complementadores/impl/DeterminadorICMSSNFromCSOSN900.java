/*
 * Handles CSOSN 900 by adding nothing to icms and always throwing IllegalStateException, so any
 * item that reaches this class fails with that exception.
 */
package br.com.zenmeren.me.orderprocessor.complementadores.impl;

import br.com.zenmeren.me.orderprocessor.complementadores.IComplementoProduto;
import br.com.zenmeren.me.orderprocessor.complementadores.IDeterminadorICMSFromCST;
import br.com.zenmeren.nfe.TNFe.InfNFe.Det.Imposto.ICMS;

import java.math.RoundingMode;

public class DeterminadorICMSSNFromCSOSN900 implements IDeterminadorICMSFromCST {
	
	@Override
	public void preencherICMS(IComplementoProduto compl, ICMS icms, RoundingMode roundingMode) {
		throw new IllegalStateException("Tributacao de CSOSN 900 ainda nao foi implementada");
	}
}
