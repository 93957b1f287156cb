/*
 * Builds the ICMS90 group of an NF-e item's ICMS from a product complement and from the static
 * values held in ComplementadorICMSProduto, which must already hold the current item's figures
 * before preencherICMS is called. The group gets the origin and a fixed CST of 90, then up to
 * three optional blocks. Own-ICMS base and value are added when a base mode is given.
 * Substitution-tax fields are added when an ST base mode is given, and desoneration fields when a
 * desoneration motive is given.
 */
package br.com.zenmeren.me.orderprocessor.complementadores.impl;

import br.com.zenmeren.me.orderprocessor.complementadores.IComplementoProduto;
import br.com.zenmeren.me.orderprocessor.complementadores.IDeterminadorICMSFromCST;
import br.com.zenmeren.nfe.TNFe.InfNFe.Det.Imposto.ICMS;
import br.com.zenmeren.nfe.TNFe.InfNFe.Det.Imposto.ICMS.ICMS90;
import br.com.zenmeren.nfe.TNFe.InfNFe.Det.Imposto.ICMS.ICMS90.CST;
import br.com.zenmeren.nfe.TNFe.InfNFe.Det.Imposto.ICMS.ICMS90.IndDeduzDeson;
import br.com.zenmeren.nfe.TNFe.InfNFe.Det.Imposto.ICMS.ICMS90.ModBC;
import br.com.zenmeren.nfe.TNFe.InfNFe.Det.Imposto.ICMS.ICMS90.ModBCST;
import br.com.zenmeren.nfe.TNFe.InfNFe.Det.Imposto.ICMS.ICMS90.MotDesICMS;
import br.com.zenmeren.nfe.Torig;
import br.com.zenmeren.util.Numero;

import java.math.RoundingMode;

import org.apache.commons.lang.StringUtils;

import static br.com.zenmeren.me.orderprocessor.complementadores.ComplementadorICMSProduto.icmsIndDeduzDeson;
import static br.com.zenmeren.me.orderprocessor.complementadores.ComplementadorICMSProduto.pICMS;
import static br.com.zenmeren.me.orderprocessor.complementadores.ComplementadorICMSProduto.pICMSST;
import static br.com.zenmeren.me.orderprocessor.complementadores.ComplementadorICMSProduto.pMVAST;
import static br.com.zenmeren.me.orderprocessor.complementadores.ComplementadorICMSProduto.pRedBC;
import static br.com.zenmeren.me.orderprocessor.complementadores.ComplementadorICMSProduto.pRedBCST;
import static br.com.zenmeren.me.orderprocessor.complementadores.ComplementadorICMSProduto.vBC;
import static br.com.zenmeren.me.orderprocessor.complementadores.ComplementadorICMSProduto.vBCST;
import static br.com.zenmeren.me.orderprocessor.complementadores.ComplementadorICMSProduto.vICMS;
import static br.com.zenmeren.me.orderprocessor.complementadores.ComplementadorICMSProduto.vICMSST;

public class DeterminadorICMSFromCST90 implements IDeterminadorICMSFromCST {
	@Override
	public void preencherICMS(IComplementoProduto compl, ICMS icms, RoundingMode roundingMode) {
		// When a UF-ST value is set, no ICMS90 group is added at all, and the ICMS element is left
		// as it came in.
		if (compl.getIcmsUFST() != null)
			return;

		ICMS90 icms90 = icms.addNewICMS90();
		// Origin is optional; without it the group is added with no orig.
		if (compl.getIcmsOrig() != null) {
			icms90.setOrig(Torig.Enum.forString(compl.getIcmsOrig().toString()));
		}
		icms90.setCST(CST.X_90);
		if (compl.getIcmsModBC() != null) {
			icms90.setModBC(ModBC.Enum.forString(compl.getIcmsModBC().toString()));
			// Only the reduction percentage is optional inside this block. Once a base mode
			// exists, vBC, pICMS and vICMS are always written, using 2 decimal places for amounts
			// and 4 for rates.
			if(pRedBC != null) {
				icms90.setPRedBC(Numero.decimais(pRedBC, 4, roundingMode));
				icms90.getPRedBC();				
			}			
			icms90.setVBC(Numero.decimais(vBC, 2, roundingMode));
			icms90.setPICMS(Numero.decimais(pICMS, 4, roundingMode));			
			icms90.setVICMS(Numero.decimais(vICMS, 2, roundingMode));			
		}
		if (compl.getIcmsModBCST() != null) {
			icms90.setModBCST(ModBCST.Enum.forString(compl.getIcmsModBCST().toString()));
			// MVA and base reduction are each written only when their static value is non-null.
			// Base, rate and ST amount are always written in this block.
			if (pMVAST != null) {
				icms90.setPMVAST(Numero.decimais(pMVAST, 4, roundingMode));
			}
			if (pRedBCST != null) {
				icms90.setPRedBCST(Numero.decimais(pRedBCST, 4, roundingMode));
			}
			icms90.setVBCST(Numero.decimais(vBCST, 2, roundingMode));
			icms90.setPICMSST(Numero.decimais(pICMSST, 4, roundingMode));
			icms90.setVICMSST(Numero.decimais(vICMSST, 2, roundingMode));
		}
		if (compl.getIcmsMotDesICMS() != null) {
			icms90.setMotDesICMS(MotDesICMS.Enum.forString(compl.getIcmsMotDesICMS().toString()));
			// The desoneration amount and the deduction flag are read only when a motive is given.
			// A blank or null flag is skipped rather than passed to forString.
			if (compl.getIcmsvICMSDeson() != null) {
				icms90.setVICMSDeson(Numero.decimais(compl.getIcmsvICMSDeson(), 2, roundingMode));
			}
			if (StringUtils.isNotBlank(icmsIndDeduzDeson)) {
				icms90.setIndDeduzDeson(IndDeduzDeson.Enum.forString(icmsIndDeduzDeson));
			}
		}
	}
}
