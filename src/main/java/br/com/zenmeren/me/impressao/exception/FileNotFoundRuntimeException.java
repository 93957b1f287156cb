/*
 * Unchecked wrapper carrying a checked cause out of code that cannot declare it.
 */
package br.com.zenmeren.me.impressao.exception;

public class FileNotFoundRuntimeException extends RuntimeException {
	
	private static final long serialVersionUID = -892769282566850444L;

	public FileNotFoundRuntimeException(Throwable cause) {
		super(cause);
	}

}
