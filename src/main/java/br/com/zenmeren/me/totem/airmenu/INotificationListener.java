package br.com.zenmeren.me.totem.airmenu;

/**
 * obtem notificações de novo pedidos
 *
 */
public interface INotificationListener {
	/**
	 * Recebe uma nova notificação, com o ID da sessão
	 */
	public void newOrder(String sessionId);
}
