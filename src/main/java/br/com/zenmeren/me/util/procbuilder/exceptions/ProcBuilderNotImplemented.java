/*
 * Unchecked exception that only carries a message to its parent.
 */
package br.com.zenmeren.me.util.procbuilder.exceptions;

public class ProcBuilderNotImplemented extends RuntimeException {
	public ProcBuilderNotImplemented(String msg) {
		super(msg);
	}
}
