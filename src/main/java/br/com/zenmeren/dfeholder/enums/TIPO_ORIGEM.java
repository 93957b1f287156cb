package br.com.zenmeren.dfeholder.enums;

/**
 * Sistema de origem de uma solicitacao (envio de documento, compartilhamento, e-mail).
 */
public enum TIPO_ORIGEM {

	/**
	 * NAO_IDENTIFICADO takes code 0. The other origins are numbered 1 to 5 in declaration order.
	 */
	NAO_IDENTIFICADO(0),
	OOBJ_MOTOR(1),
	OOBJ_PAINEL(2),
	OOBJ_RECEBE(3),
	OOBJ_MAILER(4),
	OOBJ_DFE_CLIENT(5);

	private final Integer codigo;

	private TIPO_ORIGEM(int codigo) {
		this.codigo = Integer.valueOf(codigo);
	}

	public Integer getCodigo() {
		return codigo;
	}
}
