/*
 * Fills the ICMS70 group, which combines a reduced own-operation base with substitution values and
 * optional desoneration data. The origin comes from compl's own value. The base, rate, amounts and
 * ST fields come from static fields of ComplementadorICMSProduto, which must already hold the
 * current item's results. vBC, pICMS and vICMS are always written, while pRedBC and each ST value
 * are written only when their shared field is non-null.
 */
package br.com.zenmeren.me.orderprocessor.complementadores.impl;

import br.com.zenmeren.me.orderprocessor.complementadores.ComplementadorICMSProduto;
import br.com.zenmeren.me.orderprocessor.complementadores.IComplementoProduto;
import br.com.zenmeren.me.orderprocessor.complementadores.IDeterminadorICMSFromCST;
import br.com.zenmeren.nfe.TNFe;
import br.com.zenmeren.nfe.Torig;
import br.com.zenmeren.util.Numero;

import java.math.RoundingMode;

import org.apache.commons.lang.StringUtils;

public class DeterminadorICMSFromCST70 implements IDeterminadorICMSFromCST {

    @Override
    public void preencherICMS(IComplementoProduto compl, TNFe.InfNFe.Det.Imposto.ICMS icms, RoundingMode roundingMode) {
        TNFe.InfNFe.Det.Imposto.ICMS.ICMS70 icms70 = icms.addNewICMS70();
        if (compl.getIcmsOrig() != null) {
            icms70.setOrig(Torig.Enum.forString(compl.getIcmsOrig().toString()));
        }
        icms70.setCST(TNFe.InfNFe.Det.Imposto.ICMS.ICMS70.CST.X_70);
        if (compl.getIcmsModBC() != null) {
            icms70.setModBC(TNFe.InfNFe.Det.Imposto.ICMS.ICMS70.ModBC.Enum.forString(compl.getIcmsModBC().toString()));
        }
        // Without a reduction percentage, the pRedBC element is left out rather than written
        // empty.
        if (ComplementadorICMSProduto.pRedBC != null) {
            icms70.setPRedBC(Numero.decimais(ComplementadorICMSProduto.pRedBC, 4, roundingMode));
        }
        icms70.setVBC(Numero.decimais(ComplementadorICMSProduto.vBC, 2, roundingMode));
        // Rates keep 4 decimals and money values keep 2.
        icms70.setPICMS(Numero.decimais(ComplementadorICMSProduto.pICMS, 4, roundingMode));
        icms70.setVICMS(Numero.decimais(ComplementadorICMSProduto.vICMS, 2, roundingMode));
        if (compl.getIcmsModBCST() != null) {
            icms70.setModBCST(TNFe.InfNFe.Det.Imposto.ICMS.ICMS70.ModBCST.Enum.forString(compl.getIcmsModBCST().toString()));
        }
        // These five ST checks are independent of one another, so any subset of the ST values can
        // appear.
        if (ComplementadorICMSProduto.pMVAST != null) {
            icms70.setPMVAST(Numero.decimais(ComplementadorICMSProduto.pMVAST, 4, roundingMode));
        }
        if (ComplementadorICMSProduto.pRedBCST != null) {
            icms70.setPRedBCST(Numero.decimais(ComplementadorICMSProduto.pRedBCST, 4, roundingMode));
        }
        if (ComplementadorICMSProduto.vBCST != null) {
            icms70.setVBCST(Numero.decimais(ComplementadorICMSProduto.vBCST, 2, roundingMode));
        }
        if (ComplementadorICMSProduto.pICMSST != null) {
            icms70.setPICMSST(Numero.decimais(ComplementadorICMSProduto.pICMSST, 4, roundingMode));
        }
        if (ComplementadorICMSProduto.vICMSST != null) {
            icms70.setVICMSST(Numero.decimais(ComplementadorICMSProduto.vICMSST, 2, roundingMode));
        }
        // vICMSDeson and indDeduzDeson depend on the reason, so a deson amount without a
        // MotDesICMS value is dropped.
        if (compl.getIcmsMotDesICMS() != null) {
            icms70.setMotDesICMS(TNFe.InfNFe.Det.Imposto.ICMS.ICMS70.MotDesICMS.Enum.forString(compl.getIcmsMotDesICMS().toString()));
            if (compl.getIcmsvICMSDeson() != null) {
                icms70.setVICMSDeson(Numero.decimais(compl.getIcmsvICMSDeson(), 2, roundingMode));
            }
            if (StringUtils.isNotBlank(ComplementadorICMSProduto.icmsIndDeduzDeson)) {
                icms70.setIndDeduzDeson(TNFe.InfNFe.Det.Imposto.ICMS.ICMS70.IndDeduzDeson.Enum.forString(ComplementadorICMSProduto.icmsIndDeduzDeson));
            }
        }
    }

}
