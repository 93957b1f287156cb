/*
 * Fills the PIS tax group of one invoice item from a product complement. With no CST it returns
 * before touching the item. CSTs that ComplementadorProdutos.isPisOuCofinsNt accepts get only a
 * non-taxed group. Every other CST gets a computed base and amount, written into the sub-group
 * chosen by the CST number. The rounding mode passed in applies to every value written.
 */
package br.com.zenmeren.me.orderprocessor.complementadores;

import br.com.zenmeren.nfe.TNFe.InfNFe.Det;
import br.com.zenmeren.nfe.TNFe.InfNFe.Det.Imposto.PIS;
import br.com.zenmeren.nfe.TNFe.InfNFe.Det.Imposto.PIS.PISAliq;
import br.com.zenmeren.nfe.TNFe.InfNFe.Det.Imposto.PIS.PISNT;
import br.com.zenmeren.nfe.TNFe.InfNFe.Det.Imposto.PIS.PISOutr;
import br.com.zenmeren.nfe.TNFe.InfNFe.Det.Imposto.PIS.PISQtde;
import br.com.zenmeren.util.Numero;

import java.math.BigDecimal;
import java.math.RoundingMode;

import org.apache.commons.lang3.StringUtils;

public class ComplementadorPISProduto {

    /**
     * The private constructor leaves only the static entry point.
     */
    private ComplementadorPISProduto(){}

    public static void complementar(Det det, IComplementoProduto compl, RoundingMode roundingMode) {

        // Without a CST no PIS element is created at all.
        if (compl.getPisCST() == null) {
            return;
        }

        String cst = compl.getPisCST().toString();
		
		// trata valores abaixo de 10
		// ficam 01, 02, 03, 04, 05, 06, 07...
		cst = StringUtils.leftPad(cst.trim(), 2, "0");

        // The PIS element is added before the non-taxed check, so the non-taxed branch and the
        // taxed branches all fill this same element.
        PIS pis = det.getImposto().addNewPIS();

        if (ComplementadorProdutos.isPisOuCofinsNt(compl.getPisCST())) {
        	PISNT pisNt = pis.addNewPISNT(); 
            pisNt.setCST(PISNT.CST.Enum.forString(cst));
            return;
        }

        // Without an informed base, the product total vProd is parsed as the starting base.
        BigDecimal pisVBC = compl.getPisVBC() != null ? Numero.retornaValorBigDecimal(compl.getPisVBC()) : new BigDecimal(det.getProd().getVProd());
        
        // Se o produto possui SEGURO/ACESSORIAS
        if (det.getProd().isSetVOutro()) {
            // The base starts from the informed value (or the product value), then adds other
            // charges, subtracts discount and optionally ICMS; e.g. 100 + 10 - 5 - 18 gives 87.
            pisVBC = pisVBC.add(new BigDecimal(det.getProd().getVOutro()));
        }
        
        // Se o produto deu DESCONTO
        if (det.getProd().isSetVDesc()) {
            pisVBC = pisVBC.subtract(new BigDecimal(det.getProd().getVDesc()));
        }
        
        // ICMS is subtracted only when the complement asks for it.
        if (compl.isDeveDeduzirVICMSdoPISeCOFINS()) {
            if (compl.isDeducaoQualquerCst()) {
                // This branch takes the ICMS value from the COFINS complementer whatever ICMS
                // group the item has, passing it through a double.
                BigDecimal icms = new BigDecimal(ComplementadorCofinsProduto.obterValorIcms(det).doubleValue());
                pisVBC = pisVBC.subtract(icms);
            } else {
                // A dedução somente ocorre para o Cst 0 - Tributado Integralmente
                if (det.getImposto().getICMS().isSetICMS00()) {
                    // Otherwise, items whose ICMS is in any group but ICMS00 keep their base
                    // without deduction.
                    pisVBC = pisVBC.subtract(new BigDecimal(det.getImposto().getICMS().getICMS00().getVICMS()));
                }
            }
        }

        // The rate is parsed for every CST, though the quantity branch never writes it.
        BigDecimal pisAliq = Numero.retornaValorBigDecimal(compl.getPisAliq());
        // The rate is a percentage, so 87 at 1.65 gives 1.4355, rounded to 1.44 when set; CST 3
        // uses quantity times unit rate instead.
        BigDecimal pisVPIS = compl.getPisCST() == 3
                ? Numero.retornaValorBigDecimal(compl.getPisQBCProd()).multiply(Numero.retornaValorBigDecimal(compl.getPisVAliqProd()))
                : pisVBC.multiply((pisAliq.divide(BigDecimal.valueOf(100L))));

        // CSTs up to 2 use the rate group: base and amount at two decimals, percentage rate at
        // four.
        if (compl.getPisCST() <= 2) {
            PISAliq pisa = pis.addNewPISAliq();
            pisa.setCST(PISAliq.CST.Enum.forString(cst));
            pisa.setVBC(Numero.decimais(pisVBC, 2, roundingMode));
            pisa.setPPIS(Numero.decimais(pisAliq, 4, roundingMode));
            pisa.setVPIS(Numero.decimais(pisVPIS, 2, roundingMode));
        } else if (compl.getPisCST() == 3) {
            PISQtde pisq = pis.addNewPISQtde();
            pisq.setCST(PISQtde.CST.Enum.forString(cst));
            // Quantity and unit rate are rounded to four decimals, while the amount comes from
            // their unrounded product.
            pisq.setQBCProd(Numero.decimais(compl.getPisQBCProd(), 4, roundingMode));
            pisq.setVAliqProd(Numero.decimais(compl.getPisVAliqProd(), 4, roundingMode));
            pisq.setVPIS(Numero.decimais(pisVPIS, 2, roundingMode));
        } else if (compl.getPisCST() == 49) {
            PISOutr pisOutr = pis.addNewPISOutr();
            pisOutr.setCST(PISOutr.CST.Enum.forString(cst));
            pisOutr.setVBC(Numero.decimais(pisVBC, 2, roundingMode));
            pisOutr.setPPIS(Numero.decimais(pisAliq, 4, roundingMode));
            pisOutr.setVPIS(Numero.decimais(pisVPIS, 2, roundingMode));
        } else if (compl.getPisCST() == 99 || compl.getPisCST() == 50) {
            PISOutr pisoutros = pis.addNewPISOutr();
            pisoutros.setCST(PISOutr.CST.Enum.forString(cst));
            pisoutros.setVBC(Numero.decimais(pisVBC, 2, roundingMode));
            pisoutros.setVPIS(Numero.decimais(pisVPIS, 2, roundingMode));
            pisoutros.setPPIS(Numero.decimais(pisAliq, 4, roundingMode));
        }
    }
}
