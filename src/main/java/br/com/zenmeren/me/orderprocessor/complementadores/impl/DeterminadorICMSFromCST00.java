/*
 * Fills the ICMS00 group of an NF-e item's ICMS element. It reads shared values that must already
 * be computed for the current item in the static fields of ComplementadorICMSProduto (orig, vBC,
 * pICMS and vICMS), along with per-item data from compl. The FCP pair is the only part derived
 * here, and it is built from the shared vBC.
 */
package br.com.zenmeren.me.orderprocessor.complementadores.impl;

import br.com.zenmeren.me.orderprocessor.complementadores.ComplementadorICMSProduto;
import br.com.zenmeren.me.orderprocessor.complementadores.IComplementoProduto;
import br.com.zenmeren.me.orderprocessor.complementadores.IDeterminadorICMSFromCST;
import br.com.zenmeren.nfe.TNFe;
import br.com.zenmeren.util.Numero;

import java.math.BigDecimal;
import java.math.RoundingMode;

public class DeterminadorICMSFromCST00 implements IDeterminadorICMSFromCST {

    @Override
    public void preencherICMS(IComplementoProduto compl, TNFe.InfNFe.Det.Imposto.ICMS icms, RoundingMode roundingMode) {
        // The group is added before any check, so every call leaves an ICMS00 child in icms, even
        // when the optional inputs are null.
        TNFe.InfNFe.Det.Imposto.ICMS.ICMS00 icms00 = icms.addNewICMS00();
        if (compl.getIcmsOrig() != null) {
            icms00.setOrig(ComplementadorICMSProduto.orig);
        }
        icms00.setCST(TNFe.InfNFe.Det.Imposto.ICMS.ICMS00.CST.X_00);
        if (compl.getIcmsModBC() != null) {
            icms00.setModBC(TNFe.InfNFe.Det.Imposto.ICMS.ICMS00.ModBC.Enum.forString(compl.getIcmsModBC().toString()));
        }
        icms00.setVBC(Numero.decimais(ComplementadorICMSProduto.vBC, 2, roundingMode));
        icms00.setPICMS(Numero.decimais(ComplementadorICMSProduto.pICMS, 2, roundingMode));
        icms00.setVICMS(Numero.decimais(ComplementadorICMSProduto.vICMS, 2, roundingMode));
        BigDecimal pFCP = Numero.retornaValorBigDecimal(compl.getIcmsPFCP());
        if (pFCP != null) {
            icms00.setPFCP(Numero.decimais(pFCP, 2, roundingMode));
            // Example: a vBC of 1000.00 and a pFCP of 2 give 2/100 = 0.02, so vFCP is 20.00.
            // Dividing by 100 always terminates, so divide needs no MathContext here.
            BigDecimal vFCP = ComplementadorICMSProduto.vBC.multiply(pFCP.divide(BigDecimal.valueOf(100)));
            icms00.setVFCP(Numero.decimais(vFCP, 2, roundingMode));
        }
    }

}
