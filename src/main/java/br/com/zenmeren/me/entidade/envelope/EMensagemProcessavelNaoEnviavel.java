/*
 * Abstract subclass of EMensagemProcessavel that adds no fields or behaviour of its own.
 */
package br.com.zenmeren.me.entidade.envelope;

public abstract class EMensagemProcessavelNaoEnviavel extends EMensagemProcessavel {

   private static final long serialVersionUID = 1L;
}
