/*
 * Runs one card sale off the request thread and records its result. run cancels whatever the
 * shared controller is doing, then, holding the controller's monitor, clears the listener, calls
 * requestSale and turns the stored fields into payment XML. If fields 135 and 105 are present,
 * that XML is saved as an unconfirmed file for LocalTefServlet to rename later.
 */
package br.com.zenmeren.me.totem.localtefconnector;

import br.com.zenmeren.util.Arquivo;

import java.io.File;
import java.io.IOException;
import java.math.BigDecimal;
import java.text.MessageFormat;
import java.util.Map;

import javax.servlet.ServletException;

import org.apache.commons.lang3.RandomUtils;
import org.apache.commons.lang3.StringUtils;
import org.apache.log4j.Logger;
import org.dom4j.Document;
import org.dom4j.DocumentFactory;
import org.dom4j.Element;
import org.freedom.tef.app.ControllerTef;
import org.freedom.tef.driver.dedicate.Modality;

final class TefProcessorThread extends Thread {

	private static Logger log = Logger.getLogger(TefProcessorThread.class);

	private final LocalTefMessageListener listener;
	private final BigDecimal valor;
	private final String p_token;
	private final String p_modalidade;
	private final String p_valor;
	private final Modality modalidade;

	/**
	 * One controller for the whole process, created by getTef on first use.
	 */
	private static ControllerTef tef = null;

	TefProcessorThread(LocalTefMessageListener listener, BigDecimal valor, String p_token, String p_modalidade,
			String p_valor, Modality modalidade) {
		this.listener = listener;
		this.valor = valor;
		this.p_token = p_token;
		this.p_modalidade = p_modalidade;
		this.p_valor = p_valor;
		this.modalidade = modalidade;

		// Non-daemon, so the JVM keeps running until the sale finishes.
		setDaemon(false);
	}

	@Override
	public void run() {
		try {
			log.debug("Obtendo TEF");
			ControllerTef tef = getTef();

			log.debug("cancelando transacao atual");
			// Called before taking the monitor, so it runs even while an earlier thread is still
			// inside requestSale; the listener drops that sale's messages while cancellation is
			// flagged.
			tef.cancelarTransacaoAtual();

			synchronized (tef) {
				listener.clear();
				log.debug("iniciando novo pagamento. Modalidade: " + p_modalidade + "; valor: " + p_valor);
				// The transaction number is random from 1 to 999998, because nextInt's upper bound
				// is exclusive.
				tef.requestSale(modalidade, RandomUtils.nextInt(1, 999999), valor, "OperadorTotem");
				log.debug("Venda finalizada!");

				Document doc = DocumentFactory.getInstance().createDocument();
				Element root = doc.addElement("payment");

				Map<Integer, String> mapArmazenados = listener.getMapValoresArmazenados();

				Element element;
				for (Map.Entry<Integer, String> entry : mapArmazenados.entrySet()) {
					element = root.addElement("campo");
					element.addAttribute("codigo", entry.getKey().toString());
					element.setText(entry.getValue());
				}

				log.debug("Dados do pagamento:\r\n" + doc.asXML());

				// grava os dados do pagamento, ainda nao confirmado, para o pedido
				if (mapArmazenados.get(135) != null && mapArmazenados.get(105) != null) {
					// A blank token becomes undefined; with token abc and values 12 and 34 the
					// file is tef-abc-12-34.xml, the form that LocalTefServlet's confirmation
					// matches.
					String nome = MessageFormat.format("tef-{0}-{1}-{2}.xml",
							StringUtils.isNotBlank(p_token) ? p_token : "undefined",
									mapArmazenados.get(135),
									mapArmazenados.get(105));
					File arquivo = new File(LocalTefServlet.unconfirmedDir, nome);
					if (estaDentroDe(LocalTefServlet.unconfirmedDir, arquivo)) {
						Arquivo.salvarArquivo(arquivo, doc.asXML());
					} else {
						log.error("Nome de arquivo de pagamento invalido: " + nome);
					}
				}
			}
		} catch (Exception e) {
			log.error(e.getMessage(), e);
		}
	}

	private static boolean estaDentroDe(File base, File arquivo) throws IOException {
		return arquivo.getCanonicalFile().toPath().startsWith(base.getCanonicalFile().toPath());
	}

	static ControllerTef getTef() throws ServletException {
		if (tef == null) {
			synchronized (LocalTefServlet.class) {
				if (tef == null) {
					initTef();
				}
			}
		}

		return tef;
	}

	private static void initTef() throws ServletException {
		try {
			log.info("Inicializando TEF - inicio");
			log.info("Raiz: " + new File(".").getAbsolutePath());

			LocalTefMessageListener listener = LocalTefMessageListener.getInstance();

			// Built from totem.ini on the classpath, with every event reported to the singleton
			// listener; any failure surfaces as a ServletException.
			tef = ControllerTef.getControllerDedicatedTef(Arquivo.getArquivoRelativoClasspath("totem.ini"), listener);

			log.info("Inicializando TEF - fim");

		} catch (Exception e) {
			throw new ServletException(e.getMessage(), e);
		}
	}

}
