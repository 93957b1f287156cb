package br.com.zenmeren.util.email;

/**
 * Quem pediu o envio do e-mail.
 */
public enum OrigemEnvioEmail {

	/** Origem nao informada; o e-mail fica com a origem padrao. */
	NAO_DEFINIDO,

	PAINEL,

	/**
	 * The default origin in IEmailAdapter.
	 */
	MOTOR,

	OOBJ_RECEBE,

	OOBJ_MAILER
}
