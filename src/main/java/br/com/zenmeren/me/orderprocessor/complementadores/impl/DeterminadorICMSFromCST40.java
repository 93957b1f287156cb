/*
 * Fills the ICMS40 group, which has no base or rate fields, only origin, CST and optional
 * desoneration data. The CST is parsed from the shared cst string rather than fixed, so this one
 * group type serves whatever code the caller stored there.
 */
package br.com.zenmeren.me.orderprocessor.complementadores.impl;

import br.com.zenmeren.me.orderprocessor.complementadores.ComplementadorICMSProduto;
import br.com.zenmeren.me.orderprocessor.complementadores.IComplementoProduto;
import br.com.zenmeren.me.orderprocessor.complementadores.IDeterminadorICMSFromCST;
import br.com.zenmeren.nfe.TNFe;
import br.com.zenmeren.util.Numero;

import java.math.RoundingMode;

import org.apache.commons.lang.StringUtils;

public class DeterminadorICMSFromCST40 implements IDeterminadorICMSFromCST {

    @Override
    public void preencherICMS(IComplementoProduto compl, TNFe.InfNFe.Det.Imposto.ICMS icms, RoundingMode roundingMode) {
        // Returns before addNewICMS40 when compl has a destination ST base, so no ICMS40 element
        // is created for such items.
        if (compl.getIcmsVBCSTDest() != null) {
            return;
        }
        TNFe.InfNFe.Det.Imposto.ICMS.ICMS40 icms40 = icms.addNewICMS40();
        if (compl.getIcmsOrig() != null) {
            icms40.setOrig(ComplementadorICMSProduto.orig);
        }
        icms40.setCST(TNFe.InfNFe.Det.Imposto.ICMS.ICMS40.CST.Enum.forString(ComplementadorICMSProduto.cst));
        // vICMSDeson and indDeduzDeson are written only under a MotDesICMS reason.
        if (compl.getIcmsMotDesICMS() != null) {
            icms40.setMotDesICMS(TNFe.InfNFe.Det.Imposto.ICMS.ICMS40.MotDesICMS.Enum.forString(compl.getIcmsMotDesICMS().toString()));
            if (compl.getIcmsvICMSDeson() != null) {
                icms40.setVICMSDeson(Numero.decimais(compl.getIcmsvICMSDeson(), 2, roundingMode));
            }
            if (StringUtils.isNotBlank(ComplementadorICMSProduto.icmsIndDeduzDeson)) {
                icms40.setIndDeduzDeson(TNFe.InfNFe.Det.Imposto.ICMS.ICMS40.IndDeduzDeson.Enum.forString(ComplementadorICMSProduto.icmsIndDeduzDeson));
            }
        }
    }

}
