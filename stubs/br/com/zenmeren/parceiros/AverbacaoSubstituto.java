/*
 * Substituto local do servico de averbacao de seguro de carga (ATM, operacoes averbaNFe e averbaCTe): com usuario,
 * senha e codigo ATM esperados, averba o documento (chave do infNFe/infCte) e responde no elemento Response o XML
 * MSGS/AVERBADO com o protocolo; documento ja averbado ou credenciais erradas dao MSGS/ERRO. O entregador o acha
 * pela propriedade de sistema averbacao.endereco.
 */
package br.com.zenmeren.parceiros;

import java.io.IOException;
import java.text.SimpleDateFormat;
import java.util.Date;
import java.util.LinkedHashMap;
import java.util.Map;
import java.util.concurrent.ConcurrentHashMap;
import java.util.concurrent.atomic.AtomicLong;
import java.util.regex.Matcher;
import java.util.regex.Pattern;

public class AverbacaoSubstituto extends ServidorSoapSubstituto {

	public static final String CAMINHO = "/";

	private static final Pattern ID = Pattern.compile("<inf(?:NFe|Cte)[^>]*\\sId=\"(?:NFe|CTe)(\\d{44})\"");

	private final String usuario;
	private final String senha;
	private final String codatm;
	private final AtomicLong sequencia = new AtomicLong();
	private final Map<String, String> protocolos = new ConcurrentHashMap<String, String>();

	public AverbacaoSubstituto(int porta, String usuario, String senha, String codatm) throws IOException {
		super(porta, CAMINHO);
		this.usuario = usuario;
		this.senha = senha;
		this.codatm = codatm;
	}

	public String getEndereco() {
		return getEndereco(CAMINHO);
	}

	/** Protocolos de averbacao dados, por chave de acesso. */
	public Map<String, String> getProtocolos() {
		return protocolos;
	}

	/** Inicia o substituto: porta (padrao 18085), usuario, senha e codigo ATM. */
	public static void main(String[] args) throws IOException {
		AverbacaoSubstituto servidor = new AverbacaoSubstituto(args.length > 0 ? Integer.parseInt(args[0]) : 18085,
				args.length > 1 ? args[1] : "usuario", args.length > 2 ? args[2] : "senha", args.length > 3 ? args[3] : "codatm");
		System.out.println("Substituto de averbacao em " + servidor.getEndereco());
	}

	@Override
	protected Map<String, String> executar(String operacao, Map<String, String> parametros) throws Exception {
		String xml;
		if ("averbaNFe".equals(operacao)) {
			xml = parametros.get("xmlNFe");
		} else if ("averbaCTe".equals(operacao)) {
			xml = parametros.get("xmlCTe");
		} else {
			throw new IllegalArgumentException("Operacao desconhecida: " + operacao);
		}
		Matcher m = ID.matcher(xml == null ? "" : xml);
		String resposta;
		if (!usuario.equals(parametros.get("usuario")) || !senha.equals(parametros.get("senha")) || !codatm.equals(parametros.get("codatm"))) {
			resposta = erro("900", "Usuario, senha ou codigo ATM invalido");
		} else if (!m.find()) {
			resposta = erro("901", "Documento sem chave de acesso");
		} else if (protocolos.containsKey(m.group(1))) {
			resposta = erro("902", "Documento ja Cadastrado");
		} else {
			String chave = m.group(1);
			String protocolo = String.format("%015d", sequencia.incrementAndGet());
			protocolos.put(chave, protocolo);
			Date agora = new Date();
			resposta = "<MSGS><AVERBADO><FILIALDOC>" + chave.substring(6, 20) + "</FILIALDOC><SERIEDOC>" + Integer.parseInt(chave.substring(22, 25))
					+ "</SERIEDOC><NUMDOC>" + Integer.parseInt(chave.substring(25, 34)) + "</NUMDOC><PROTOCOLO><DATA>"
					+ new SimpleDateFormat("dd-MM-yyyy").format(agora) + "</DATA><HORA>" + new SimpleDateFormat("HH:mm:ss").format(agora)
					+ "</HORA><PROTOCOLONUMERO>" + protocolo + "</PROTOCOLONUMERO></PROTOCOLO></AVERBADO></MSGS>";
		}
		Map<String, String> retorno = new LinkedHashMap<String, String>();
		retorno.put("Response", resposta);
		return retorno;
	}

	private static String erro(String codigo, String descricao) {
		return "<MSGS><ERRO><ERRODETALHE><CODIGO>" + codigo + "</CODIGO><VALORENVIADO></VALORENVIADO><DESCCOMPLETA>" + descricao
				+ "</DESCCOMPLETA></ERRODETALHE></ERRO></MSGS>";
	}
}
