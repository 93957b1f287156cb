package br.com.zenmeren.nfe.util;

import br.com.zenmeren.util.email.MailManager;

import java.util.Queue;
import java.util.concurrent.ConcurrentLinkedQueue;

/**
 * Recursos compartilhados do motor: o conjunto (pool) de {@link MailManager}. Quem pega um com
 * {@link #borrowMailManager()} o devolve com {@link #returnMailManager(MailManager)}; o gerente volta como
 * ficou (inclusive o modo de envio).
 */
public final class ContextoME {

	/**
	 * The pool has no size limit. It only holds managers that were returned, so it grows to the
	 * highest number borrowed at the same time.
	 */
	private static final Queue<MailManager> MAIL_MANAGERS = new ConcurrentLinkedQueue<MailManager>();

	private ContextoME() {
	}

	/** Um gerente livre do conjunto, ou um novo quando nao ha. */
	public static MailManager borrowMailManager() {
		// An empty pool makes a new manager. Nothing caps how many managers exist in total.
		MailManager mailManager = MAIL_MANAGERS.poll();
		return mailManager != null ? mailManager : new MailManager();
	}

	/** Devolve o gerente ao conjunto; null e ignorado. */
	public static void returnMailManager(MailManager mailManager) {
		if (mailManager != null) {
			MAIL_MANAGERS.offer(mailManager);
		}
	}
}
