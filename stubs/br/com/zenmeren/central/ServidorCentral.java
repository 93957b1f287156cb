// Stand-in for the maker's central service (not had here): a small local HTTP server (JDK
// com.sun.net.httpserver, on this machine only) at the address of the setting URL_FILA_CENTRAL. It
// serves what the peripheral calls: "<url>/mom" (the queues of the HTTP mechanism, protocol in
// ConstantesFilaHttp), "<url>/servicos" (the actions of FachadaServicosCentral), "<url>/ping.json" and
// the base address (Comunicador), and "<url>/health/<model>/<uf>" (ServicoMonitoramentoSaude, with
// URL_SERVICO_DE_SAUDE_EMISSAO=<url>/health). Start: ServidorCentral [config folder of the peripheral] [folder of
// the documents addressed to branches, default <config folder>/destinados: DistribuidorRecebimento] [folder of
// the calculation-engine payloads, default <config folder>/motor-calculo: DistribuidorMotorCalculo]; the
// documents it authorised and cancelled, the event sequences and the protocol counter are kept in
// <config folder>/central-documentos.txt.
package br.com.zenmeren.central;

import br.com.zenmeren.me.util.MTPConfig;
import br.com.zenmeren.util.fila.http.ConstantesFilaHttp;

import com.fasterxml.jackson.core.type.TypeReference;
import com.fasterxml.jackson.databind.ObjectMapper;
import com.sun.net.httpserver.HttpExchange;
import com.sun.net.httpserver.HttpServer;

import java.io.ByteArrayOutputStream;
import java.io.File;
import java.io.IOException;
import java.io.InputStream;
import java.io.OutputStream;
import java.net.InetAddress;
import java.net.InetSocketAddress;
import java.net.URL;
import java.net.URLDecoder;
import java.nio.charset.StandardCharsets;
import java.util.Arrays;
import java.util.Base64;
import java.util.HashMap;
import java.util.Map;
import java.util.concurrent.ExecutorService;
import java.util.concurrent.Executors;

import org.apache.log4j.Logger;

public class ServidorCentral
{
	private static final Logger LOG = Logger.getLogger(ServidorCentral.class);

	private static final String REALM = "oobj-nfe";

	private final FilasCentral filas = new FilasCentral();

	private final EstadoCentral estado = new EstadoCentral();

	private final ProcessadorRecepcao processador = new ProcessadorRecepcao(filas, estado);

	private final ObjectMapper mapper = new ObjectMapper();

	private final String caminho;

	private final String usuario;

	private final String senha;

	private final HttpServer servidor;

	private final ExecutorService executor = Executors.newCachedThreadPool();

	/**
	 * Porta 0 escolhe uma porta livre. Sem usuario, aceita qualquer credencial.
	 */
	public ServidorCentral(int porta, String caminho, String usuario, String senha) throws IOException
	{
		this.caminho = caminho.endsWith("/") ? caminho.substring(0, caminho.length() - 1) : caminho;
		this.usuario = usuario;
		this.senha = senha;
		servidor = HttpServer.create(new InetSocketAddress(InetAddress.getLoopbackAddress(), porta), 0);
		servidor.createContext("/", this::atender);
		servidor.setExecutor(executor);
	}

	public static void main(String[] args) throws Exception
	{
		if (args.length > 0)
		{
			MTPConfig.setPastaRaiz(new File(args[0]));
		}
		MTPConfig config = MTPConfig.getInstancePadrao();
		URL url = new URL(config.getUrlFila());
		if (url.getPort() < 0)
		{
			throw new IllegalArgumentException("URL_FILA_CENTRAL precisa da porta, por exemplo http://localhost:18080/nfe-motor-bus: " + url);
		}
		ServidorCentral central = new ServidorCentral(url.getPort(), url.getPath(), config.getString(MTPConfig.MTP_KEYS.HTTP_USUARIO),
				config.getString(MTPConfig.MTP_KEYS.HTTP_SENHA));
		// os documentos que autorizou continuam com ele depois de reiniciar
		central.getEstado().guardarEm(new File(MTPConfig.getPastaRaiz(), "central-documentos.txt"));
		central.iniciar();
		// documentos destinados as filiais: a pasta do segundo argumento, ou "destinados" na pasta de configuracao
		new DistribuidorRecebimento(central.getFilas(), args.length > 1 ? new File(args[1]) : new File(MTPConfig.getPastaRaiz(), "destinados"))
				.iniciar();
		// payloads do motor de calculo para as filiais: a pasta do terceiro argumento, ou "motor-calculo" na pasta de configuracao
		new DistribuidorMotorCalculo(central.getFilas(), args.length > 2 ? new File(args[2]) : new File(MTPConfig.getPastaRaiz(), "motor-calculo"))
				.iniciar();
	}

	public void iniciar()
	{
		servidor.start();
		processador.iniciar();
		LOG.info("Servico central local em http://localhost:" + getPorta() + caminho + "/");
	}

	public void parar()
	{
		processador.parar();
		servidor.stop(0);
		executor.shutdownNow();
	}

	public int getPorta()
	{
		return servidor.getAddress().getPort();
	}

	/**
	 * As filas do central, para quem o roda no mesmo processo.
	 */
	public FilasCentral getFilas()
	{
		return filas;
	}

	/**
	 * O que o central sabe e o que recebeu dos perifericos, para quem o roda no mesmo processo.
	 */
	public EstadoCentral getEstado()
	{
		return estado;
	}

	private void atender(HttpExchange troca) throws IOException
	{
		try
		{
			String caminhoPedido = troca.getRequestURI().getPath();
			String recurso = caminhoPedido.startsWith(caminho) ? caminhoPedido.substring(caminho.length()) : null;
			if ("/ping.json".equals(recurso))
			{
				responder(troca, 200, "{\"status\":\"OK\"}");
			}
			else if (recurso != null && recurso.startsWith("/health/"))
			{
				// saude da emissao por modelo e UF: o central no ar emite todos
				responder(troca, 200, "true");
			}
			else if ("".equals(recurso) || "/".equals(recurso))
			{
				responder(troca, 200, "OK");
			}
			else if ("/mom".equals(recurso) || "/servicos".equals(recurso))
			{
				if (!isAutorizado(troca))
				{
					troca.getResponseHeaders().set("WWW-Authenticate", "Basic realm=\"" + REALM + "\"");
					responder(troca, 401, "Acesso negado");
					return;
				}
				Map<String, String> params = lerParametros(troca);
				String resposta = "/mom".equals(recurso) ? atenderFila(params) : estado.responderServico(params);
				responder(troca, resposta == null ? 400 : 200, resposta == null ? "Pedido invalido" : resposta);
			}
			else
			{
				responder(troca, 404, "Nao encontrado: " + caminhoPedido);
			}
		}
		catch (Exception e)
		{
			LOG.error("Falha ao atender " + troca.getRequestURI() + ": " + e.getMessage(), e);
			responder(troca, 500, String.valueOf(e.getMessage()));
		}
	}

	private String atenderFila(Map<String, String> params) throws Exception
	{
		String acao = params.get(ConstantesFilaHttp.PARAM_ACAO);
		String fila = params.get(ConstantesFilaHttp.PARAM_FILA);
		if (ConstantesFilaHttp.ACAO.PING.getValor().equals(acao))
		{
			return "OK";
		}
		if (fila == null)
		{
			return null;
		}
		if (ConstantesFilaHttp.ACAO.ENFILEIRAR.getValor().equals(acao))
		{
			filas.enfileirar(fila, mapper.readValue(params.get(ConstantesFilaHttp.PARAM_MENSAGEM), new TypeReference<Map<String, Object>>()
			{
			}));
			return "";
		}
		if (ConstantesFilaHttp.ACAO.CONSUMIR.getValor().equals(acao))
		{
			String quantidade = params.get(ConstantesFilaHttp.PARAM_QUANTIDADE);
			String espera = params.get(ConstantesFilaHttp.PARAM_TIMEOUT);
			return mapper.writeValueAsString(filas.consumir(fila, params.get(ConstantesFilaHttp.PARAM_SELETOR),
					quantidade == null ? 1 : Integer.parseInt(quantidade), espera == null ? 0L : Long.parseLong(espera)));
		}
		if (ConstantesFilaHttp.ACAO.CONFIRMAR.getValor().equals(acao) || ConstantesFilaHttp.ACAO.DEVOLVER.getValor().equals(acao))
		{
			filas.confirmar(Arrays.asList(params.get(ConstantesFilaHttp.PARAM_IDS).split(",")),
					ConstantesFilaHttp.ACAO.CONFIRMAR.getValor().equals(acao));
			return "";
		}
		if (ConstantesFilaHttp.ACAO.CONTAR.getValor().equals(acao))
		{
			return String.valueOf(filas.contar(fila));
		}
		return null;
	}

	private boolean isAutorizado(HttpExchange troca)
	{
		if (usuario == null || usuario.isEmpty())
		{
			return true;
		}
		String esperado = "Basic " + Base64.getEncoder().encodeToString((usuario + ":" + (senha == null ? "" : senha)).getBytes(StandardCharsets.UTF_8));
		return esperado.equals(troca.getRequestHeaders().getFirst("Authorization"));
	}

	/**
	 * Os parametros da URL e do formulario do corpo (UTF-8).
	 */
	private static Map<String, String> lerParametros(HttpExchange troca) throws IOException
	{
		Map<String, String> params = new HashMap<String, String>();
		ByteArrayOutputStream corpo = new ByteArrayOutputStream();
		try (InputStream in = troca.getRequestBody())
		{
			byte[] buffer = new byte[8192];
			for (int lidos; (lidos = in.read(buffer)) > 0;)
			{
				corpo.write(buffer, 0, lidos);
			}
		}
		for (String origem : new String[] { troca.getRequestURI().getRawQuery(), new String(corpo.toByteArray(), StandardCharsets.UTF_8) })
		{
			if (origem == null || origem.isEmpty())
			{
				continue;
			}
			for (String par : origem.split("&"))
			{
				int igual = par.indexOf('=');
				String nome = URLDecoder.decode(igual < 0 ? par : par.substring(0, igual), "UTF-8");
				params.put(nome, igual < 0 ? "" : URLDecoder.decode(par.substring(igual + 1), "UTF-8"));
			}
		}
		return params;
	}

	private static void responder(HttpExchange troca, int codigo, String corpo) throws IOException
	{
		byte[] bytes = corpo.getBytes(StandardCharsets.UTF_8);
		troca.getResponseHeaders().set("Content-Type", "text/plain; charset=UTF-8");
		troca.sendResponseHeaders(codigo, bytes.length == 0 ? -1 : bytes.length);
		try (OutputStream out = troca.getResponseBody())
		{
			out.write(bytes);
		}
	}
}
