package br.com.zenmeren.dfeholder.enums;

import java.util.Arrays;
import java.util.List;

import org.apache.commons.lang3.StringUtils;

/**
 * Grupos de ICMS da NF-e/NFC-e e os CSTs de cada um (40, 41 e 50 ficam no grupo ICMS40).
 */
public enum Icms {

	ICMS00("00"),
	ICMS10("10"),
	ICMS20("20"),
	ICMS30("30"),
	ICMS40("40", "41", "50"),
	ICMS51("51"),
	ICMS60("60"),
	ICMS70("70"),
	ICMS90("90");

	private final List<String> csts;

	/**
	 * fromCst returns the first group listing a CST, so a CST listed in two groups always resolves
	 * to the earlier one.
	 */
	private Icms(String... csts) {
		this.csts = Arrays.asList(csts);
	}

	public List<String> getCsts() {
		return csts;
	}

	/** Grupos com ICMS devido por substituicao tributaria (retido ou a reter). */
	public boolean isSubstituicaoTributaria() {
		return this == ICMS10 || this == ICMS30 || this == ICMS60 || this == ICMS70;
	}

	/** Grupos de CST que admitem o codigo de beneficio fiscal (cBenef). */
	public boolean possuiBeneficioFiscal() {
		// Written as exclusions, so a new group admits cBenef unless it is added here.
		return this != ICMS00 && this != ICMS10 && this != ICMS60;
	}

	/** Grupo do CST; null se o CST nao for conhecido. */
	public static Icms fromCst(String cst) {
		// Null and blank become "" and give null. Spaces are ignored, so " 41 " gives ICMS40. "0"
		// matches nothing.
		String c = StringUtils.trimToEmpty(cst);
		for (Icms icms : values()) {
			if (icms.csts.contains(c)) {
				return icms;
			}
		}
		return null;
	}
}
