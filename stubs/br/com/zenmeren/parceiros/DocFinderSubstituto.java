/*
 * Substituto local do servico DocFinder do grupo Panpharma (recebe o nfeProc de NF-e autorizadas): guarda cada
 * XML pela chave quando a senha confere e a chave dada e a do proprio XML, e responde "true"; senao, "false".
 */
package br.com.zenmeren.parceiros;

import java.io.IOException;
import java.util.Collections;
import java.util.LinkedHashMap;
import java.util.Map;
import java.util.concurrent.ConcurrentHashMap;
import java.util.regex.Matcher;
import java.util.regex.Pattern;

import org.apache.log4j.Logger;

public class DocFinderSubstituto extends ServidorSoapSubstituto {

	private static final Logger LOG = Logger.getLogger(DocFinderSubstituto.class);

	public static final String CAMINHO = "/ws.asmx";

	private static final Pattern ID_INFNFE = Pattern.compile("<infNFe[^>]*\\sId=\"NFe(\\d{44})\"");

	private final String senha;
	private final Map<String, String> documentos = new ConcurrentHashMap<String, String>();

	public DocFinderSubstituto(int porta, String senha) throws IOException {
		super(porta, CAMINHO);
		this.senha = senha;
	}

	public String getEndereco() {
		return getEndereco(CAMINHO);
	}

	/** Documentos recebidos, por chave de acesso. */
	public Map<String, String> getDocumentos() {
		return Collections.unmodifiableMap(documentos);
	}

	/**
	 * Inicia o substituto: argumentos porta (padrao 18081) e senha (padrao CHANGE_ME, a do entregador). O
	 * entregador o acha pela propriedade de sistema docfinder.endereco=http://127.0.0.1:porta/ws.asmx.
	 */
	public static void main(String[] args) throws IOException {
		int porta = args.length > 0 ? Integer.parseInt(args[0]) : 18081;
		DocFinderSubstituto servidor = new DocFinderSubstituto(porta, args.length > 1 ? args[1] : "CHANGE_ME");
		System.out.println("Substituto DocFinder em " + servidor.getEndereco());
	}

	@Override
	protected Map<String, String> executar(String operacao, Map<String, String> parametros) throws Exception {
		if (!"setXML".equals(operacao)) {
			throw new IllegalArgumentException("Operacao desconhecida: " + operacao);
		}
		String chave = parametros.get("chave");
		boolean aceito = senha.equals(parametros.get("senha")) && chave != null && chaveDoXml(parametros.get("xml")).equals(chave);
		if (aceito) {
			documentos.put(chave, parametros.get("xml"));
			LOG.info("Documento recebido: " + chave);
		}
		Map<String, String> resposta = new LinkedHashMap<String, String>();
		resposta.put("setXMLResult", String.valueOf(aceito));
		return resposta;
	}

	/** Chave do atributo Id do infNFe do conteudo recebido (o nfeProc ou so o seu conteudo, NFe e protNFe). */
	private static String chaveDoXml(String xml) {
		Matcher m = ID_INFNFE.matcher(xml == null ? "" : xml);
		return m.find() ? m.group(1) : "";
	}
}
