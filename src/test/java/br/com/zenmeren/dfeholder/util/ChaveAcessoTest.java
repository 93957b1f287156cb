/*
 * Tests access-key handling. It computes the check digit for a key that lacks one, validates and
 * parses full keys into their parts, and parses consultation keys where a CFe prefix selects a
 * CF-e key. Keys are built by appending the computed digit to a 43-character base, so only one
 * known example depends on a fixed digit.
 */
package br.com.zenmeren.dfeholder.util;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;

import org.junit.Test;

import br.com.zenmeren.dfeholder.enums.MODELO_ME;
import br.com.zenmeren.dfeholder.enums.TIPO_EMISSAO;
import br.com.zenmeren.util.UF;

public class ChaveAcessoTest {

	/** cUF 35, AAMM 2312, CNPJ, mod 55, serie 1, nNF 123, tpEmis 1, cNF 12345678 (sem o digito). */
	private static final String SEM_DV = "3523120872321800018655001000000123112345678";

	@Test
	public void digitoVerificadorModulo11() {
		// exemplo do manual de integracao (leiaute antigo, cNF de 9 digitos): DV 5
		assertEquals("5", ChaveAcesso.calculaDigitoVerificador("5206043300991100250655012000000780026730161"));
		// A correct key is the base plus its computed digit. tryParse returns null both for a
		// wrong digit and for the base alone.
		String chave = SEM_DV + ChaveAcesso.calculaDigitoVerificador(SEM_DV);
		assertTrue(ChaveAcesso.isValidChaveAcesso(chave));
		// Adds one to the correct digit modulo 10, so 9 becomes 0. The result therefore always
		// differs from the correct digit.
		String dvErrado = SEM_DV + ((Integer.parseInt(chave.substring(43)) + 1) % 10);
		assertFalse(ChaveAcesso.isValidChaveAcesso(dvErrado));
		assertNull(ChaveAcesso.tryParse(dvErrado));
		assertNull(ChaveAcesso.tryParse(SEM_DV));
	}

	@Test
	public void partesDaChave() {
		ChaveAcesso chave = ChaveAcesso.tryParse(SEM_DV + ChaveAcesso.calculaDigitoVerificador(SEM_DV));
		assertEquals(UF.SAO_PAULO, chave.getUfEmitente());
		assertEquals("2312", chave.getAnoMes());
		assertEquals("08723218000186", chave.getCnpjEmitente().getNoMask());
		assertEquals(MODELO_ME.NFE, chave.getModelo());
		assertEquals(1, chave.getSerie());
		assertEquals(123L, chave.getNumrDocFiscal());
		assertEquals(TIPO_EMISSAO.SEFAZ_NORMAL, chave.getTipoEmissao());
		assertEquals("12345678", chave.getCodigoNumerico());
		// The partial key is the first 35 characters, up to and including the emission type,
		// without the numeric code and the check digit.
		assertEquals("35231208723218000186550010000001231", chave.getParcial().getNoMask());

		// trocar o tipo de emissao muda a chave e o digito verificador
		chave.setTipoEmissao(TIPO_EMISSAO.EPC);
		assertEquals(TIPO_EMISSAO.EPC, chave.getTipoEmissao());
		// isValida still holds after the change, so the check digit was recomputed for the rebuilt
		// key.
		assertTrue(chave.isValida());
	}

	@Test
	public void chaveDeConsultaDoCFe() {
		String semDv = "3523120872321800018659900012345000123654321";
		String chave = semDv + ChaveAcesso.calculaDigitoVerificador(semDv);
		// The CFe prefix routes parsing to the CF-e key layout, in which the series spans nine
		// characters.
		IChaveAcesso cfe = ChaveConsulta.tryParse("CFe" + chave);
		assertEquals(MODELO_ME.SAT_CFE, cfe.getModelo());
		assertEquals(900012345, cfe.getSerie());
		assertEquals(123L, cfe.getNumrDocFiscal());
		// Without a prefix, a valid NF-e key parses as a plain ChaveAcesso.
		assertTrue(ChaveConsulta.tryParse(SEM_DV + ChaveAcesso.calculaDigitoVerificador(SEM_DV)) instanceof ChaveAcesso);
		// A non-digit in the check-digit position makes the factory return null instead of
		// throwing.
		assertNull(IChaveAcessoFactory.createChaveAcessoValida("CFe" + semDv + "X"));
	}
}
