package br.com.zenmeren.dfeholder.enums;

/**
 * Origem do arquivo xml de um documento: emitido (motor, painel, MD-e, PDES), importado, baixado da SEFAZ,
 * recebido por e-mail ou enviado a mao.
 */
public enum ORIGEM_ARQUIVO {

	EMISSAO_MOTOR(1),
	IMPORTA_ME(2),
	DOWNLOAD_SEFAZ(3),
	PDES(4),
	EMISSAO_PAINEL(5),
	EMISSAO_MDE(6),
	IMPORTACAO_PERIFERICO(7),
	EMAIL(8),
	MANUAL(9),
	UP_PUBLICO(10);

	private final Integer codigo;

	private ORIGEM_ARQUIVO(int codigo) {
		this.codigo = Integer.valueOf(codigo);
	}

	public Integer getCodigo() {
		return codigo;
	}

	/**
	 * Looks up the explicit code, not the ordinal. Null gives null and an unknown code throws
	 * IllegalArgumentException. Codes must stay unique.
	 */
	public static ORIGEM_ARQUIVO fromValue(Integer codigo) {
		if (codigo == null) {
			return null;
		}
		for (ORIGEM_ARQUIVO o : values()) {
			if (o.codigo.equals(codigo)) {
				return o;
			}
		}
		throw new IllegalArgumentException("Origem de arquivo invalida: " + codigo);
	}
}
