package br.com.zenmeren.me.orderprocessor.complementadores.impl;

import br.com.zenmeren.me.orderprocessor.complementadores.IComplementoProduto;
import br.com.zenmeren.me.orderprocessor.complementadores.IDeterminadorICMSFromCST;
import br.com.zenmeren.nfe.TNFe.InfNFe.Det.Imposto.ICMS;
import br.com.zenmeren.nfe.TNFe.InfNFe.Det.Imposto.ICMS.ICMSSN102;

import java.math.RoundingMode;

import org.apache.commons.lang3.StringUtils;

import static br.com.zenmeren.me.orderprocessor.complementadores.ComplementadorICMSProduto.cst;
import static br.com.zenmeren.me.orderprocessor.complementadores.ComplementadorICMSProduto.icmsCSOSN;
import static br.com.zenmeren.me.orderprocessor.complementadores.ComplementadorICMSProduto.orig;

/**
 * CSOSN 102.
 * Tributada pelo Simples Nacional sem permissao.
 */
public class DeterminadorICMSSNFromCSOSN102 implements IDeterminadorICMSFromCST {
	
	/**
	 * Fills an ICMSSN102 group with origin and the code that chose it (TIPO_CST): the CST field
	 * when given (the CST wins over the CSOSN), else the CSOSN, rather than a fixed constant.
	 */
	@Override
	public void preencherICMS(IComplementoProduto compl, ICMS icms, RoundingMode roundingMode) {
		ICMSSN102 icmssn102 = icms.addNewICMSSN102();
		icmssn102.setOrig(orig);
		// The CSOSN text is parsed by the enum, so the same group serves any code that enum
		// accepts.
		icmssn102.setCSOSN(ICMSSN102.CSOSN.Enum.forString(StringUtils.isNotBlank(cst) ? cst : icmsCSOSN));
	}
}
