/*
 * Adds an ICMSSN101 group (Simples Nacional with credit) to the item's ICMS, with the fixed CSOSN
 * 101 and the origin from the static orig field of ComplementadorICMSProduto.
 */
package br.com.zenmeren.me.orderprocessor.complementadores.impl;

import br.com.zenmeren.me.orderprocessor.complementadores.IComplementoProduto;
import br.com.zenmeren.me.orderprocessor.complementadores.IDeterminadorICMSFromCST;
import br.com.zenmeren.nfe.TNFe.InfNFe.Det.Imposto.ICMS;
import br.com.zenmeren.nfe.TNFe.InfNFe.Det.Imposto.ICMS.ICMSSN101;
import br.com.zenmeren.nfe.TNFe.InfNFe.Det.Imposto.ICMS.ICMSSN101.CSOSN;
import br.com.zenmeren.util.Numero;

import java.math.RoundingMode;

import static br.com.zenmeren.me.orderprocessor.complementadores.ComplementadorICMSProduto.orig;
import static br.com.zenmeren.me.orderprocessor.complementadores.ComplementadorICMSProduto.pICMSST;
import static br.com.zenmeren.me.orderprocessor.complementadores.ComplementadorICMSProduto.vICMSST;

/**
 * CSOSN 101.
 * Tributada pelo Simples Nacional com permissao de credito.
 */
public class DeterminadorICMSSNFromCSOSN101 implements IDeterminadorICMSFromCST {
	
	@Override
	public void preencherICMS(IComplementoProduto compl, ICMS icms, RoundingMode roundingMode) {
		ICMSSN101 icmssn101 = icms.addNewICMSSN101();		
		icmssn101.setOrig(orig);
		icmssn101.setCSOSN(CSOSN.X_101);
		// The credit rate and credit value are taken from the static ST rate and ST value, pICMSST
		// and vICMSST, both at 2 decimal places.
		icmssn101.setPCredSN(Numero.decimais(pICMSST, 2, roundingMode));
		icmssn101.setVCredICMSSN(Numero.decimais(vICMSST, 2, roundingMode));
	}
}
