/*
 * Unchecked exception that wraps a cause together with a message.
 */
package br.com.zenmeren.me.recepcao.exception;

public class FileNotFoundRuntimeException extends RuntimeException {

	public FileNotFoundRuntimeException(String msg, Throwable e) {
		super(msg, e);
	}
}
