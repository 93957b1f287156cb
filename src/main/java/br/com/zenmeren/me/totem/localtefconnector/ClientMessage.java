package br.com.zenmeren.me.totem.localtefconnector;

/**
 * Mensagem do TEF para o cliente do totem: texto, severidade (info, warn, error) e se encerra a transacao.
 */
public class ClientMessage {

	/**
	 * Immutable. severity is not checked against the three listed values.
	 */
	private final String message;
	private final String severity;
	private final boolean stop;

	public ClientMessage(String message, String severity, boolean stop) {
		this.message = message;
		this.severity = severity;
		this.stop = stop;
	}

	public String getMessage() {
		return message;
	}

	public String getSeverity() {
		return severity;
	}

	public boolean isStop() {
		return stop;
	}
}
