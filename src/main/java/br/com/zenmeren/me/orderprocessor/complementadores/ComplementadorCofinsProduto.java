/*
 * Adds the COFINS tax group to one invoice item, computing its base and value from the product
 * complement. Nothing is added when the complement has no COFINS CST. Non-taxed CSTs get only the
 * CST. The rest get a base built from the product, other expenses, discount and optionally ICMS, a
 * value by rate or by quantity, and a subgroup chosen by CST.
 */
package br.com.zenmeren.me.orderprocessor.complementadores;

import br.com.zenmeren.nfe.TNFe;
import br.com.zenmeren.util.Numero;

import java.math.RoundingMode;

import org.apache.commons.lang3.StringUtils;

public class ComplementadorCofinsProduto {
	private ComplementadorCofinsProduto() {
	}

	public static void complementar(TNFe.InfNFe.Det det, IComplementoProduto compl, RoundingMode roundingMode) {
		if (compl.getCofinsCST() == null)
			return;
		String cst = compl.getCofinsCST().toString();
		// Pads to two digits, e.g. 1 becomes "01", so the CST enum lookup accepts it.
		cst = StringUtils.leftPad(cst.trim(), 2, "0");

		// Added before the non-taxed check, so both the non-taxed and taxed paths fill the same
		// COFINS element.
		TNFe.InfNFe.Det.Imposto.COFINS cofins = det.getImposto().addNewCOFINS();

		// cofins nao tributado
		if (ComplementadorProdutos.isPisOuCofinsNt(compl.getCofinsCST())) {
			TNFe.InfNFe.Det.Imposto.COFINS.COFINSNT cofinsNt = cofins.addNewCOFINSNT();
			cofinsNt.setCST(TNFe.InfNFe.Det.Imposto.COFINS.COFINSNT.CST.Enum.forString(cst));
			return;
		}

		// Base starts from the supplied value (or the product value), then adds other expenses and
		// subtracts discount, e.g. 100 + 5 - 10 = 95.
		Double cofinsVBC = compl.getCofinsVBC() != null ? compl.getCofinsVBC() : Double.valueOf(det.getProd().getVProd());

		// Considera o Valor de outras despesas informadas
		if (det.getProd().isSetVOutro())
			cofinsVBC = cofinsVBC + Double.parseDouble(det.getProd().getVOutro());
		// Deduz o Valor de desconto informado
		if (det.getProd().isSetVDesc())
			cofinsVBC = cofinsVBC - Double.parseDouble(det.getProd().getVDesc());

		// When ICMS must be deducted, the "any CST" option subtracts whatever obterValorIcms
		// finds; otherwise only an ICMS00 value is subtracted and other ICMS groups leave the base
		// unchanged.
		if (compl.isDeveDeduzirVICMSdoPISeCOFINS()) {
			if (compl.isDeducaoQualquerCst())
				cofinsVBC = cofinsVBC - obterValorIcms(det);
			else if (det.getImposto().getICMS().isSetICMS00())
				cofinsVBC = cofinsVBC - Double.parseDouble(det.getImposto().getICMS().getICMS00().getVICMS());
		}

		Double cofinsAliq = compl.getCofinsAliq();
		// Percentage rate: base 95 at 7.6 gives 7.22 COFINS; CST 3 uses quantity times unit rate instead.
		Double cofinsVCOFINS = compl.getCofinsCST() == 3 ? compl.getCofinsQBCProd() * compl.getCofinsVAliqProd()
				: cofinsVBC * (cofinsAliq / 100.0);

		// Preenche o grupo de cofins conforme o CST
		corrigirValoresConfins(cofins, compl, cofinsVCOFINS, cofinsVBC, cst, cofinsAliq, roundingMode);

	}

	/**
	 * Returns the item's ICMS value from ICMS00, ICMS20 or, for ICMS60, the effective ICMS when it
	 * is non-empty. Any other group, or an empty effective value, gives 0.
	 */
	static Double obterValorIcms(TNFe.InfNFe.Det det) {
		TNFe.InfNFe.Det.Imposto.ICMS icms = det.getImposto().getICMS();
		if (icms.isSetICMS00())
			return Double.parseDouble(icms.getICMS00().getVICMS());
		else if (icms.isSetICMS20())
			return Double.parseDouble(icms.getICMS20().getVICMS());
		else if (icms.isSetICMS60()) {
			final String vicmsEfet = icms.getICMS60().getVICMSEfet();
			if (StringUtils.isNotEmpty(vicmsEfet))
				return Double.parseDouble(vicmsEfet);
		}
		return 0D;
	}

	/**
	 * Preenche o grupo de cofins: CST ate 02 como aliquota, CST 03 por quantidade
	 * e os demais CST ate 99 como outros.
	 */
	private static void corrigirValoresConfins(TNFe.InfNFe.Det.Imposto.COFINS cofins, IComplementoProduto compl, Double cofinsVCOFINS, Double cofinsVBC, String cst, Double cofinsAliq, RoundingMode roundingMode) {
		//Normal
		if (compl.getCofinsCST() <= 2) {
			TNFe.InfNFe.Det.Imposto.COFINS.COFINSAliq cofa = cofins.addNewCOFINSAliq();
			cofa.setCST(TNFe.InfNFe.Det.Imposto.COFINS.COFINSAliq.CST.Enum.forString(cst));
			cofa.setVBC(decimais(cofinsVBC, 2, roundingMode));
			cofa.setPCOFINS(decimais(cofinsAliq, 4, roundingMode));
			cofa.setVCOFINS(decimais(cofinsVCOFINS, 2, roundingMode));
		//Cofins por quantidade
		} else if(compl.getCofinsCST() == 3) {
			// Quantity and unit rate are written with 4 decimals, the resulting value with 2.
			TNFe.InfNFe.Det.Imposto.COFINS.COFINSQtde cofq = cofins.addNewCOFINSQtde();
			cofq.setCST(TNFe.InfNFe.Det.Imposto.COFINS.COFINSQtde.CST.Enum.forString(cst));
			cofq.setQBCProd(decimais(compl.getCofinsQBCProd(), 4, roundingMode));
			cofq.setVAliqProd(decimais(compl.getCofinsVAliqProd(), 4, roundingMode));
			cofq.setVCOFINS(decimais(cofinsVCOFINS, 2, roundingMode));
		} else if(compl.getCofinsCST() <= 99) {
			TNFe.InfNFe.Det.Imposto.COFINS.COFINSOutr cofinsOutros = cofins.addNewCOFINSOutr();
			cofinsOutros.setCST(TNFe.InfNFe.Det.Imposto.COFINS.COFINSOutr.CST.Enum.forString(cst));
			
			if (cofinsVBC != null)
				cofinsOutros.setVBC(decimais(cofinsVBC, 2, roundingMode));
			if (cofinsAliq != null)
				cofinsOutros.setPCOFINS(decimais(cofinsAliq, 4, roundingMode));
			if (cofinsVCOFINS != null)
				cofinsOutros.setVCOFINS(decimais(cofinsVCOFINS, 2, roundingMode));
		}
	}

	private static String decimais(Double d, int casas, RoundingMode rm) {
		return Numero.formatarSemMilharComPonto(d, casas,rm);
	}
}
