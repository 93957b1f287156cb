/*
 * Calls GeradorBoletoBrasal310.prepararBoleto on two boletos, each built on a minimal NF-e that
 * holds only the issue date and recipient CNPJ, and checks the fields it rewrites. For bank 001
 * the formatted line is built from the raw bar code. For bank 237 an unformatted 47-digit line is
 * regrouped and the bank code gains a check-digit suffix.
 */
package br.com.zenmeren.me.recepcao.uol;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;

import br.com.zenmeren.me.entidade.EBoleto;
import br.inf.portalfiscal.nfe3_10.TNFe;

import org.junit.Test;

/**
 * Boleto da NF-e UOL Diveo preparado para a impressao: datas do leiaute (AAAA-MM-DD) para DD-MM-AAAA, sacado do
 * destinatario da NF-e e, pelo banco, a linha digitavel (Febraban) montada do codigo de barras ou formatada.
 */
public class GeradorBoletoBrasal310Test {

	/**
	 * The NF-e carries just dhEmi and the recipient CNPJ, the two values the assertions expect to
	 * find in the boleto as document date and client CNPJ.
	 */
	private static TNFe nfe() {
		TNFe nfe = TNFe.Factory.newInstance();
		TNFe.InfNFe inf = nfe.addNewInfNFe();
		inf.addNewIde().setDhEmi("2026-12-12T10:00:00-03:00");
		inf.addNewDest().setCNPJ("11222333000181");
		return nfe;
	}

	private static EBoleto boleto(String banco, String nomeBanco) {
		EBoleto bol = new EBoleto();
		bol.setCodigoBanco(banco);
		bol.setNomeBanco(nomeBanco);
		bol.setDataVencimento("2026-12-20");
		bol.setDataProcessamento("2026-12-12");
		// Note numbers are given separated by a space; the test expects them joined by a comma.
		bol.setNnfe("123 124");
		return bol;
	}

	@Test
	public void boletoTomaDatasSacadoELinhaDigitavelPeloBanco() {
		EBoleto bb = boleto("001", "BANCO DO BRASIL");
		bb.setCodigoBarras("00193373700000001000500940144816060680935031");
		GeradorBoletoBrasal310.prepararBoleto(bb, nfe());
		assertEquals("20-12-2026", bb.getDataVencimento());
		assertEquals("12-12-2026", bb.getDataDocumento());
		assertEquals("11222333000181", bb.getCnpjCliente());
		assertEquals("123,124", bb.getNumerosNFs());
		assertTrue(bb.getLocalPgto(), bb.getLocalPgto().endsWith("somente no BANCO DO BRASIL"));
		// The 44-digit bar code becomes a 47-digit line grouped as 5.5, 5.6, 5.6, a single check
		// digit and a 14-digit tail.
		assertEquals("00190.50095 40144.816069 06809.350314 3 37370000000100", bb.getCodigoBarrasFormatado());
		// The carteira is never set on the boleto, so prepararBoleto fills it for this bank.
		assertEquals("050", bb.getCarteira());

		EBoleto bradesco = boleto("237", "BRADESCO");
		// Only the unformatted line is set, with no bar code; its digits group into
		// 5+5+5+6+5+6+1+14, so the output equals the bank-001 result.
		bradesco.setCodigoBarrasFormatado("00190500954014481606906809350314337370000000100");
		GeradorBoletoBrasal310.prepararBoleto(bradesco, nfe());
		assertEquals("00190.50095 40144.816069 06809.350314 3 37370000000100", bradesco.getCodigoBarrasFormatado());
		assertEquals("237-2", bradesco.getCodigoBanco());
	}
}
