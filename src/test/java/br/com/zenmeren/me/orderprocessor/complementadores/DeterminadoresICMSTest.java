package br.com.zenmeren.me.orderprocessor.complementadores;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.fail;

import br.com.zenmeren.me.orderprocessor.nfeconvert.NFeConversionException;
import br.com.zenmeren.nfe.TNFe.InfNFe.Det;
import br.com.zenmeren.nfe.TNFe.InfNFe.Det.Imposto.ICMS;

import java.math.BigDecimal;
import java.math.RoundingMode;

import org.junit.Test;

/**
 * O ICMS de cada item do pedido: o ComplementadorICMSProduto calcula base, imposto e ST do complemento e o determinador
 * do CST/CSOSN (TIPO_CST) monta o grupo. Um caso por determinador, sobre um item de 100,00.
 */
public class DeterminadoresICMSTest {

	private static ComplementoProdutoBean compl(String cst, String csosn) {
		ComplementoProdutoBean compl = new ComplementoProdutoBean();
		compl.setIcmsCST(cst);
		compl.setIcmsCSOSN(csosn);
		compl.setIcmsOrig(0);
		return compl;
	}

	/**
	 * Every case runs on a fresh item with a product value of 100.00 and HALF_UP rounding. vDesc
	 * is set only when given.
	 */
	private static ICMS icms(ComplementoProdutoBean compl, String vDesc) throws NFeConversionException {
		Det det = Det.Factory.newInstance();
		Det.Prod prod = det.addNewProd();
		if (vDesc != null) {
			prod.setVDesc(vDesc);
		}
		det.addNewImposto();
		ComplementadorICMSProduto.complementar(det, compl, new BigDecimal("100.00"), RoundingMode.HALF_UP);
		return det.getImposto().getICMS();
	}

	@Test
	public void operacaoPropriaBaseReduzidaEDiferimento() throws Exception {
		// CST "0" vira 00; base = produto - desconto; FCP sobre a base
		ComplementoProdutoBean c00 = compl("0", null);
		c00.setIcmsPICMS(18.0);
		c00.setIcmsPFCP(2.0);
		// Base is 100.00 - 10.00 = 90.00. ICMS is 90.00 x 18% = 16.20 and FCP is 90.00 x 2% =
		// 1.80.
		ICMS.ICMS00 icms00 = icms(c00, "10.00").getICMS00();
		assertEquals("90.00", icms00.getVBC());
		assertEquals("16.20", icms00.getVICMS());
		assertEquals("1.80", icms00.getVFCP());

		// 20: base reduzida; desoneracao so com o motivo
		ComplementoProdutoBean c20 = compl("20", null);
		c20.setIcmsPRedBC(20.0);
		c20.setIcmsPICMS(18.0);
		c20.setIcmsvICMSDeson(5.0);
		// Base is 100.00 x (1 - 20%) = 80.00 and ICMS is 80.00 x 18% = 14.40. No motivo was set,
		// so vICMSDeson stays out.
		ICMS.ICMS20 icms20 = icms(c20, null).getICMS20();
		assertEquals("80.00", icms20.getVBC());
		assertEquals("14.40", icms20.getVICMS());
		assertFalse(icms20.isSetVICMSDeson());

		// 51: o diferido sai do ICMS da operacao
		ComplementoProdutoBean c51 = compl("51", null);
		c51.setIcmsPICMS(18.0);
		c51.setIcmsPDif(40.0);
		// ICMS of the operation is 18.00. The deferred part is 40% of that, 7.20, leaving 10.80.
		ICMS.ICMS51 icms51 = icms(c51, null).getICMS51();
		assertEquals("18.00", icms51.getVICMSOp());
		assertEquals("7.20", icms51.getVICMSDif());
		assertEquals("10.80", icms51.getVICMS());
		assertFalse(icms51.isSetPRedBC());

		// 90: base e imposto proprios com a modalidade; desoneracao com o motivo
		ComplementoProdutoBean c90 = compl("90", null);
		c90.setIcmsModBC(3);
		c90.setIcmsPICMS(12.0);
		c90.setIcmsMotDesICMS(9);
		c90.setIcmsvICMSDeson(3.0);
		// Base is 100.00 and ICMS is 12.00. With motivo 9, vICMSDeson 3.00 is kept. No ST fields
		// are written.
		ICMS.ICMS90 icms90 = icms(c90, null).getICMS90();
		assertEquals("12.00", icms90.getVICMS());
		assertEquals("3.00", icms90.getVICMSDeson());
		assertFalse(icms90.isSetVBCST());
	}

	@Test
	public void substituicaoTributaria() throws Exception {
		// 10: base ST = produto + MVA - reducao; ST = base ST x aliquota - ICMS proprio
		ComplementoProdutoBean c10 = compl("10", null);
		c10.setIcmsPICMS(18.0);
		c10.setIcmsPMVAST(40.0);
		c10.setIcmsPRedBCST(10.0);
		c10.setIcmsPICMSST(18.0);
		// ST base is 100.00 x 1.40 = 140.00, reduced by 10% to 126.00. ST is 126.00 x 18% = 22.68,
		// minus the 18.00 of own ICMS, giving 4.68.
		ICMS.ICMS10 icms10 = icms(c10, null).getICMS10();
		assertEquals("18.00", icms10.getVICMS());
		assertEquals("126.00", icms10.getVBCST());
		assertEquals("4.68", icms10.getVICMSST());
		// com a UF da ST (partilha), nenhum grupo
		c10.setIcmsUFST("SP");
		// With the ST UF set, the ICMS element is left with no child at all.
		assertEquals(0, icms(c10, null).getDomNode().getChildNodes().getLength());

		// 30: so a ST, sem ICMS proprio
		ComplementoProdutoBean c30 = compl("30", null);
		c30.setIcmsPMVAST(40.0);
		c30.setIcmsPICMSST(18.0);
		// ST base is 140.00 and ST is 140.00 x 18% = 25.20. No own ICMS is subtracted.
		ICMS.ICMS30 icms30 = icms(c30, null).getICMS30();
		assertEquals("140.00", icms30.getVBCST());
		assertEquals("25.20", icms30.getVICMSST());

		// 70: base propria reduzida e ST
		ComplementoProdutoBean c70 = compl("70", null);
		c70.setIcmsPRedBC(20.0);
		c70.setIcmsPICMS(18.0);
		c70.setIcmsPMVAST(40.0);
		c70.setIcmsPICMSST(18.0);
		// Own base is 80.00, so ICMS is 14.40. The ST base is not reduced (140.00), so ST is 25.20
		// - 14.40 = 10.80.
		ICMS.ICMS70 icms70 = icms(c70, null).getICMS70();
		assertEquals("14.40", icms70.getVICMS());
		assertEquals("10.80", icms70.getVICMSST());

		// 60: ST retida anteriormente sobre a base
		ComplementoProdutoBean c60 = compl("60", null);
		c60.setIcmsPST(18.0);
		// With no other base, the retained ST base is the product value, 100.00, and 18% of it
		// gives 18.00.
		ICMS.ICMS60 icms60 = icms(c60, null).getICMS60();
		assertEquals("100.00", icms60.getVBCSTRet());
		assertEquals("18.00", icms60.getVICMSSTRet());
	}

	@Test
	public void isentoNaoTributadoESimplesNacional() throws Exception {
		// 41 usa o determinador do 40 com o CST do complemento; com base ST de destino, nenhum grupo
		ComplementoProdutoBean c41 = compl("41", null);
		assertEquals("41", icms(c41, null).getICMS40().getCST().toString());
		c41.setIcmsVBCSTDest(10.0);
		assertEquals(0, icms(c41, null).getDomNode().getChildNodes().getLength());

		// 101: credito do Simples
		ComplementoProdutoBean c101 = compl(null, "101");
		c101.setIcmsPCredSN(2.5);
		c101.setIcmsVCredSN(2.5);
		// The given credit values come out formatted with two decimals.
		ICMS.ICMSSN101 sn101 = icms(c101, null).getICMSSN101();
		assertEquals("2.50", sn101.getPCredSN());
		assertEquals("2.50", sn101.getVCredICMSSN());

		// 103 usa o determinador do 102 com o CSOSN do complemento
		assertEquals("103", icms(compl(null, "103"), null).getICMSSN102().getCSOSN().toString());
		// o CSOSN no campo do CST (a venda Sovos leva o cstIcms do motor de calculo) escolhe o grupo e vai nele
		assertEquals("102", icms(compl("102", null), null).getICMSSN102().getCSOSN().toString());

		// 500: ST retida; o CST ganha do CSOSN
		ComplementoProdutoBean c500 = compl(null, "500");
		c500.setIcmsVBCST(50.0);
		c500.setIcmsPST(18.0);
		// ST retained is 50.00 x 18% = 9.00.
		assertEquals("9.00", icms(c500, null).getICMSSN500().getVICMSSTRet());
		ComplementoProdutoBean ambos = compl("00", "500");
		// When both are set, the CST decides, so no SN500 group is written.
		assertNull(icms(ambos, null).getICMSSN500());

		// These CSOSNs must fail with IllegalStateException even with modBCST set.
		for (String naoImplementado : new String[] { "201", "202", "900" }) {
			ComplementoProdutoBean c = compl(null, naoImplementado);
			c.setIcmsModBCST(4);
			try {
				icms(c, null);
				fail("CSOSN " + naoImplementado + " nao tem tributacao");
			} catch (IllegalStateException e) {
				// esperado
			}
		}
		try {
			icms(compl(null, null), null);
			fail("sem CST nem CSOSN");
		} catch (NFeConversionException e) {
			// esperado
		}
	}
}
