package br.com.zenmeren.conversor.txt;

import java.util.ArrayList;
import java.util.Arrays;
import java.util.List;

import br.com.zenmeren.nfe.RetConsReciNFeDocument;
import br.com.zenmeren.nfe.TProtNFe;
import br.com.zenmeren.nfe.TRetConsReciNFe;
import br.com.zenmeren.util.config.Config;

import org.apache.commons.lang3.StringUtils;
import org.apache.log4j.Logger;

/**
 * Base dos conversores do TXT de lote (leiaute TXT-SP, uma linha por grupo, campos separados por
 * "|") para o XML Oobj do lote de NF-e. Reune os tratamentos feitos no texto antes da conversao
 * (completar os delimitadores pelo mapa de campos do leiaute, acertar variacoes conhecidas dos ERPs)
 * e a geracao do TXT de retorno a partir do recibo do lote.
 */
public abstract class ConversorTxtXml {

	private static final Logger LOG = Logger.getLogger(ConversorTxtXml.class);

	private static final String SEPARADOR = "|";

	/**
	 * Mapa de campos do leiaute: para cada grupo, a quantidade de campos depois do nome.
	 */
	protected abstract Config mapCampos();

	/**
	 * Completa cada linha com os delimitadores que faltam para a quantidade de campos do seu grupo,
	 * descartando as linhas em branco. Linhas de grupos fora do mapa seguem como vieram: a conversao
	 * ignora os grupos que nao conhece.
	 */
	protected String completarDelimitadores(String conteudoTxt, Config mapCampos) throws FalhaArquivoException {
		return ConversorTxtUtil.normalizarTxtEsperandoInconsistencia(conteudoTxt, SEPARADOR, mapCampos);
	}

	/**
	 * Alguns ERPs (Senior) mandam o CNPJ/CPF da transportadora (X04/X05) antes dos dados dela
	 * (X03), mas X04 e X05 se ligam a transportadora criada por X03: a linha X03 e posta antes delas.
	 */
	protected String tratarX03InvertidoSenior(String conteudoTxt) {
		List<String> linhas = getLinhas(conteudoTxt);
		boolean alterado = false;
		int primeiroDocumento = -1;
		for (int i = 0; i < linhas.size(); i++) {
			String grupo = getGrupo(linhas.get(i));
			if (grupo.equals("X")) {
				primeiroDocumento = -1;
			} else if ((grupo.equals("X04") || grupo.equals("X05")) && primeiroDocumento < 0) {
				primeiroDocumento = i;
			} else if (grupo.equals("X03")) {
				if (primeiroDocumento >= 0) {
					linhas.add(primeiroDocumento, linhas.remove(i));
					alterado = true;
				}
				primeiroDocumento = -1;
			}
		}
		return alterado ? juntarLinhas(linhas) : conteudoTxt;
	}

	/**
	 * Descarta as observacoes do contribuinte (Z04) sem identificacao nem texto, que gerariam um
	 * obsCont vazio.
	 */
	protected String tratarZ04Vazios(String conteudoTxt) {
		List<String> linhas = getLinhas(conteudoTxt);
		List<String> resultado = new ArrayList<String>(linhas.size());
		for (String linha : linhas) {
			if (getGrupo(linha).equals("Z04") && StringUtils.isBlank(StringUtils.remove(StringUtils.substringAfter(linha, SEPARADOR), SEPARADOR))) {
				LOG.debug("Grupo Z04 vazio descartado");
				continue;
			}
			resultado.add(linha);
		}
		return resultado.size() == linhas.size() ? conteudoTxt : juntarLinhas(resultado);
	}

	/**
	 * Uma observacao do contribuinte (Z04) cujo campo e "email" traz os e-mails que devem receber a
	 * copia da NF-e: eles passam para o grupo B15 (lista de e-mails), criado logo depois do grupo B
	 * quando nao informado, e a linha Z04 sai do texto.
	 */
	protected String tratarEmailZ04(String conteudoTxt) {
		List<String> linhas = getLinhas(conteudoTxt);
		List<String> emails = new ArrayList<String>();
		List<String> resultado = new ArrayList<String>(linhas.size());
		for (String linha : linhas) {
			String[] campos = StringUtils.splitPreserveAllTokens(linha, SEPARADOR);
			if (campos[0].trim().equals("Z04") && campos.length > 2
					&& campos[1].trim().replace("-", "").equalsIgnoreCase("email")) {
				if (StringUtils.isNotBlank(campos[2])) {
					emails.add(campos[2].trim());
				}
				continue;
			}
			resultado.add(linha);
		}
		if (resultado.size() == linhas.size()) {
			return conteudoTxt;
		}
		if (!emails.isEmpty()) {
			String lista = StringUtils.join(emails, ", ");
			int posicaoB15 = indiceGrupo(resultado, "B15");
			if (posicaoB15 >= 0) {
				String[] campos = StringUtils.splitPreserveAllTokens(resultado.get(posicaoB15), SEPARADOR);
				campos[1] = StringUtils.isBlank(campos[1]) ? lista : campos[1] + ", " + lista;
				resultado.set(posicaoB15, StringUtils.join(campos, SEPARADOR));
			} else {
				int posicaoB = indiceGrupo(resultado, "B");
				String b15 = "B15|" + lista + "|1||";
				if (posicaoB >= 0) {
					resultado.add(posicaoB + 1, b15);
				} else {
					LOG.warn("E-mail informado no grupo Z04 sem o grupo B: ignorado");
				}
			}
		}
		return juntarLinhas(resultado);
	}

	/**
	 * Na operacao com o exterior (UF "EX" no endereco do destinatario) o CNPJ do destinatario vai
	 * vazio: o CNPJ so de zeros vira vazio e, sem E02 nem E03, e incluido um E02 vazio.
	 */
	protected String tratarNotaExportacao(String conteudoTxt) {
		List<String> linhas = getLinhas(conteudoTxt);
		int posicaoE05 = indiceGrupo(linhas, "E05");
		if (posicaoE05 < 0) {
			return conteudoTxt;
		}
		String[] e05 = StringUtils.splitPreserveAllTokens(linhas.get(posicaoE05), SEPARADOR);
		if (e05.length <= 7 || !"EX".equalsIgnoreCase(e05[7].trim())) {
			return conteudoTxt;
		}
		int posicaoE02 = indiceGrupo(linhas, "E02");
		if (posicaoE02 >= 0) {
			String[] e02 = StringUtils.splitPreserveAllTokens(linhas.get(posicaoE02), SEPARADOR);
			if (e02.length > 1 && e02[1].trim().matches("0+")) {
				e02[1] = "";
				linhas.set(posicaoE02, StringUtils.join(e02, SEPARADOR));
			}
		} else if (indiceGrupo(linhas, "E03") < 0) {
			int posicaoE = indiceGrupo(linhas, "E");
			linhas.add(posicaoE >= 0 ? posicaoE + 1 : posicaoE05, "E02||");
		} else {
			return conteudoTxt;
		}
		return juntarLinhas(linhas);
	}

	/**
	 * TXT de retorno do lote a partir do recibo: uma linha A com os dados do lote e uma linha B para
	 * cada protocolo. Um "|" dentro de texto livre vira "(ou)".
	 */
	public static String gerarTxtRetorno(RetConsReciNFeDocument retDoc) {
		TRetConsReciNFe ret = retDoc.getRetConsReciNFe();
		StringBuilder sb = new StringBuilder(2 * 1024);
		sb.append("A|");
		sb.append(ret.getIdLote() != null ? ret.getIdLote() : "").append("|");
		sb.append(ret.getOrigemResp() != null ? ret.getOrigemResp().toString() : "").append("|");
		sb.append(ret.getNRec() != null ? ret.getNRec() : "").append("|");
		sb.append(ret.getCStat()).append("|");
		sb.append(semDelimitador(ret.getXMotivo())).append("|");
		sb.append(ret.getCUF() != null ? ret.getCUF().toString() : "").append("|\r\n");
		for (TProtNFe prot : Arrays.asList(ret.getProtNFeArray())) {
			TProtNFe.InfProt inf = prot.getInfProt();
			if (inf == null) {
				continue;
			}
			sb.append("B|");
			sb.append(inf.getChNFe() != null ? inf.getChNFe() : "").append("|");
			sb.append(inf.getSerie() != null ? inf.getSerie() : "").append("|");
			sb.append(inf.getNNF() != null ? inf.getNNF() : "").append("|");
			sb.append(inf.getDhRecbto() != null ? inf.getDhRecbto() : "").append("|");
			sb.append(inf.getNProt() != null ? inf.getNProt() : "").append("|");
			sb.append(inf.getDigVal() != null ? java.util.Base64.getEncoder().encodeToString(inf.getDigVal()) : "").append("|");
			sb.append(inf.getCStat() != null ? inf.getCStat() : "").append("|");
			sb.append(semDelimitador(inf.getXMotivo())).append("|\r\n");
		}
		return sb.toString();
	}

	private static String semDelimitador(String texto) {
		return texto != null ? texto.replaceAll("\\|", "(ou)") : "";
	}

	private static List<String> getLinhas(String conteudoTxt) {
		List<String> linhas = new ArrayList<String>();
		for (String linha : conteudoTxt.split("[\\r\\n]+")) {
			if (StringUtils.isNotBlank(linha)) {
				linhas.add(linha);
			}
		}
		return linhas;
	}

	private static String juntarLinhas(List<String> linhas) {
		StringBuilder sb = new StringBuilder();
		for (String linha : linhas) {
			sb.append(linha).append('\n');
		}
		return sb.toString();
	}

	private static String getGrupo(String linha) {
		return StringUtils.substringBefore(linha, SEPARADOR).trim();
	}

	private static int indiceGrupo(List<String> linhas, String grupo) {
		for (int i = 0; i < linhas.size(); i++) {
			if (getGrupo(linhas.get(i)).equals(grupo)) {
				return i;
			}
		}
		return -1;
	}

}
