/*
 * Fills the ICMS10 group, which holds both own-operation values and ST-named values, from static
 * fields of ComplementadorICMSProduto and from compl. vBC, pICMS and vICMS are always written.
 * Each ST-named value is written only when its shared field is non-null, so the caller must have
 * set those fields for the current item before this runs.
 */
package br.com.zenmeren.me.orderprocessor.complementadores.impl;

import br.com.zenmeren.me.orderprocessor.complementadores.ComplementadorICMSProduto;
import br.com.zenmeren.me.orderprocessor.complementadores.IComplementoProduto;
import br.com.zenmeren.me.orderprocessor.complementadores.IDeterminadorICMSFromCST;
import br.com.zenmeren.nfe.TNFe;
import br.com.zenmeren.util.Numero;

import java.math.RoundingMode;

public class DeterminadorICMSFromCST10 implements IDeterminadorICMSFromCST {

    @Override
    public void preencherICMS(IComplementoProduto compl, TNFe.InfNFe.Det.Imposto.ICMS icms, RoundingMode roundingMode) {
        // This check comes before addNewICMS10, so an item with a UFST value returns with no
        // ICMS10 element at all rather than an empty one.
        if (compl.getIcmsUFST() != null) {
            return;
        }
        TNFe.InfNFe.Det.Imposto.ICMS.ICMS10 icms10 = icms.addNewICMS10();
        if (compl.getIcmsOrig() != null) {
            icms10.setOrig(ComplementadorICMSProduto.orig);
        }
        icms10.setCST(TNFe.InfNFe.Det.Imposto.ICMS.ICMS10.CST.X_10);
        if (compl.getIcmsModBC() != null) {
            icms10.setModBC(TNFe.InfNFe.Det.Imposto.ICMS.ICMS10.ModBC.Enum.forString(compl.getIcmsModBC().toString()));
        }
        icms10.setVBC(Numero.decimais(ComplementadorICMSProduto.vBC, 2, roundingMode));
        // pICMS keeps 4 decimals here, while the money values vBC and vICMS keep 2.
        icms10.setPICMS(Numero.decimais(ComplementadorICMSProduto.pICMS, 4, roundingMode));
        icms10.setVICMS(Numero.decimais(ComplementadorICMSProduto.vICMS, 2, roundingMode));
        if (compl.getIcmsModBCST() != null) {
            icms10.setModBCST(TNFe.InfNFe.Det.Imposto.ICMS.ICMS10.ModBCST.Enum.forString(compl.getIcmsModBCST().toString()));
        }
        // A null shared field leaves its element out of the XML instead of writing it with no
        // value; the same applies to each check below.
        if (ComplementadorICMSProduto.pMVAST != null) {
            icms10.setPMVAST(Numero.decimais(ComplementadorICMSProduto.pMVAST, 4, roundingMode));
        }
        if (ComplementadorICMSProduto.pRedBCST != null) {
            icms10.setPRedBCST(Numero.decimais(ComplementadorICMSProduto.pRedBCST, 4, roundingMode));
        }
        if (ComplementadorICMSProduto.vBCST != null) {
            icms10.setVBCST(Numero.decimais(ComplementadorICMSProduto.vBCST, 2, roundingMode));
        }
        if (ComplementadorICMSProduto.pICMSST != null) {
            icms10.setPICMSST(Numero.decimais(ComplementadorICMSProduto.pICMSST, 4, roundingMode));
        }
        if (ComplementadorICMSProduto.vICMSST != null) {
            icms10.setVICMSST(Numero.decimais(ComplementadorICMSProduto.vICMSST, 2, roundingMode));
        }

    }


}
