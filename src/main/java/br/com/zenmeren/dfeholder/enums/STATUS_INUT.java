package br.com.zenmeren.dfeholder.enums;

/**
 * Situacao de um pedido de inutilizacao de numeracao. O valor gravado e o cStat de homologacao (102).
 */
public enum STATUS_INUT {

	HOMOLOGADA("102"),
	REJEITADA("999");

	private final String value;

	private STATUS_INUT(String value) {
		this.value = value;
	}

	public String getValue() {
		return value;
	}

	public boolean isHomologada() {
		return this == HOMOLOGADA;
	}

	/** 102 (inutilizacao homologada) e HOMOLOGADA; qualquer outro codigo e rejeicao. */
	public static STATUS_INUT fromValue(String value) {
		// Only "102" after trimming is HOMOLOGADA. getValue on the result then gives "102" or
		// "999", never the original cStat.
		if (value == null) {
			return null;
		}
		return HOMOLOGADA.value.equals(value.trim()) ? HOMOLOGADA : REJEITADA;
	}
}
