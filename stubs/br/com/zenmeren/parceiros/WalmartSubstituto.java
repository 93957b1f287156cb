/*
 * Substituto local do portal de recebimento de NF-e do Walmart (operacao fu_upld): guarda o nfeProc recebido pela
 * chave quando o CNPJ/CPF informado e o do emitente do proprio XML e responde return_code 1 (0 e recusa). O
 * entregador o acha pelas configuracoes URL_ENTREGADOR_WALMART e URL_ENTREGADOR_2_WALMART.
 */
package br.com.zenmeren.parceiros;

import java.io.IOException;
import java.util.List;
import java.util.Map;
import java.util.concurrent.ConcurrentHashMap;
import java.util.concurrent.CopyOnWriteArrayList;
import java.util.LinkedHashMap;
import java.util.regex.Matcher;
import java.util.regex.Pattern;

public class WalmartSubstituto extends ServidorSoapSubstituto {

	public static final String CAMINHO = "/Gnfe_Port_ws/cls_403_nfe_xml.asmx";

	private static final Pattern ID_INFNFE = Pattern.compile("<infNFe[^>]*\\sId=\"NFe(\\d{44})\"");
	private static final Pattern EMIT = Pattern.compile("<emit>\\s*<(?:CNPJ|CPF)>(\\d+)<");

	private final Map<String, List<String>> documentos = new ConcurrentHashMap<String, List<String>>();

	public WalmartSubstituto(int porta) throws IOException {
		super(porta, CAMINHO);
	}

	public String getEndereco() {
		return getEndereco(CAMINHO);
	}

	/** Envios aceitos, por chave de acesso (um por envio). */
	public Map<String, List<String>> getDocumentos() {
		return documentos;
	}

	/** Inicia o substituto na porta dada (padrao 18082). */
	public static void main(String[] args) throws IOException {
		WalmartSubstituto servidor = new WalmartSubstituto(args.length > 0 ? Integer.parseInt(args[0]) : 18082);
		System.out.println("Substituto Walmart em " + servidor.getEndereco());
	}

	@Override
	protected Map<String, String> executar(String operacao, Map<String, String> parametros) throws Exception {
		if (!"fu_upld".equals(operacao)) {
			throw new IllegalArgumentException("Operacao desconhecida: " + operacao);
		}
		String xml = parametros.get("xml");
		Matcher chave = ID_INFNFE.matcher(xml == null ? "" : xml);
		Matcher emit = EMIT.matcher(xml == null ? "" : xml);
		boolean aceito = chave.find() && emit.find() && Long.parseLong(emit.group(1)) == Long.parseLong(parametros.get("nr_cpf_cnpj"))
				&& ("J".equals(parametros.get("tp_usr")) == (emit.group(1).length() == 14));
		if (aceito) {
			documentos.computeIfAbsent(chave.group(1), k -> new CopyOnWriteArrayList<String>()).add(xml);
		}
		Map<String, String> resposta = new LinkedHashMap<String, String>();
		resposta.put("return_code", aceito ? "1" : "0");
		resposta.put("return_chav", aceito ? chave.group(1) : "");
		return resposta;
	}
}
