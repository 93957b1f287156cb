/*
 * Long-poll endpoint through which the kiosk client reads TEF messages one at a time. When the
 * queue is empty, each request waits up to 30 seconds on the shared listener's monitor. It then
 * answers with the next message as JSON, or with the plain text nomsg.
 */
package br.com.zenmeren.me.totem.localtefconnector;

import com.google.gson.JsonObject;
import com.google.gson.JsonPrimitive;

import java.io.IOException;
import java.io.PrintWriter;
import java.util.Queue;

import javax.servlet.ServletException;
import javax.servlet.http.HttpServlet;
import javax.servlet.http.HttpServletRequest;
import javax.servlet.http.HttpServletResponse;

import org.apache.commons.text.StringEscapeUtils;
import org.apache.log4j.Logger;

public class LocalTefMessageServlet extends HttpServlet {

	private static final long serialVersionUID = 2261985221302386811L;

	private static Logger log = Logger.getLogger(LocalTefMessageServlet.class);

	@Override
	protected void service(HttpServletRequest req, HttpServletResponse res) throws ServletException, IOException {
		LocalTefMessageListener listener = LocalTefMessageListener.getInstance();

		Queue<ClientMessage> pendingMessages = listener.getPendingMessages();

		synchronized (listener) {
			// wait for new events to occur (only wait if no new events already occurred)
			if (pendingMessages.isEmpty()) {
				log.debug("waiting");
				try {
					// The wait ends early on newMessage's notifyAll or on the clear in
					// LocalTefServlet.processarTef; an interrupt restores the flag and falls
					// through.
					listener.wait(30000L);
				} catch (InterruptedException e) {
					Thread.currentThread().interrupt();
				}
				log.debug("woke up");
			}
		}

		String reply;

		if (!pendingMessages.isEmpty()) {
			synchronized (listener) {
				// Only one message is taken per request, so the client must poll again for the
				// rest.
				ClientMessage msg = pendingMessages.poll();
				JsonObject json = new JsonObject();
				// Only the message text is HTML-escaped; severity and stop are sent as they are.
				json.add("message", new JsonPrimitive(StringEscapeUtils.escapeHtml4(msg.getMessage())));
				json.add("severity", new JsonPrimitive(msg.getSeverity()));
				json.add("stop", new JsonPrimitive(msg.isStop()));
				reply = json.toString();
			}
		} else {
			reply = "nomsg";
		}

		PrintWriter writer = null;
		try {
			// The encoding is set before getWriter so that the writer uses ISO-8859-1.
			res.setCharacterEncoding("ISO-8859-1");
			writer = res.getWriter();
			log.debug("sending message: " + reply);
			writer.write(reply);
			res.flushBuffer();
		} finally {
			if (writer != null) {
				writer.close();
			}
		}
	}

}
