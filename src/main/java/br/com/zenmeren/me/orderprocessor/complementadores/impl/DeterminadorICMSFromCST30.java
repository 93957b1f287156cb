/*
 * Fills the ICMS30 group, which has only substitution values and no own-operation base, rate or
 * amount, from the shared fields of ComplementadorICMSProduto and from compl. vBCST, pICMSST and
 * vICMSST are written without a null check, unlike in the CST10 and CST70 handlers. pMVAST,
 * pRedBCST and the desoneration block are optional.
 */
package br.com.zenmeren.me.orderprocessor.complementadores.impl;

import br.com.zenmeren.me.orderprocessor.complementadores.ComplementadorICMSProduto;
import br.com.zenmeren.me.orderprocessor.complementadores.IComplementoProduto;
import br.com.zenmeren.me.orderprocessor.complementadores.IDeterminadorICMSFromCST;
import br.com.zenmeren.nfe.TNFe;
import br.com.zenmeren.util.Numero;

import java.math.RoundingMode;

import org.apache.commons.lang.StringUtils;

public class DeterminadorICMSFromCST30 implements IDeterminadorICMSFromCST {

    @Override
    public void preencherICMS(IComplementoProduto compl, TNFe.InfNFe.Det.Imposto.ICMS icms, RoundingMode roundingMode) {
        TNFe.InfNFe.Det.Imposto.ICMS.ICMS30 icms30 = icms.addNewICMS30();
        if (compl.getIcmsOrig() != null) {
            icms30.setOrig(ComplementadorICMSProduto.orig);
        }
        icms30.setCST(TNFe.InfNFe.Det.Imposto.ICMS.ICMS30.CST.X_30);
        // Only the ST calculation mode is set, because this group has no ModBC.
        if (compl.getIcmsModBCST() != null) {
            icms30.setModBCST(TNFe.InfNFe.Det.Imposto.ICMS.ICMS30.ModBCST.Enum.forString(compl.getIcmsModBCST().toString()));
        }
        if (ComplementadorICMSProduto.pMVAST != null) {
            icms30.setPMVAST(Numero.decimais(ComplementadorICMSProduto.pMVAST, 4, roundingMode));
        }
        if (ComplementadorICMSProduto.pRedBCST != null) {
            icms30.setPRedBCST(Numero.decimais(ComplementadorICMSProduto.pRedBCST, 4, roundingMode));
        }
        icms30.setVBCST(Numero.decimais(ComplementadorICMSProduto.vBCST, 2, roundingMode));
        icms30.setPICMSST(Numero.decimais(ComplementadorICMSProduto.pICMSST, 4, roundingMode));
        icms30.setVICMSST(Numero.decimais(ComplementadorICMSProduto.vICMSST, 2, roundingMode));
        // The reason gates both vICMSDeson and indDeduzDeson, so neither appears without a
        // MotDesICMS value.
        if (compl.getIcmsMotDesICMS() != null) {
            icms30.setMotDesICMS(TNFe.InfNFe.Det.Imposto.ICMS.ICMS30.MotDesICMS.Enum.forString(compl.getIcmsMotDesICMS().toString()));
            if (compl.getIcmsvICMSDeson() != null) {
                icms30.setVICMSDeson(Numero.decimais(compl.getIcmsvICMSDeson(), 2, roundingMode));
            }
            // isNotBlank rejects null, empty and whitespace-only strings, so any of these writes
            // no IndDeduzDeson.
            if (StringUtils.isNotBlank(ComplementadorICMSProduto.icmsIndDeduzDeson)) {
                icms30.setIndDeduzDeson(TNFe.InfNFe.Det.Imposto.ICMS.ICMS30.IndDeduzDeson.Enum.forString(ComplementadorICMSProduto.icmsIndDeduzDeson));
            }
        }
    }

}
