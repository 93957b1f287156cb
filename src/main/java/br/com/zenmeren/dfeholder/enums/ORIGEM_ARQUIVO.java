package br.com.zenmeren.dfeholder.enums;

/**
 * Origem do arquivo xml de um documento: emitido pelo motor, importado ou baixado da SEFAZ.
 */
public enum ORIGEM_ARQUIVO {

	EMISSAO_MOTOR(1),
	IMPORTA_ME(2),
	DOWNLOAD_SEFAZ(3);

	private final Integer codigo;

	private ORIGEM_ARQUIVO(int codigo) {
		this.codigo = Integer.valueOf(codigo);
	}

	public Integer getCodigo() {
		return codigo;
	}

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
