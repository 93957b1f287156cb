/*
 * Substituto local do servico ECanhoto (canhoto digital), que recebe os XMLs de DF-e e de eventos: aceita em
 * <base>/dfe e <base>/evento o XML bem formado enviado com o token de integracao esperado (cabecalho "itoken"),
 * guarda-o e responde 202; token errado da 401 e XML invalido, 400. O motor o acha pela configuracao
 * INTEGRACAO_ECANHOTO_URL_PERSONALIZADA (a base).
 */
package br.com.zenmeren.parceiros;

import java.io.IOException;
import java.io.OutputStream;
import java.net.InetSocketAddress;
import java.nio.charset.StandardCharsets;
import java.util.List;
import java.util.concurrent.CopyOnWriteArrayList;

import org.dom4j.DocumentException;
import org.dom4j.DocumentHelper;

import com.sun.net.httpserver.HttpExchange;
import com.sun.net.httpserver.HttpServer;

public class ECanhotoSubstituto {

	private final HttpServer servidor;
	private final String token;
	private final List<String> recebidos = new CopyOnWriteArrayList<String>();

	public ECanhotoSubstituto(int porta, String token) throws IOException {
		this.token = token;
		servidor = HttpServer.create(new InetSocketAddress("127.0.0.1", porta), 0);
		servidor.createContext("/dfe", this::receber);
		servidor.createContext("/evento", this::receber);
		servidor.start();
	}

	/** Base do servico (http://127.0.0.1:porta). */
	public String getBase() {
		return "http://127.0.0.1:" + servidor.getAddress().getPort();
	}

	/** XMLs recebidos, cada um precedido do caminho ("/dfe " ou "/evento "). */
	public List<String> getRecebidos() {
		return recebidos;
	}

	public void parar() {
		servidor.stop(0);
	}

	private void receber(HttpExchange troca) throws IOException {
		String xml = new String(troca.getRequestBody().readAllBytes(), StandardCharsets.UTF_8);
		int status;
		String resposta;
		if (!"POST".equals(troca.getRequestMethod())) {
			status = 405;
			resposta = "Metodo nao suportado";
		} else if (token != null && !token.equals(troca.getRequestHeaders().getFirst("itoken"))) {
			status = 401;
			resposta = "Token de integracao invalido";
		} else {
			try {
				DocumentHelper.parseText(xml);
				recebidos.add(troca.getRequestURI().getPath() + " " + xml);
				status = 202;
				resposta = "Recebido";
			} catch (DocumentException e) {
				status = 400;
				resposta = "XML invalido: " + e.getMessage();
			}
		}
		byte[] bytes = resposta.getBytes(StandardCharsets.UTF_8);
		troca.sendResponseHeaders(status, bytes.length);
		try (OutputStream out = troca.getResponseBody()) {
			out.write(bytes);
		}
	}

	/** Inicia o substituto: argumentos porta (padrao 18082) e token (padrao: qualquer um). */
	public static void main(String[] args) throws IOException {
		ECanhotoSubstituto servidor = new ECanhotoSubstituto(args.length > 0 ? Integer.parseInt(args[0]) : 18082,
				args.length > 1 ? args[1] : null);
		System.out.println("Substituto ECanhoto em " + servidor.getBase());
	}
}
