/*
 * Checked exception raised when no stored message matches the requested environment, UF and
 * version; the monitor catches it and falls back to a service-status query.
 */
package br.com.zenmeren.me.util.monitoramento;

public class MEIscaIndisponivelException extends Exception {

	private static final long serialVersionUID = 5318945870899625719L;

	public MEIscaIndisponivelException() {
		super();
	}

	public MEIscaIndisponivelException(String message, Throwable cause) {
		super(message, cause);
	}

	public MEIscaIndisponivelException(String message) {
		super(message);
	}

	public MEIscaIndisponivelException(Throwable cause) {
		super(cause);
	}
}
