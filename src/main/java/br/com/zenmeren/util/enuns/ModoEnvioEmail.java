package br.com.zenmeren.util.enuns;

/**
 * Como um e-mail e enviado.
 */
public enum ModoEnvioEmail {

	/** Na hora, na thread de quem envia. */
	SINCRONO,

	/** Posto numa fila e enviado depois pelo consumidor de e-mails. */
	ASSINCRONO_FILA
}
