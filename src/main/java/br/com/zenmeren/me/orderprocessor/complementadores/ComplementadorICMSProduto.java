/*
 * Computes an item's ICMS base, ICMS value and ST values, then fills the ICMS group through the
 * handler that TIPO_CST selects for the item's CST or CSOSN. Results are kept in public static
 * fields rather than returned, so they hold the most recent call's values and are shared by every
 * caller. The helpers run in a fixed order: the ST base needs vProd, the ST value needs vICMS and
 * the ST base, and filling comes last.
 */
package br.com.zenmeren.me.orderprocessor.complementadores;

import br.com.zenmeren.me.orderprocessor.model.TIPO_CST;
import br.com.zenmeren.me.orderprocessor.nfeconvert.NFeConversionException;
import br.com.zenmeren.nfe.TNFe;
import br.com.zenmeren.nfe.Torig;
import br.com.zenmeren.util.Numero;

import java.math.BigDecimal;
import java.math.RoundingMode;

import org.apache.commons.lang3.StringUtils;

public class ComplementadorICMSProduto {
	/**
	 * Shared static state that each complementar call overwrites.
	 */
	public static  Torig.Enum orig;
	public static  BigDecimal vBCST;
	public static  BigDecimal vICMSST;
	public static  BigDecimal pICMS;
	public static  BigDecimal vBC;
	public static  BigDecimal vICMS;
	public static  BigDecimal pRedBCST;
	public static  BigDecimal pMVAST;
	public static  BigDecimal pRedBC;
	public static  BigDecimal pICMSST;
	public static  String cst;
	public static  String icmsCSOSN;
	public static  String icmsIndDeduzDeson;
	public static  String cBenefRBC;
	
	private ComplementadorICMSProduto() {
	}

	private static BigDecimal CEM = new BigDecimal(100);
	 
	public static void complementar(TNFe.InfNFe.Det det
							, IComplementoProduto compl
							, BigDecimal vProd
							, RoundingMode roundingMode) throws NFeConversionException {
		
		// The ICMS element is added before validation, so a missing CST/CSOSN throws after it
		// already exists.
		TNFe.InfNFe.Det.Imposto.ICMS icms = det.getImposto().addNewICMS();

		cst = compl.getIcmsCST();
		icmsCSOSN = compl.getIcmsCSOSN();
		icmsIndDeduzDeson = compl.getIndDeduzDeson();
		cBenefRBC = compl.getcBenefRBC();

		// Pads to two digits, e.g. "0" becomes "00".
		if (StringUtils.isNotBlank(cst))
			cst = StringUtils.leftPad(cst.trim(), 2, "0");

		orig = null;
		if (compl.getIcmsOrig() != null)
			orig = Torig.Enum.forString(String.valueOf(compl.getIcmsOrig()));

		pICMS = Numero.retornaValorBigDecimal(compl.getIcmsPICMS());
		vBC = Numero.retornaValorBigDecimal(compl.getIcmsVBC());

		// Without a given base: vProd 100, discount 10 and other expenses 5 give 95.
		if (vBC == null) {
			BigDecimal vDesc = BigDecimal.ZERO;
			if (det.getProd().isSetVDesc())
				vDesc = new BigDecimal(det.getProd().getVDesc());
			BigDecimal vOutros = BigDecimal.ZERO;
			if (det.getProd().isSetVOutro())
				vOutros = new BigDecimal(det.getProd().getVOutro());

			vBC = vProd.subtract(vDesc).add(vOutros);
		}

		pRedBC = Numero.retornaValorBigDecimal(compl.getIcmsPRedBC());
		// Reduction example: base 95 with 20% reduction becomes 76, and an 18% rate then gives
		// vICMS 13.68. Dividing by 100 always terminates, so the unscaled divide does not throw.
		if (pRedBC != null)
			vBC = vBC.subtract(vBC.multiply(pRedBC.divide(CEM)));

		if (pICMS != null)
			vICMS = vBC.multiply(pICMS.divide(CEM));
		else {
			// No rate means both rate and value are zero rather than null.
			pICMS = BigDecimal.ZERO;
			vICMS = BigDecimal.ZERO;
		}

		vBCST = Numero.retornaValorBigDecimal(compl.getIcmsVBCST());
		pRedBCST = Numero.retornaValorBigDecimal(compl.getIcmsPRedBCST());
		pMVAST = Numero.retornaValorBigDecimal(compl.getIcmsPMVAST());

		calcularVBcst(vProd);

		calcularValoresSt(compl);

		preencherIcms(compl, roundingMode, icms);
	}

	private static void calcularValoresSt(IComplementoProduto compl) {
		if (StringUtils.isNotBlank(cst)) {
			pICMSST = Numero.retornaValorBigDecimal(compl.getIcmsPICMSST());
			vICMSST = null;

			// ST value is the ST base times the ST rate minus the own ICMS, e.g. 126 × 18% = 22.68
			// minus 13.68 = 9.00. On the CSOSN path the same fields hold the Simples Nacional
			// credit rate and value.
			if (pICMSST != null)
				vICMSST = vBCST.multiply(pICMSST.divide(CEM)).subtract(vICMS);
		} else if (StringUtils.isNotBlank(icmsCSOSN)) {
			pICMSST = Numero.retornaValorBigDecimal(compl.getIcmsPCredSN());
			vICMSST = Numero.retornaValorBigDecimal(compl.getIcmsVCredSN());
		}
	}

	private static void calcularVBcst(BigDecimal vProd) {
		// Without a given ST base it starts from vProd, not the discounted base: 100 with 40% MVA
		// gives 140, and a 10% reduction then gives 126.
		if (vBCST == null) {
			vBCST = vProd;
			if (pMVAST != null)
				vBCST = vBCST.add(vBCST.multiply(pMVAST.divide(CEM)));
			if (pRedBCST != null)
				vBCST = vBCST.subtract(vBCST.multiply(pRedBCST.divide(CEM)));
		}
	}

	private static void preencherIcms(IComplementoProduto compl
			, RoundingMode roundingMode, TNFe.InfNFe.Det.Imposto.ICMS icms) throws NFeConversionException {
		// CST takes precedence over CSOSN when both are present.
		if (StringUtils.isNotBlank(cst))
			TIPO_CST.getTipoCst(cst).getTipoIcms().preencherICMS(compl, icms, roundingMode);
		else if (StringUtils.isNotBlank(icmsCSOSN))
			TIPO_CST.getTipoCst(icmsCSOSN).getTipoIcms().preencherICMS(compl, icms, roundingMode);
		else
			throw new NFeConversionException("CST / CSOSN eh obrigatorio e nao foi informado.");
	}
}
