/*
 * Adds an ICMSSN500 group with the fixed CSOSN 500 and the static orig. It fills the retained-ST
 * base, rate and value only when both the static vBCST and the rate parsed from compl are present.
 */
package br.com.zenmeren.me.orderprocessor.complementadores.impl;

import br.com.zenmeren.me.orderprocessor.complementadores.IComplementoProduto;
import br.com.zenmeren.me.orderprocessor.complementadores.IDeterminadorICMSFromCST;
import br.com.zenmeren.nfe.TNFe.InfNFe.Det.Imposto.ICMS;
import br.com.zenmeren.nfe.TNFe.InfNFe.Det.Imposto.ICMS.ICMSSN500;
import br.com.zenmeren.nfe.TNFe.InfNFe.Det.Imposto.ICMS.ICMSSN500.CSOSN;
import br.com.zenmeren.util.Numero;

import java.math.BigDecimal;
import java.math.RoundingMode;

import static br.com.zenmeren.me.orderprocessor.complementadores.ComplementadorICMSProduto.orig;
import static br.com.zenmeren.me.orderprocessor.complementadores.ComplementadorICMSProduto.vBCST;

/**
 * CSOSN 500.
 * ICMS cobrado anteriormente por substituicao tributaria (substituido) ou por antecipacao.
 */
public class DeterminadorICMSSNFromCSOSN500 implements IDeterminadorICMSFromCST {
	private Numero numeroUtils = new Numero();
	
	@Override
	public void preencherICMS(IComplementoProduto compl, ICMS icms, RoundingMode roundingMode) {
		ICMSSN500 icmssn500 = icms.addNewICMSSN500();
		icmssn500.setOrig(orig);
		icmssn500.setCSOSN(CSOSN.X_500);
		BigDecimal pST = numeroUtils.retornaValorBigDecimal(compl.getIcmsPST());
		if (vBCST != null && pST != null) {
			icmssn500.setVBCSTRet(Numero.decimais(vBCST, 2, roundingMode));
			icmssn500.setPST(Numero.decimais(pST, 2, roundingMode));
			
			// Computed from the unrounded base and rate and rounded once at the end. For example,
			// vBCST 200.00 and pST 18 give 200.00 × 0.18 = 36.0000, written as 36.00. Division by
			// 100 always terminates, so this divide without a MathContext cannot throw.
			BigDecimal vICMSSTRet = vBCST.multiply(pST.divide(BigDecimal.valueOf(100)));
			icmssn500.setVICMSSTRet(Numero.decimais(vICMSSTRet, 2, roundingMode));
		}
	}
}
