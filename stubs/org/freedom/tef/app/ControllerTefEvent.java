/*
 * Stand-in da biblioteca TEF Freedom (org.freedom.tef): uma acao do driver (fonte: o ControllerTef) com a
 * mensagem que a acompanha.
 */
package org.freedom.tef.app;

import java.util.EventObject;

public class ControllerTefEvent extends EventObject {

	private static final long serialVersionUID = 1L;

	private final Enum<?> action;

	private final String message;

	public ControllerTefEvent(ControllerTef source, Enum<?> action, String message) {
		super(source);
		this.action = action;
		this.message = message;
	}

	public Enum<?> getAction() {
		return action;
	}

	public String getMessage() {
		return message;
	}
}
