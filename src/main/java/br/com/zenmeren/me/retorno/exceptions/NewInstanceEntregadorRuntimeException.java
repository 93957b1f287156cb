/*
 * Unchecked exception that only wraps the cause it is given.
 */
package br.com.zenmeren.me.retorno.exceptions;

public class NewInstanceEntregadorRuntimeException extends RuntimeException {

  public NewInstanceEntregadorRuntimeException(Throwable cause) {
    super(cause);
  }
}
