/*
 * Fills the ICMS20 group, which carries a base-reduction percentage, from shared fields of
 * ComplementadorICMSProduto and from compl. Unlike the CST00 handler, orig is converted here from
 * compl's own value. The desoneration fields and the FCP trio are optional blocks, each gated by
 * its own condition. The FCP amounts are computed from compl's vBCFCP, not from the shared vBC.
 */
package br.com.zenmeren.me.orderprocessor.complementadores.impl;

import br.com.zenmeren.me.orderprocessor.complementadores.ComplementadorICMSProduto;
import br.com.zenmeren.me.orderprocessor.complementadores.IComplementoProduto;
import br.com.zenmeren.me.orderprocessor.complementadores.IDeterminadorICMSFromCST;
import br.com.zenmeren.nfe.TNFe;
import br.com.zenmeren.nfe.Torig;
import br.com.zenmeren.util.Numero;

import java.math.BigDecimal;
import java.math.RoundingMode;

import org.apache.commons.lang.StringUtils;

public class DeterminadorICMSFromCST20 implements IDeterminadorICMSFromCST {

    @Override
    public void preencherICMS(IComplementoProduto compl, TNFe.InfNFe.Det.Imposto.ICMS icms, RoundingMode roundingMode) {
        TNFe.InfNFe.Det.Imposto.ICMS.ICMS20 icms20 = icms.addNewICMS20();
        if (compl.getIcmsOrig() != null) {
            // The origin comes from compl's getter, converted through its string form, not from
            // the shared orig field.
            icms20.setOrig(Torig.Enum.forString(compl.getIcmsOrig().toString()));
        }
        icms20.setCST(TNFe.InfNFe.Det.Imposto.ICMS.ICMS20.CST.X_20);
        if (compl.getIcmsModBC() != null) {
            icms20.setModBC(TNFe.InfNFe.Det.Imposto.ICMS.ICMS20.ModBC.Enum.forString(compl.getIcmsModBC().toString()));
        }
        if (ComplementadorICMSProduto.pRedBC != null) {
            icms20.setPRedBC(Numero.decimais(ComplementadorICMSProduto.pRedBC, 4, roundingMode));
        }
        icms20.setVBC(Numero.decimais(ComplementadorICMSProduto.vBC, 2, roundingMode));
        icms20.setPICMS(Numero.decimais(ComplementadorICMSProduto.pICMS, 4, roundingMode));
        icms20.setVICMS(Numero.decimais(ComplementadorICMSProduto.vICMS, 2, roundingMode));
        // vICMSDeson and indDeduzDeson are written only when a MotDesICMS reason exists; without a
        // reason both are skipped even if they are set.
        if (compl.getIcmsMotDesICMS() != null) {
            icms20.setMotDesICMS(TNFe.InfNFe.Det.Imposto.ICMS.ICMS20.MotDesICMS.Enum.forString(compl.getIcmsMotDesICMS().toString()));
            if (compl.getIcmsvICMSDeson() != null) {
                icms20.setVICMSDeson(Numero.decimais(compl.getIcmsvICMSDeson(), 2, roundingMode));
            }
            if (StringUtils.isNotBlank(ComplementadorICMSProduto.icmsIndDeduzDeson)) {
                icms20.setIndDeduzDeson(TNFe.InfNFe.Det.Imposto.ICMS.ICMS20.IndDeduzDeson.Enum.forString(ComplementadorICMSProduto.icmsIndDeduzDeson));
            }
        }
        BigDecimal pFCP = Numero.retornaValorBigDecimal(compl.getIcmsPFCP());
        // All three conditions must hold: a percentage, a base and the isPreencherFcpCst20 flag.
        // If any one is missing, pFCP, vBCFCP and vFCP are all left out.
        if (pFCP != null && compl.getIcmsVBCFCP() != null && compl.isPreencherFcpCst20()) {
            icms20.setPFCP(Numero.decimais(pFCP, 2, roundingMode));
            // The base passes through doubleValue and then BigDecimal.valueOf, which uses the
            // double's shortest decimal string, so 1000.5 stays 1000.5.
            BigDecimal vBCFCP = BigDecimal.valueOf(compl.getIcmsVBCFCP().doubleValue());
            icms20.setVBCFCP(Numero.decimais(vBCFCP, 2, roundingMode));
            // Example: a vBCFCP of 500.00 and a pFCP of 2 give 500.00 × 0.02 = 10.00 for vFCP.
            BigDecimal vFCP = vBCFCP.multiply(pFCP.divide(BigDecimal.valueOf(100)));
            icms20.setVFCP(Numero.decimais(vFCP, 2, roundingMode));
        }
    }

}
