/*
 * Fills the ICMS51 group, in which part of the operation's ICMS may be deferred. It reads vBC,
 * pICMS, vICMS and pRedBC from ComplementadorICMSProduto. When compl has a deferral percentage, it
 * splits vICMS into vICMSOp, vICMSDif and the remaining vICMS, and writes the remainder back to
 * the shared field. Any code that reads ComplementadorICMSProduto.vICMS after this call sees the
 * reduced value, and a second call for the same item would subtract again.
 */
package br.com.zenmeren.me.orderprocessor.complementadores.impl;

import br.com.zenmeren.me.orderprocessor.complementadores.ComplementadorICMSProduto;
import br.com.zenmeren.me.orderprocessor.complementadores.IComplementoProduto;
import br.com.zenmeren.me.orderprocessor.complementadores.IDeterminadorICMSFromCST;
import br.com.zenmeren.nfe.TNFe;
import br.com.zenmeren.util.Numero;

import java.math.BigDecimal;
import java.math.RoundingMode;

import org.apache.commons.lang3.StringUtils;

public class DeterminadorICMSFromCST51 implements IDeterminadorICMSFromCST {

    @Override
    public void preencherICMS(IComplementoProduto compl, TNFe.InfNFe.Det.Imposto.ICMS icms, RoundingMode roundingMode) {
        TNFe.InfNFe.Det.Imposto.ICMS.ICMS51 icms51 = icms.addNewICMS51();
        if (compl.getIcmsOrig() != null) {
            icms51.setOrig(ComplementadorICMSProduto.orig);
        }
        icms51.setCST(TNFe.InfNFe.Det.Imposto.ICMS.ICMS51.CST.X_51);
        if (compl.getIcmsModBC() != null) {
            icms51.setModBC(TNFe.InfNFe.Det.Imposto.ICMS.ICMS51.ModBC.Enum.forString(compl.getIcmsModBC().toString()));
        }
        // BigDecimal.equals also compares scale, so only a zero of scale 0 skips this block; a
        // value of 0.00 enters it.
        if (!BigDecimal.ZERO.equals(ComplementadorICMSProduto.pICMS)) {
            // sem reducao (nula) o pRedBC fica de fora, e nao como elemento nulo
            if (ComplementadorICMSProduto.pRedBC != null && !BigDecimal.ZERO.equals(ComplementadorICMSProduto.pRedBC)) {
                icms51.setPRedBC(Numero.decimais(ComplementadorICMSProduto.pRedBC, 4, roundingMode));
            }
            icms51.setVBC(Numero.decimais(ComplementadorICMSProduto.vBC, 2, roundingMode));
            icms51.setPICMS(Numero.decimais(ComplementadorICMSProduto.pICMS, 4, roundingMode));
            // vICMSOp records the full amount before the deferred part is subtracted below.
            BigDecimal vIcmsOp = ComplementadorICMSProduto.vICMS;
            icms51.setVICMSOp(Numero.decimais(vIcmsOp, 2, roundingMode));
            BigDecimal pDif = Numero.retornaValorBigDecimal(compl.getIcmsPDif());
            if (pDif != null) {
                // Example: a vICMS of 180.00 and a pDif of 33.33 give 180.00 × 0.3333 = 59.994,
                // written as 59.99 under HALF_UP. The shared vICMS then becomes 120.006, written
                // as 120.01.
                BigDecimal vICMSDif = ComplementadorICMSProduto.vICMS.multiply(pDif.divide(BigDecimal.valueOf(100)));
                icms51.setPDif(Numero.decimais(pDif, 4, roundingMode));
                icms51.setVICMSDif(Numero.decimais(vICMSDif, 2, roundingMode));
                // the deferred amount is taken off the shared ICMS value
                ComplementadorICMSProduto.vICMS = ComplementadorICMSProduto.vICMS.subtract(vICMSDif);
            }
            icms51.setVICMS(Numero.decimais(ComplementadorICMSProduto.vICMS, 2, roundingMode));
        }
        // cBenefRBC is written even when the rate block above was skipped.
        if (StringUtils.isNotBlank(ComplementadorICMSProduto.cBenefRBC)) {
            icms51.setCBenefRBC(ComplementadorICMSProduto.cBenefRBC);
        }
    }

}
