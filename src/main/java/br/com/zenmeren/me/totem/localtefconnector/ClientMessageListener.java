/*
 * Callback contract for pushing a message, its severity and a stop flag to the client.
 */
package br.com.zenmeren.me.totem.localtefconnector;

public interface ClientMessageListener {
	
	public void newMessage(String message, String severity, boolean stop);

}
