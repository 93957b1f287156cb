/*
 * Substituto local do servico de recepcao de NF-e do Pao de Acucar (GPA, operacao recepcaoOperation): guarda o XML
 * recebido pela chave do infNFe e responde codigoRetorno 100; sem NF-e no XML, 999. O entregador o acha pelo
 * parametro dinamico EntregadorXmlPaoDeAcucar.URL.
 */
package br.com.zenmeren.parceiros;

import java.io.IOException;
import java.util.LinkedHashMap;
import java.util.Map;
import java.util.concurrent.ConcurrentHashMap;
import java.util.regex.Matcher;
import java.util.regex.Pattern;

public class PaoDeAcucarSubstituto extends ServidorSoapSubstituto {

	public static final String CAMINHO = "/nfeService/nfePort";

	private static final Pattern ID_INFNFE = Pattern.compile("<infNFe[^>]*\\sId=\"NFe(\\d{44})\"");

	private final Map<String, String> documentos = new ConcurrentHashMap<String, String>();

	public PaoDeAcucarSubstituto(int porta) throws IOException {
		super(porta, CAMINHO);
	}

	public String getEndereco() {
		return getEndereco(CAMINHO);
	}

	/** Documentos recebidos, por chave de acesso. */
	public Map<String, String> getDocumentos() {
		return documentos;
	}

	/** Inicia o substituto na porta dada (padrao 18083). */
	public static void main(String[] args) throws IOException {
		PaoDeAcucarSubstituto servidor = new PaoDeAcucarSubstituto(args.length > 0 ? Integer.parseInt(args[0]) : 18083);
		System.out.println("Substituto Pao de Acucar em " + servidor.getEndereco());
	}

	@Override
	protected Map<String, String> executar(String operacao, Map<String, String> parametros) throws Exception {
		if (!"recepcaoOperation".equals(operacao)) {
			throw new IllegalArgumentException("Operacao desconhecida: " + operacao);
		}
		String xml = parametros.get("nfeDadosMsg");
		Matcher m = ID_INFNFE.matcher(xml == null ? "" : xml);
		Map<String, String> resposta = new LinkedHashMap<String, String>();
		if (m.find()) {
			documentos.put(m.group(1), xml);
			resposta.put("codigoRetorno", "100");
			resposta.put("mensagemRetorno", "NF-e recebida");
		} else {
			resposta.put("codigoRetorno", "999");
			resposta.put("mensagemRetorno", "XML sem NF-e");
		}
		return resposta;
	}
}
