/*
 * Adds an ICMSSN201 group with the fixed CSOSN 201 and the static orig. It fills substitution-tax
 * fields from the static values of ComplementadorICMSProduto, then throws IllegalStateException on
 * every call, so no call returns normally.
 */
package br.com.zenmeren.me.orderprocessor.complementadores.impl;

import br.com.zenmeren.me.orderprocessor.complementadores.IComplementoProduto;
import br.com.zenmeren.me.orderprocessor.complementadores.IDeterminadorICMSFromCST;
import br.com.zenmeren.nfe.TNFe.InfNFe.Det.Imposto.ICMS;
import br.com.zenmeren.nfe.TNFe.InfNFe.Det.Imposto.ICMS.ICMSSN201;
import br.com.zenmeren.nfe.TNFe.InfNFe.Det.Imposto.ICMS.ICMSSN201.CSOSN;
import br.com.zenmeren.nfe.TNFe.InfNFe.Det.Imposto.ICMS.ICMSSN201.ModBCST;
import br.com.zenmeren.util.Numero;

import java.math.RoundingMode;

import static br.com.zenmeren.me.orderprocessor.complementadores.ComplementadorICMSProduto.orig;
import static br.com.zenmeren.me.orderprocessor.complementadores.ComplementadorICMSProduto.pICMSST;
import static br.com.zenmeren.me.orderprocessor.complementadores.ComplementadorICMSProduto.pMVAST;
import static br.com.zenmeren.me.orderprocessor.complementadores.ComplementadorICMSProduto.pRedBCST;
import static br.com.zenmeren.me.orderprocessor.complementadores.ComplementadorICMSProduto.vBCST;
import static br.com.zenmeren.me.orderprocessor.complementadores.ComplementadorICMSProduto.vICMSST;

/**
 * CSOSN 201.
 * Tributada pelo Simples Nacional com permissao de credito e com cobranca do ICMS por substituicao tributaria.
 */
public class DeterminadorICMSSNFromCSOSN201 implements IDeterminadorICMSFromCST {
	
	@Override
	public void preencherICMS(IComplementoProduto compl, ICMS icms, RoundingMode roundingMode) {
		ICMSSN201 icmssn201 = icms.addNewICMSSN201();		
		icmssn201.setOrig(orig);
		icmssn201.setCSOSN(CSOSN.X_201);
		// compl must carry an ST base mode, because toString on a null mode throws
		// NullPointerException before any ST field is set. MVA and reduction below are checked for
		// null, but this mode is not.
		icmssn201.setModBCST(ModBCST.Enum.forString(compl.getIcmsModBCST().toString()));
		
		if(pMVAST != null) {
			icmssn201.setPMVAST(Numero.decimais(pMVAST, 4, roundingMode));			
		}
		if(pRedBCST != null) {
			icmssn201.setPRedBCST(Numero.decimais(pRedBCST, 4, roundingMode));			
		}
		// Amounts use 2 decimal places and the ST rate uses 4, the same scales used for the
		// matching fields of the CST 90 group.
		icmssn201.setVBCST(Numero.decimais(vBCST, 2, roundingMode));
		icmssn201.setPICMSST(Numero.decimais(pICMSST, 4, roundingMode));
		icmssn201.setVICMSST(Numero.decimais(vICMSST, 2, roundingMode));

		// The group was already added to icms by addNewICMSSN201 and filled above, so a caller
		// that catches this exception is left with that filled group inside icms.
		throw new IllegalStateException("Tributacao de CSOSN 201 ainda nao foi implementada");
	}
}
