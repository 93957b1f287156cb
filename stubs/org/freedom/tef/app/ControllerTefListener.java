/*
 * Stand-in da biblioteca TEF Freedom (org.freedom.tef): quem recebe as acoes do driver durante uma transacao.
 * Devolve false para interromper a transacao.
 */
package org.freedom.tef.app;

public interface ControllerTefListener {

	boolean actionTef(ControllerTefEvent e);
}
