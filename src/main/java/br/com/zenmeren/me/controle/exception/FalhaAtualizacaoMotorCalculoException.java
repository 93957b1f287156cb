/*
 * Unchecked exception that only wraps a causing throwable, so callers need not declare it.
 */
package br.com.zenmeren.me.controle.exception;

public class FalhaAtualizacaoMotorCalculoException
    extends RuntimeException
{
    public FalhaAtualizacaoMotorCalculoException (
        Throwable causa)
    {
        super (causa);
    }
}
