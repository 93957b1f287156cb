/*
 * HTTP entry point for kiosk card payments, dispatching on request parameters; tipocartao takes
 * precedence over AMT, and a request with neither does nothing. A payment request starts a sale on
 * a new TefProcessorThread and returns at once. A confirmation moves the unconfirmed payment XML
 * that thread wrote into the output directory under the order id, then prints the order page
 * fetched from PRINTABLE. Neither branch writes a response body.
 */
package br.com.zenmeren.me.totem.localtefconnector;

import br.com.zenmeren.util.Arquivo;
import br.com.zenmeren.util.config.Config;
import br.com.zenmeren.util.config.ConfigPool;

import java.awt.print.PrinterException;
import java.io.File;
import java.io.FilenameFilter;
import java.io.IOException;
import java.io.UnsupportedEncodingException;
import java.math.BigDecimal;
import java.net.URI;
import java.net.URISyntaxException;
import java.net.URLDecoder;
import java.util.regex.Pattern;

import javax.print.PrintService;
import javax.print.attribute.PrintRequestAttributeSet;
import javax.servlet.ServletException;
import javax.servlet.http.HttpServlet;
import javax.servlet.http.HttpServletRequest;
import javax.servlet.http.HttpServletResponse;
import javax.swing.JEditorPane;

import org.apache.commons.lang3.StringUtils;
import org.apache.http.client.ClientProtocolException;
import org.apache.http.client.fluent.Request;
import org.apache.log4j.Logger;
import org.freedom.tef.driver.dedicate.Modality;

public class LocalTefServlet extends HttpServlet {

	private static final long serialVersionUID = 4394888420019931689L;
	static Logger log = Logger.getLogger(LocalTefServlet.class);

	/**
	 * Paths are read from the localtef configuration once, at class load. unconfirmedDir is shared
	 * with TefProcessorThread, which writes payment files there.
	 */
	private static Config config = ConfigPool.getConfig("localtef");
	private static File outputDir = new File(config.getProperty("tef-output-dir"));
	static File unconfirmedDir = new File(outputDir, "unconfirmed");

	@Override
	protected void service(HttpServletRequest req, HttpServletResponse resp) throws ServletException, IOException {
		if (StringUtils.isNotBlank(req.getParameter("tipocartao"))) {
			processarTef(req);
		} else if (StringUtils.isNotBlank(req.getParameter("AMT"))) {
			processarConfirmacao(req);
		}
	}

	private void processarConfirmacao(HttpServletRequest req) {
		final String p_AMT = req.getParameter("AMT");
		final String p_TOKEN = req.getParameter("TOKEN");
		final String p_COUNTER = req.getParameter("COUNTER");
		String p_PRINTABLE;
		try {
			// PRINTABLE is decoded a second time, on top of the container's own parameter
			// decoding.
			p_PRINTABLE = URLDecoder.decode(req.getParameter("PRINTABLE"), "UTF-8");
		} catch (UnsupportedEncodingException e1) {
			throw new RuntimeException("Erro inesperado: " + e1.getMessage(), e1);
		}
		final String p_ORDERID = req.getParameter("ORDERID");

		log.debug(p_AMT + " ; " + p_TOKEN + " ; " + p_COUNTER + " ; " + p_PRINTABLE + " ; " + p_ORDERID);

		// renomear o arquivo para esse order id
		File[] files = unconfirmedDir.listFiles(new FilenameFilter() {
			@Override
			public boolean accept(File dir, String name) {
				// The token is quoted so that regex characters in it match literally; only
				// unconfirmed files of the form tef-TOKEN-...xml are picked.
				return name.matches("tef-" + Pattern.quote(String.valueOf(p_TOKEN)) + "-.*\\.xml");
			}});

		if (files != null && files.length > 0) {
			// The 4 skipped characters are 'tef-'. With token abc, tef-abc-12-34.xml keeps
			// -12-34.xml and becomes tef-99-12-34.xml for order 99, moved up from unconfirmed into
			// outputDir; only the first match is used.
			String newname = "tef-" + p_ORDERID + files[0].getName().substring(4 + p_TOKEN.length());
			try {
				File destino = new File(outputDir, newname);
				// Rejects an order id that would resolve outside outputDir, such as one containing
				// '..'.
				if (estaDentroDe(outputDir, destino)) {
					Arquivo.renomear(files[0], destino);
				} else {
					log.error("Nome de arquivo de pedido invalido: " + newname);
				}
			} catch (IOException e) {
				log.error("Erro inesperado ao renomear arquivo de pedido: " + e.getMessage(), e);
			}
		}

		// imprimir o pedido
		if (StringUtils.isNotBlank(p_PRINTABLE)) {
			try {
				printOrder(new URI(p_PRINTABLE), true);
			} catch (URISyntaxException | IOException e) {
				log.error("Erro na impressao do pedido: " + e.getMessage(), e);
			}
		}
	}

	/**
	 * Canonical paths resolve '..' and links first, and Path.startsWith compares whole name
	 * elements, so a sibling named out2 is not inside out.
	 */
	private static boolean estaDentroDe(File base, File arquivo) throws IOException {
		return arquivo.getCanonicalFile().toPath().startsWith(base.getCanonicalFile().toPath());
	}

	/**
	 * Any tipocartao other than c or C means debit; valor must parse as a decimal, or BigDecimal
	 * throws before any state is touched.
	 */
	private void processarTef(HttpServletRequest req) {
		final String p_modalidade = req.getParameter("tipocartao");
		final String p_valor = req.getParameter("valor");
		final String p_token = req.getParameter("TOKEN");

		Modality modalidade = "c".equalsIgnoreCase(p_modalidade) ? Modality.CREDITO : Modality.DEBITO;
		BigDecimal valor = new BigDecimal(p_valor);

		LocalTefMessageListener listener = LocalTefMessageListener.getInstance();

		// Clearing under the listener's monitor drops the previous sale's fields and messages;
		// notifyAll releases waiting polls, which answer nomsg unless a new message arrives first.
		synchronized (listener) {
			listener.clear();
			listener.notifyAll();
		}

		Thread thread = new TefProcessorThread(listener, valor, p_token, p_modalidade, p_valor, modalidade);
		thread.start();
	}

	/**
	 * Fetches the order page with 10 second connect and socket timeouts and strips self-closing
	 * img tags. It renders the HTML in a JEditorPane and prints it on invoice paper, either
	 * through DocumentRenderer with factor 0.8 or through JEditorPane.print with no dialog.
	 */
	private void printOrder(URI orderPrintUrl, boolean printScaled) throws ClientProtocolException, IOException {
		String html = Request.Get(orderPrintUrl)
				.connectTimeout(10000).socketTimeout(10000)// timeout of 10 seconds
				.execute()
				.returnContent()
				.asString();

		// ignorar imagens
		html = html.replaceAll("\\<img .+\\/\\>", "");

		JEditorPane jep = new JEditorPane("text/html", html);

		// Make JEditorPane respect W3C readable measurement units and other HTML specifications
		jep.putClientProperty("JEditorPane.w3cLengthUnits", Boolean.TRUE);
		jep.putClientProperty("JEditorPane.honorDisplayProperties", Boolean.TRUE);

		jep.setContentType("text/html");

		PrintService printService = LocalTefUtil.getPrintService();
		PrintRequestAttributeSet pras = LocalTefUtil.getPrintRequestAttributeSet();

		try {
			if (printScaled) {
				DocumentRenderer renderer = new DocumentRenderer(printService);
				renderer.print(jep, pras, 0.8);
			} else {
				jep.print(null, null, false, printService, pras, false);
			}
		} catch (PrinterException e) {
			log.error(e.getMessage(), e);
		}
	}

}
