/*
 * Substituto local do servico de armazenamento de documentos fiscais do Noov: aceita em <base>/upload/<nome> o
 * arquivo enviado com a chave de API esperada (cabecalho "api-key"), guarda-o pelo nome e responde 201; chave
 * errada da 401. O SDK substituto o acha pela propriedade de sistema noov.endereco (a base).
 */
package br.com.zenmeren.parceiros;

import java.io.IOException;
import java.net.InetSocketAddress;
import java.net.URLDecoder;
import java.nio.charset.StandardCharsets;
import java.util.Map;
import java.util.concurrent.ConcurrentHashMap;

import com.sun.net.httpserver.HttpExchange;
import com.sun.net.httpserver.HttpServer;

public class NoovSubstituto {

	private static final String CAMINHO = "/upload/";

	private final HttpServer servidor;
	private final String apiKey;
	private final Map<String, byte[]> arquivos = new ConcurrentHashMap<String, byte[]>();

	public NoovSubstituto(int porta, String apiKey) throws IOException {
		this.apiKey = apiKey;
		servidor = HttpServer.create(new InetSocketAddress("127.0.0.1", porta), 0);
		servidor.createContext(CAMINHO, this::receber);
		servidor.start();
	}

	/** Base do servico (http://127.0.0.1:porta). */
	public String getBase() {
		return "http://127.0.0.1:" + servidor.getAddress().getPort();
	}

	/** Arquivos recebidos, por nome. */
	public Map<String, byte[]> getArquivos() {
		return arquivos;
	}

	public void parar() {
		servidor.stop(0);
	}

	private void receber(HttpExchange troca) throws IOException {
		byte[] conteudo = troca.getRequestBody().readAllBytes();
		String nome = URLDecoder.decode(troca.getRequestURI().getPath().substring(CAMINHO.length()), StandardCharsets.UTF_8.name());
		int status;
		if (!"POST".equals(troca.getRequestMethod()) || nome.isEmpty()) {
			status = 400;
		} else if (apiKey != null && !apiKey.equals(troca.getRequestHeaders().getFirst("api-key"))) {
			status = 401;
		} else {
			arquivos.put(nome, conteudo);
			status = 201;
		}
		troca.sendResponseHeaders(status, -1);
		troca.close();
	}

	/** Inicia o substituto: argumentos porta (padrao 18083) e chave de API (padrao: qualquer uma). */
	public static void main(String[] args) throws IOException {
		NoovSubstituto servidor = new NoovSubstituto(args.length > 0 ? Integer.parseInt(args[0]) : 18083,
				args.length > 1 ? args[1] : null);
		System.out.println("Substituto Noov em " + servidor.getBase());
	}
}
