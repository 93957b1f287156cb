/*
 * Fills the ICMS60 group with ICMS retained earlier by substitution, using the shared vBCST as the
 * retained base and compl's pST as its rate. The CST is parsed from the shared cst string. Items
 * with a destination ST base are skipped entirely.
 */
package br.com.zenmeren.me.orderprocessor.complementadores.impl;

import br.com.zenmeren.me.orderprocessor.complementadores.ComplementadorICMSProduto;
import br.com.zenmeren.me.orderprocessor.complementadores.IComplementoProduto;
import br.com.zenmeren.me.orderprocessor.complementadores.IDeterminadorICMSFromCST;
import br.com.zenmeren.nfe.TNFe;
import br.com.zenmeren.util.Numero;

import java.math.BigDecimal;
import java.math.RoundingMode;

public class DeterminadorICMSFromCST60 implements IDeterminadorICMSFromCST {

    private Numero numeroUtils = new Numero();

    @Override
    public void preencherICMS(IComplementoProduto compl, TNFe.InfNFe.Det.Imposto.ICMS icms, RoundingMode roundingMode) {
        if (compl.getIcmsVBCSTDest() != null) {
            return;
        }
        TNFe.InfNFe.Det.Imposto.ICMS.ICMS60 icms60 = icms.addNewICMS60();
        if (compl.getIcmsOrig() != null) {
            icms60.setOrig(ComplementadorICMSProduto.orig);
        }
        icms60.setCST(TNFe.InfNFe.Det.Imposto.ICMS.ICMS60.CST.Enum.forString(ComplementadorICMSProduto.cst));
        BigDecimal pST = numeroUtils.retornaValorBigDecimal(compl.getIcmsPST());
        // The three retained values are written together or not at all, since both the base and
        // the rate must be present.
        if (ComplementadorICMSProduto.vBCST != null && pST != null) {
            icms60.setVBCSTRet(Numero.decimais(ComplementadorICMSProduto.vBCST, 2, roundingMode));
            icms60.setPST(Numero.decimais(pST, 2, roundingMode));
            // Example: a vBCST of 200.00 and a pST of 18 give 200.00 × 0.18 = 36.00.
            BigDecimal vICMSSTRet = ComplementadorICMSProduto.vBCST.multiply(pST.divide(BigDecimal.valueOf(100)));
            icms60.setVICMSSTRet(Numero.decimais(vICMSSTRet, 2, roundingMode));
        }
    }

}
