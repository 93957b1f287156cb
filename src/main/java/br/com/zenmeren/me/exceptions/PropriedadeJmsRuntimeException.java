/*
 * Unchecked exception wrapping a cause, with or without a message, so failures can propagate
 * without checked declarations.
 */
package br.com.zenmeren.me.exceptions;

public class PropriedadeJmsRuntimeException
    extends RuntimeException
{
    public PropriedadeJmsRuntimeException (
        Throwable causa)
    {
        super (causa);
    }

    public PropriedadeJmsRuntimeException (
        String message,
        Throwable causa)
    {
        super (message,
               causa);
    }
}
