/*
 * Static checks with no setup: CPF and CNPJ check digits and masks, UF lookup by IBGE code,
 * abbreviation or municipality code, and conversion of dates between fiscal layout formats and
 * time zones.
 */
package br.com.zenmeren.util;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;

import java.util.Calendar;
import java.util.Date;

import org.junit.Test;

/**
 * Regras de CPF/CNPJ, codigos IBGE das UFs e formatos de data dos leiautes fiscais.
 */
public class RegrasDocumentosTest {

	@Test
	public void digitosVerificadoresDoCnpj() {
		assertTrue(UCpfCnpj.isValidCNPJ("11.222.333/0001-81"));
		// Only the last check digit differs from the valid 11222333000181, changing 1 to 2.
		assertFalse(UCpfCnpj.isValidCNPJ("11222333000182"));
		// With all zeros every weighted sum is 0, so both check digits compute to 0 and match; the
		// rejection must come from a separate rule.
		assertFalse(UCpfCnpj.isValidCNPJ("00000000000000"));
		// Thirteen digits, one short of a CNPJ.
		assertFalse(UCpfCnpj.isValidCNPJ("1122233300018"));
	}

	@Test
	public void digitosVerificadoresDoCpf() {
		assertTrue(UCpfCnpj.isValidCpf("529.982.247-25"));
		assertFalse(UCpfCnpj.isValidCpf("52998224724"));
		// The first check digit works out as 1×54 = 54, 54 mod 11 = 10, 11 − 10 = 1, and the
		// second likewise from 65 gives 1. The digits therefore match, and the rejection comes
		// from the repeated-digit rule.
		assertFalse(UCpfCnpj.isValidCpf("11111111111"));
	}

	@Test
	public void documentoSemMascaraComRaizEMascara() {
		UCpfCnpj cnpj = new UCpfCnpj("11.222.333/0001-81");
		assertEquals("11222333000181", cnpj.getNoMask());
		assertTrue(cnpj.isCnpjCompleto());
		// The base is the first 8 of the 14 digits.
		assertEquals("11222333", cnpj.getCnpjBase().getNoMask());
		assertEquals("529.982.247-25", new UCpfCnpj("52998224725").getWithMask());
		assertTrue(new UCpfCnpj("529.982.247-25").isCpf());
	}

	@Test(expected = IllegalArgumentException.class)
	public void documentoComTamanhoInvalidoRecusado() {
		// Ten digits is neither a CPF (11) nor a CNPJ (14), so the constructor throws.
		new UCpfCnpj("1234567890");
	}

	@Test
	public void codigosIbgeDasUfs() {
		assertEquals(UF.SAO_PAULO, UF.fromCodigo(35));
		assertEquals(UF.DISTRITO_FEDERAL, UF.fromCodigo("53"));
		assertEquals(UF.RIO_GRANDE_DO_SUL, UF.fromSigla("rs"));
		// The UF is read from the first two digits of the municipality code, 35 for SP.
		assertEquals(UF.SAO_PAULO, UF.fromCodigoMunicipio("3550308"));
		assertEquals("91", UF.AMBIENTE_NACIONAL_91.getCodIbgeString());
	}

	@Test(expected = IllegalArgumentException.class)
	public void codigoDeUfInexistenteRecusado() {
		// Code 100 is rejected even though two-digit codes up to 91 (ambiente nacional) exist.
		UF.fromCodigo(99 + 1);
	}

	@Test
	public void dataHoraComFusoDaUf() {
		Date instante = Data.asDate("2020-06-15T13:00:00Z");
		// 13:00Z becomes 10:00 at −03:00 for SP and 09:00 at −04:00 for MT.
		assertEquals("2020-06-15T10:00:00-03:00", Data.formatarDataXmlRetornoWithTimezone(instante, UF.SAO_PAULO));
		assertEquals("2020-06-15T09:00:00-04:00", Data.formatarDataXmlRetornoWithTimezone(instante, UF.MATO_GROSSO));
	}

	@Test
	public void fusoGuardadoAParteDaHoraLocal() {
		String dhEvento = "2020-01-02T10:00:00-02:00";
		assertEquals("-02:00", Timezone.getTimezone(dhEvento));
		assertNull(Timezone.getTimezone("2020-01-02T10:00:00"));
		// Parsing drops the offset and keeps the wall-clock 10:00. Formatting again with the
		// stored −02:00 then rebuilds the original string.
		Date horaLocal = Data.parseDataXmlWithNoTimezone(dhEvento);
		Calendar c = Calendar.getInstance();
		c.setTime(horaLocal);
		assertEquals(10, c.get(Calendar.HOUR_OF_DAY));
		assertEquals(dhEvento, Data.formatarDataComTimeZoneEspecifico(horaLocal, Timezone.getTimezone(dhEvento)));
	}

	@Test
	public void formatoDeDataComFusoObrigatorio() {
		assertEquals(DataFormato._YYYY_MM_DD_T_HH_MM_SS_XXX, DataFormato.determinarDataFormato("2019-05-10T13:45:00-03:00"));
		assertNull(DataFormato.determinarDataFormato("2019-05-10T13:45:00"));
		// Month 13 gives null, so the date values are validated and not only matched against the
		// pattern.
		assertNull(DataFormato.determinarDataFormato("2019-13-10T13:45:00-03:00"));
	}

	@Test
	public void datasDosArquivosEmVariosFormatos() {
		// A dd/MM/yyyy date is read as midnight, and a 14-digit value as yyyyMMddHHmmss.
		assertEquals(Data.asDate("2014-03-05T00:00:00"), Data.asDate("05/03/2014"));
		assertEquals(Data.asDate("2014-03-05T12:30:00"), Data.asDate("20140305123000"));
		assertEquals("2014-03-05", Data.converter("05032014", "ddMMyyyy", "yyyy-MM-dd"));
	}
}
