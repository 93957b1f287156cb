/*
 * Holds each federative unit's IBGE code, sigla, description and time zone ID. Lookups by Integer,
 * String, XMLBeans enum or municipality code all end in fromCodigo(int), which scans the constants
 * in order. Null or blank input returns null, while a value that matches no constant throws
 * IllegalArgumentException. getOffSetTimeZoneFormatado hands this unit's zone and the current
 * instant to Timezone.formatar, so its result depends on when it is called.
 */
package br.com.zenmeren.util;

import java.util.TimeZone;

import org.apache.xmlbeans.StringEnumAbstractBase;

/**
 * Unidades federativas com o codigo IBGE, a sigla e o fuso horario da capital.
 */
public enum UF {

	/**
	 * Some units share one zone ID, as PARA and AMAPA do with America/Belem; AMBIENTE_NACIONAL_91
	 * and EXTERIOR also use America/Sao_Paulo.
	 */
	RONDONIA(11, "RO", "Rondônia", "America/Porto_Velho"),
	ACRE(12, "AC", "Acre", "America/Rio_Branco"),
	AMAZONAS(13, "AM", "Amazonas", "America/Manaus"),
	RORAIMA(14, "RR", "Roraima", "America/Boa_Vista"),
	PARA(15, "PA", "Pará", "America/Belem"),
	AMAPA(16, "AP", "Amapá", "America/Belem"),
	TOCANTINS(17, "TO", "Tocantins", "America/Araguaina"),
	MARANHAO(21, "MA", "Maranhão", "America/Fortaleza"),
	PIAUI(22, "PI", "Piauí", "America/Fortaleza"),
	CEARA(23, "CE", "Ceará", "America/Fortaleza"),
	RIO_GRANDE_DO_NORTE(24, "RN", "Rio Grande do Norte", "America/Fortaleza"),
	PARAIBA(25, "PB", "Paraíba", "America/Fortaleza"),
	PERNAMBUCO(26, "PE", "Pernambuco", "America/Recife"),
	ALAGOAS(27, "AL", "Alagoas", "America/Maceio"),
	SERGIPE(28, "SE", "Sergipe", "America/Maceio"),
	BAHIA(29, "BA", "Bahia", "America/Bahia"),
	MINAS_GERAIS(31, "MG", "Minas Gerais", "America/Sao_Paulo"),
	ESPIRITO_SANTO(32, "ES", "Espírito Santo", "America/Sao_Paulo"),
	RIO_DE_JANEIRO(33, "RJ", "Rio de Janeiro", "America/Sao_Paulo"),
	SAO_PAULO(35, "SP", "São Paulo", "America/Sao_Paulo"),
	PARANA(41, "PR", "Paraná", "America/Sao_Paulo"),
	SANTA_CATARINA(42, "SC", "Santa Catarina", "America/Sao_Paulo"),
	RIO_GRANDE_DO_SUL(43, "RS", "Rio Grande do Sul", "America/Sao_Paulo"),
	MATO_GROSSO_DO_SUL(50, "MS", "Mato Grosso do Sul", "America/Campo_Grande"),
	MATO_GROSSO(51, "MT", "Mato Grosso", "America/Cuiaba"),
	GOIAS(52, "GO", "Goiás", "America/Sao_Paulo"),
	DISTRITO_FEDERAL(53, "DF", "Distrito Federal", "America/Sao_Paulo"),
	AMBIENTE_NACIONAL_91(91, "AN", "Ambiente Nacional", "America/Sao_Paulo"),
	EXTERIOR(99, "EX", "Exterior", "America/Sao_Paulo");

	private final int codIbge;
	private final String sigla;
	private final String descricao;
	private final String timezoneID;

	private UF(int codIbge, String sigla, String descricao, String timezoneID) {
		this.codIbge = codIbge;
		this.sigla = sigla;
		this.descricao = descricao;
		this.timezoneID = timezoneID;
	}

	public int getCodIbge() {
		return codIbge;
	}

	public String getCodIbgeString() {
		return String.valueOf(codIbge);
	}

	public String getSigla() {
		return sigla;
	}

	public String getDescricao() {
		return descricao;
	}

	public String getTimezoneID() {
		return timezoneID;
	}

	public TimeZone getTimezone() {
		// TimeZone.getTimeZone falls back to GMT for an ID it does not recognise, so a mistyped ID
		// here gives "+00:00" instead of an error.
		return TimeZone.getTimeZone(timezoneID);
	}

	/**
	 * Deslocamento atual do fuso da UF no formato dos leiautes fiscais, ex.: "-03:00".
	 */
	public String getOffSetTimeZoneFormatado() {
		// With an offset of -10800000 ms, formatar computes -180 minutes, sign '-', 180/60 = 3
		// hours and 180%60 = 0, giving "-03:00".
		return Timezone.formatar(getTimezone(), System.currentTimeMillis());
	}

	public static UF fromCodigo(int codigo) {
		// All 29 codes are distinct, so the first match is the only match.
		for (UF uf : values()) {
			if (uf.codIbge == codigo) {
				return uf;
			}
		}
		throw new IllegalArgumentException("Codigo de UF invalido: " + codigo);
	}

	public static UF fromCodigo(Integer codigo) {
		// A null Integer returns null before unboxing, so it never throws NullPointerException.
		return codigo == null ? null : fromCodigo(codigo.intValue());
	}

	public static UF fromCodigo(String codigo) {
		if (codigo == null || codigo.trim().isEmpty()) {
			return null;
		}
		try {
			// The value is trimmed before parsing, so " 035 " parses to 35 and returns SAO_PAULO;
			// a NumberFormatException becomes IllegalArgumentException, the same exception as for
			// an unknown code.
			return fromCodigo(Integer.parseInt(codigo.trim()));
		} catch (NumberFormatException e) {
			throw new IllegalArgumentException("Codigo de UF invalido: " + codigo);
		}
	}

	/** Codigo vindo de um enumerado XMLBeans (cUF, cOrgao). */
	public static UF fromCodigo(StringEnumAbstractBase codigo) {
		return codigo == null ? null : fromCodigo(codigo.toString());
	}

	/** A UF de um municipio sao os dois primeiros digitos do seu codigo IBGE. */
	public static UF fromCodigoMunicipio(String codigoMunicipio) {
		if (codigoMunicipio == null || codigoMunicipio.trim().length() < 2) {
			return null;
		}
		// For "4312345", the first two digits "43" resolve to RIO_GRANDE_DO_SUL; a non-numeric
		// prefix throws.
		return fromCodigo(codigoMunicipio.trim().substring(0, 2));
	}

	public static UF fromSigla(String sigla) {
		// Only null returns null; a blank sigla matches no constant and throws.
		if (sigla == null) {
			return null;
		}
		for (UF uf : values()) {
			// Trimmed and case-insensitive, so " sp " finds SAO_PAULO.
			if (uf.sigla.equalsIgnoreCase(sigla.trim())) {
				return uf;
			}
		}
		throw new IllegalArgumentException("Sigla de UF invalida: " + sigla);
	}
}
