/*
 * Singleton bridge between the TEF controller and the kiosk client. ControllerTef calls actionTef
 * for each step of a sale. Client texts are rewritten, filtered and queued for
 * LocalTefMessageServlet to long-poll under this object's monitor. Stored fields collect in
 * mapArmazenados for TefProcessorThread to save. clear runs before each sale so that fields and
 * messages from an earlier sale do not leak into it.
 */
package br.com.zenmeren.me.totem.localtefconnector;

import java.awt.Font;
import java.awt.FontMetrics;
import java.awt.Graphics;
import java.awt.Graphics2D;
import java.awt.print.PageFormat;
import java.awt.print.Printable;
import java.awt.print.PrinterException;
import java.awt.print.PrinterJob;
import java.text.MessageFormat;
import java.util.ArrayList;
import java.util.HashMap;
import java.util.List;
import java.util.Map;
import java.util.Queue;
import java.util.concurrent.LinkedBlockingQueue;

import javax.print.PrintException;
import javax.print.PrintService;
import javax.print.attribute.PrintRequestAttributeSet;

import org.apache.commons.lang3.StringUtils;
import org.apache.log4j.Logger;
import org.freedom.tef.app.ControllerTef;
import org.freedom.tef.app.ControllerTefEvent;
import org.freedom.tef.app.ControllerTefListener;
import org.freedom.tef.driver.dedicate.DedicatedAction;
import org.freedom.tef.driver.dedicate.Modality;
import org.freedom.tef.driver.dedicate.TypeFields;

/**
 * Listener para processar as ações durante o uso do Localtef: guarda os campos recebidos,
 * repassa as mensagens ao cliente e imprime os comprovantes TEF.
 */
public class LocalTefMessageListener implements ControllerTefListener, ClientMessageListener, Printable {

	private static Logger log = Logger.getLogger(LocalTefMessageListener.class);

	private static LocalTefMessageListener instance = new LocalTefMessageListener();

	/**
	 * Fields received through ARMAZENAR, keyed by the controller's field type code; a repeated
	 * code overwrites the earlier value.
	 */
	private Map<Integer, String> mapArmazenados = new HashMap<Integer, String>();
	private List<String> bufferTef = new ArrayList<String>();
	/**
	 * Messages waiting for the client: newMessage adds and notifies, the message servlet takes one
	 * per request, and clear empties it.
	 */
	private Queue<ClientMessage> pendingMessages = new LinkedBlockingQueue<ClientMessage>();

	private String tef;

	public static LocalTefMessageListener getInstance() {
		return instance;
	}

	/**
	 * Returns a flag to ControllerTef. It is false for ERRO and AGUADAR_TECLA_OPERADOR; for
	 * CHECK_TICKET it is whether any voucher was stored; it is true for every other action,
	 * including those with no case here.
	 */
	@Override
	public boolean actionTef(ControllerTefEvent e) {
		boolean	isAction = true;

		DedicatedAction action = (DedicatedAction) e.getAction();

		ControllerTef tef = (ControllerTef) e.getSource();

		log.debug("action: " + e.getAction().toString() + ", message: " + e.getMessage());

		switch (action) {
			case MENSAGEM_CLIENTE:
			case MENSAGEM_TODOS:
				clienteSetTextTranslate(e.getMessage(), "info", false, tef);
				break;
			case REMOVER_MESAGEM_CLIENTE:
			case REMOVER_MESAGEM_TODOS:
				// The empty text is dropped by newMessage's blank check, so a removal request
				// never reaches the client queue.
				clienteSetTextTranslate("", "info", false, tef);
				break;
			case MOSTRAR_MENU:
				log.debug("MOSTRAR MENU !");

				// Only this exact card-entry menu is answered, by writing option 1 into the
				// dedicated TEF buffer without asking the customer; any other menu gets no answer
				// from here.
				if (e.getMessage() != null && e.getMessage().trim().equals("1:Magnetico ou CHIP;2:Digitado;")) {
					tef.getDedicatedTef().setBuffer("1");
				}

				break;
			case ERRO:
				clienteSetTextTranslate(e.getMessage(), "error", true, tef);
				isAction = false;
				break;
			case ARMAZENAR:

				int tipoCampo = tef.getTypeField();

				log.debug("Armazenando... " + tipoCampo + " | " + e.getMessage());

				mapArmazenados.put(tipoCampo, e.getMessage());

				if (tipoCampo == TypeFields.VOUCHER_TEF.code()) {
					bufferTef.add(e.getMessage());
				}

				break;
			case CHECK_TICKET:
				isAction = bufferTef.size() > 0;
				break;
			case PRINT_TICKET:
				log.debug("Primeira via:\r\n" + mapArmazenados.get(TypeFields.VOUCHER_TEF.code()));
				log.debug("Segunda via:\r\n" + mapArmazenados.get(TypeFields.VOUCHER_TEF_TWO.code()));

				try {
					// Both copies are read from the map, not from bufferTef; a print failure is
					// only logged, and the action still returns true.
					imprimirTef(mapArmazenados.get(TypeFields.VOUCHER_TEF.code()));
					imprimirTef(mapArmazenados.get(TypeFields.VOUCHER_TEF_TWO.code()));
				} catch (PrintException | PrinterException e1) {
					log.error("Falha ao imprimir comprovantes TEF: " + e1.getMessage(), e1);
				}
				break;
			case AGUADAR_TECLA_OPERADOR:
				isAction = false;
				tef.actionNextCommand();
				break;
			case WARNING:
				clienteSetTextTranslate(e.getMessage(), "warn", false, tef);
				break;
		}

		return isAction;
	}

	/**
	 * Rewrites known controller texts into kiosk wording and adjusts severity and stop before
	 * queuing. For a credit sale, the card-reader prompt becomes 'Insira seu cartão de crédito com
	 * chip na leitora'. Operator cancellation is forced to error with stop, and 'Transacao OK!'
	 * sets stop.
	 */
	private void clienteSetTextTranslate(String message, String severity, boolean stop, ControllerTef tef) {
		// While cancellation of the current transaction is flagged, its messages are dropped so
		// the client does not see a sale being torn down.
		if (tef.isCancelarTransacaoAtual()) {
			log.debug("Mensagem ignorada, cancelamento de transacao solicitado: " + message);
			return;
		}

		if ("Insira ou passe o cartao na leitora".equals(message)) {
			message = "Insira seu cartão de " + (tef.getModality() == Modality.CREDITO ? "crédito" : "débito") +
					" com chip na leitora";
		} else if ("AGUARDE A SENHA".equals(message)) {
			message = "Digite sua SENHA no teclado do Pinpad";
		} else if ("Operação cancelada pelo operador.".equals(message)) {
			severity = "error";
			stop = true;
		} else if ("Transacao OK!".equals(message)) {
			stop = true;
		}

		newMessage(message, severity, stop);
	}

	/**
	 * Holds the same monitor the polling servlet waits on, so a poller never sees the queue half
	 * cleared.
	 */
	public synchronized void clear() {
		mapArmazenados.clear();
		bufferTef.clear();
		pendingMessages.clear();
	}

	public Queue<ClientMessage> getPendingMessages() {
		return pendingMessages;
	}

	@Override
	public synchronized void newMessage(String message, String severity, boolean stop) {
		log.debug(MessageFormat.format("nova mensagem: ({0}, {1}, {2})", message, severity, stop));
		if (StringUtils.isNotBlank(message)) {
			pendingMessages.add(new ClientMessage(message, severity, stop));
			this.notifyAll();
		} else {
			log.debug("descartada");
		}
	}

	public String getValorArmazenado(int chave) {
		return mapArmazenados.get(chave);
	}

	public Map<Integer, String> getMapValoresArmazenados() {
		return mapArmazenados;
	}

	/*
	 * Métodos usados na impressão
	 */

	private void imprimirTef(String tef) throws PrintException, PrinterException {
		PrintService printService = LocalTefUtil.getPrintService();
		PrinterJob printerJob = PrinterJob.getPrinterJob();
		printerJob.setPrintService(printService);
		printerJob.setPrintable(this);
		PrintRequestAttributeSet pras = LocalTefUtil.getPrintRequestAttributeSet();
		// Para verificar se nenhuma outra thread está utilizando o Canal de
		// impressão
		synchronized(this) {
			// Guarda em tef o cupom que queremos imprimir
			this.tef = tef;
			// print reads this.tef during this call, so the text stays fixed until the job
			// returns.
			printerJob.print(pras);
		}
	}

	/**
	 * Draws the whole receipt on page 0 and reports NO_SUCH_PAGE for any later index, so a long
	 * receipt never spills onto a second page.
	 */
	@Override
	public int print(Graphics g, PageFormat pf, int pageIndex) throws PrinterException {
		if(pageIndex > 0) return Printable.NO_SUCH_PAGE;

		// Separa em Linhas o cupom fiscal que iremos imprimir
		String[] lines = tef.split("[\\r\\n]+");

		// The split treats any run of CR and LF as one break, so a blank line between two lines
		// disappears. The fixed 9 point bold monospaced font keeps receipt columns aligned.
		Font font = new Font("Monospaced", Font.BOLD, 9);

		// Captura a Fonte nas configurações do Driver de Impressão
		FontMetrics metrics = g.getFontMetrics(font);

		// Capturar a altura da Fonte
		int lineHeight = metrics.getHeight();

		Graphics2D g2d = (Graphics2D) g;

		int y = 0;

		/** Transladar o Objeto g de acordo com as margens físicas da Impressora */
		g2d.translate(pf.getImageableX(), pf.getImageableY());

		g2d.setFont(font);
		for (int line = 0; line < lines.length; line++) {
			// y advances before drawing because drawString places text on its baseline; with a
			// line height of 12 the lines sit at 12, 24 and 36 from the imageable top.
			y += lineHeight;
			g.drawString(lines[line], 0, y);
		}

		return PAGE_EXISTS;
	}

	/**
	 * Prints a fixed receipt text through imprimirTef, exercising the print path on the configured
	 * printer without running a sale.
	 */
	public static void main(String[] args) throws Exception {
		String tef = "CIELO\r\n" +
						"             VISA CREDITO\r\n" +
						"\r\n" +
						"        490172******3752-02/16\r\n" +
						"2a VIA-ESTABELECIMENTO   AUT=170003\r\n" +
						"0020000080750001/PDV=24000002\r\n" +
						"DOC=170003  17/09/14     10:59 ONL-C\r\n" +
						"VENDA A CREDITO\r\n" +
						"VALOR:                  1,25\r\n" +
						"\r\n" +
						"Mensagem de\r\n" +
						"final de cupom!\r\n" +
						"\r\n" +
						"    TRANSACAO AUTORIZADA COM SENHA\r\n" +
						"         OLIVEIRA/MARCOS AB\r\n" +
						"   A0000000031010-08738B951E233513\r\n" +
						"\r\n" +
						"                               (SiTef)\r\n" +
						"\r\n";

		LocalTefMessageListener.getInstance().imprimirTef(tef);
	}

}
