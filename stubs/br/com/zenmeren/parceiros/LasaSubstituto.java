/*
 * Substituto local do servico REST de recebimento de NF-e da LASA: aceita o POST do envioNfeAbril (XML) com o
 * usuario e a senha esperados (autenticacao basica), guarda a NF-e pela chave com o numero do pedido e responde o
 * retEnvioNfeAbril com codSituacao 201; credenciais erradas dao 401. O entregador o acha pelas configuracoes
 * COMPARTILHAMENTO_LASA_URL_SERVICO, _USUARIO e _SENHA.
 */
package br.com.zenmeren.parceiros;

import java.io.IOException;
import java.io.OutputStream;
import java.io.StringReader;
import java.io.StringWriter;
import java.net.InetSocketAddress;
import java.nio.charset.StandardCharsets;
import java.util.Base64;
import java.util.Map;
import java.util.concurrent.ConcurrentHashMap;
import java.util.regex.Matcher;
import java.util.regex.Pattern;

import javax.xml.bind.JAXBContext;

import org.apache.log4j.Logger;

import br.com.zenmeren.lasa.EnvioNfeAbril;
import br.com.zenmeren.lasa.RetEnvioNfeAbril;

import com.sun.net.httpserver.HttpExchange;
import com.sun.net.httpserver.HttpServer;

/**
 * A non-POST request also gets 401 with no body. An accepted request always answers HTTP 200, with
 * codSituacao 201 or, when the NF-e text has no infNFe Id of 44 digits after "NFe", 400. A later
 * envio with the same key replaces the earlier one in documentos. Any exception, such as an
 * unparsable body, gives 500 with no body.
 */
public class LasaSubstituto {

	private static final Logger LOG = Logger.getLogger(LasaSubstituto.class);

	public static final String CAMINHO = "/nfe";

	private static final Pattern ID_INFNFE = Pattern.compile("<infNFe[^>]*\\sId=\"NFe(\\d{44})\"");

	private final HttpServer servidor;
	private final String credencial;
	private final Map<String, EnvioNfeAbril> documentos = new ConcurrentHashMap<String, EnvioNfeAbril>();

	public LasaSubstituto(int porta, String usuario, String senha) throws IOException {
		credencial = "Basic " + Base64.getEncoder().encodeToString((usuario + ":" + senha).getBytes(StandardCharsets.UTF_8));
		servidor = HttpServer.create(new InetSocketAddress("127.0.0.1", porta), 0);
		servidor.createContext(CAMINHO, this::receber);
		servidor.start();
	}

	public String getEndereco() {
		return "http://127.0.0.1:" + servidor.getAddress().getPort() + CAMINHO;
	}

	/** Envios recebidos, pela chave da NF-e. */
	public Map<String, EnvioNfeAbril> getDocumentos() {
		return documentos;
	}

	public void parar() {
		servidor.stop(0);
	}

	/** Inicia o substituto: porta (padrao 18084), usuario e senha. */
	public static void main(String[] args) throws IOException {
		LasaSubstituto servidor = new LasaSubstituto(args.length > 0 ? Integer.parseInt(args[0]) : 18084, args.length > 1 ? args[1] : "lasa",
				args.length > 2 ? args[2] : "lasa");
		System.out.println("Substituto LASA em " + servidor.getEndereco());
	}

	private void receber(HttpExchange troca) throws IOException {
		int status;
		String corpo = "";
		try {
			if (!"POST".equals(troca.getRequestMethod()) || !credencial.equals(troca.getRequestHeaders().getFirst("Authorization"))) {
				status = 401;
			} else {
				JAXBContext jaxb = JAXBContext.newInstance(EnvioNfeAbril.class, RetEnvioNfeAbril.class);
				EnvioNfeAbril envio = (EnvioNfeAbril) jaxb.createUnmarshaller().unmarshal(
						new StringReader(new String(troca.getRequestBody().readAllBytes(), StandardCharsets.UTF_8)));
				Matcher m = ID_INFNFE.matcher(envio.getNfeAbril() == null ? "" : envio.getNfeAbril());
				RetEnvioNfeAbril ret = new RetEnvioNfeAbril();
				if (m.find()) {
					documentos.put(m.group(1), envio);
					ret.setCodSituacao(201);
					ret.setSituacao("NF-e recebida");
				} else {
					ret.setCodSituacao(400);
					ret.setSituacao("XML sem NF-e");
				}
				StringWriter xml = new StringWriter();
				jaxb.createMarshaller().marshal(ret, xml);
				corpo = xml.toString();
				status = 200;
			}
		} catch (Exception e) {
			LOG.warn("Falha no substituto LASA: " + e.getMessage(), e);
			status = 500;
		}
		byte[] bytes = corpo.getBytes(StandardCharsets.UTF_8);
		troca.getResponseHeaders().set("Content-Type", "application/xml; charset=UTF-8");
		troca.sendResponseHeaders(status, bytes.length == 0 ? -1 : bytes.length);
		if (bytes.length > 0) {
			try (OutputStream out = troca.getResponseBody()) {
				out.write(bytes);
			}
		} else {
			troca.close();
		}
	}
}
