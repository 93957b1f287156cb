package br.com.zenmeren.dfeholder.enums;

/**
 * Situacao de um evento de documento fiscal eletronico. O valor gravado e o cStat que da a situacao: 135
 * (registrado e vinculado), 573 (duplicado); sem retorno, 0.
 */
public enum STATUS_EVENTO {

	NAO_PROCESSADO("0", "Não processado"),
	HOMOLOGADO("135", "Homologado"),
	REJEITADO_DUPLICADO("573", "Rejeitado (duplicidade)"),
	REJEITADO("999", "Rejeitado");

	private final String value;
	private final String label;

	private STATUS_EVENTO(String value, String label) {
		this.value = value;
		this.label = label;
	}

	public String getLabel() {
		return label;
	}

	public boolean isDuplicado() {
		return this == REJEITADO_DUPLICADO;
	}

	public String getValue() {
		return value;
	}

	public boolean isHomologado() {
		return this == HOMOLOGADO;
	}

	/**
	 * Situacao do valor gravado ou do cStat do retorno do evento: 135 e 136 (registrado, vinculado ou nao) e
	 * 155 (cancelamento fora do prazo) sao homologados; 573 e duplicidade; os demais codigos, rejeicao.
	 */
	public static STATUS_EVENTO fromValue(String value) {
		// Only null gives null. Any other unlisted trimmed code, "" included, gives REJEITADO. The
		// original cStat is lost: "136" becomes HOMOLOGADO, whose getValue is "135".
		if (value == null) {
			return null;
		}
		String v = value.trim();
		for (STATUS_EVENTO s : values()) {
			if (s.value.equals(v)) {
				return s;
			}
		}
		if ("136".equals(v) || "155".equals(v)) {
			return HOMOLOGADO;
		}
		return REJEITADO;
	}
}
