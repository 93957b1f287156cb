package br.com.zenmeren.util.text;

import java.util.ArrayList;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Locale;
import java.util.Map;
import java.util.regex.Pattern;

import br.com.zenmeren.util.text.exception.TraducaoNaoMapeadaException;

/**
 * Traduz um arquivo INI ([SECAO] e linhas CHAVE=VALOR) em texto delimitado, um registro por linha. Cada secao e
 * traduzida, na ordem do arquivo, nos registros cadastrados para ela, na ordem em que foram cadastrados. O formato de
 * um registro lista os seus campos separados pelo delimitador: o nome de uma chave da secao (sem diferenciar
 * maiusculas) da o seu valor, "[texto]" da o texto fixo e "###" da um campo vazio. Cada linha sai como
 * CODIGO|campo1|campo2|...|.
 */
public class TradutorArquivoIniParaDelimitado {

	private static final String CAMPO_VAZIO = "###";

	private final String delimitador;
	private final boolean ignorarSecoesNaoMapeadas;
	/**
	 * Keyed by upper-cased section name. Each list keeps its records in the order they were
	 * registered.
	 */
	private final Map<String, List<Registro>> traducoes = new LinkedHashMap<String, List<Registro>>();

	private static class Registro {

		private final String codigo;
		private final String[] campos;
		private final boolean opcional;

		Registro(String codigo, String[] campos, boolean opcional) {
			this.codigo = codigo;
			this.campos = campos;
			this.opcional = opcional;
		}
	}

	/**
	 * @param ignorarSecoesNaoMapeadas false para que uma secao sem traducao cadastrada faca a traducao falhar
	 */
	public TradutorArquivoIniParaDelimitado(String delimitador, boolean ignorarSecoesNaoMapeadas) {
		this.delimitador = delimitador;
		this.ignorarSecoesNaoMapeadas = ignorarSecoesNaoMapeadas;
	}

	/** Registro sem campos: so o codigo. */
	public void putTraducao(String secao, String codigo) {
		putTraducao(secao, codigo, null, false);
	}

	public void putTraducao(String secao, String codigo, String formato) {
		putTraducao(secao, codigo, formato, false);
	}

	/**
	 * @param opcional o registro so sai quando a secao traz ao menos uma das chaves do formato (mesmo vazia)
	 */
	public void putTraducao(String secao, String codigo, String formato, boolean opcional) {
		String chave = secao.toUpperCase(Locale.ROOT);
		List<Registro> registros = traducoes.get(chave);
		if (registros == null) {
			registros = new ArrayList<Registro>();
			traducoes.put(chave, registros);
		}
		// Pattern.quote makes "|" a literal and not a regex alternation. The limit -1 keeps
		// trailing empty fields, so "NOME|" gives the fields "NOME" and "". An empty format means
		// no fields.
		String[] campos = formato == null || formato.isEmpty() ? new String[0] : formato.split(Pattern.quote(delimitador), -1);
		registros.add(new Registro(codigo, campos, opcional));
	}

	/**
	 * @throws TraducaoNaoMapeadaException quando uma secao nao tem traducao cadastrada e elas nao sao ignoradas
	 */
	public String traduzir(String ini) throws TraducaoNaoMapeadaException {
		StringBuilder saida = new StringBuilder();
		String secao = null;
		Map<String, String> valores = new LinkedHashMap<String, String>();
		// Accepts \n, \r\n and \r line endings.
		for (String linha : ini.split("\\r?\\n|\\r")) {
			String l = linha.trim();
			if (l.isEmpty() || l.startsWith(";") || l.startsWith("#")) {
				continue;
			}
			if (l.startsWith("[") && l.endsWith("]")) {
				// The previous section is written before a new one starts. Lines before the first
				// section have no section and are dropped. A repeated section is translated once
				// per occurrence.
				escrever(saida, secao, valores);
				secao = l.substring(1, l.length() - 1).trim().toUpperCase(Locale.ROOT);
				valores = new LinkedHashMap<String, String>();
			} else if (l.indexOf('=') > 0) {
				valores.put(l.substring(0, l.indexOf('=')).trim().toUpperCase(Locale.ROOT), l.substring(l.indexOf('=') + 1).trim());
			}
		}
		// The last section has no following header, so it is written here.
		escrever(saida, secao, valores);
		return saida.toString();
	}

	private void escrever(StringBuilder saida, String secao, Map<String, String> valores) throws TraducaoNaoMapeadaException {
		if (secao == null) {
			return;
		}
		List<Registro> registros = traducoes.get(secao);
		if (registros == null) {
			if (ignorarSecoesNaoMapeadas) {
				return;
			}
			throw new TraducaoNaoMapeadaException("Secao [" + secao + "] sem traducao mapeada");
		}
		for (Registro registro : registros) {
			// An optional record with no fields never has a matching key, so it is never written.
			if (registro.opcional && !temAlgumaChave(registro, valores)) {
				continue;
			}
			if (saida.length() > 0) {
				// Separator between records only, taken from the platform, so there is no trailing
				// newline.
				saida.append(System.getProperty("line.separator"));
			}
			// Example: code "A", fields NOME|[X]|### and NOME=Ana give "A|Ana|X||". The delimiter
			// also closes the line.
			saida.append(registro.codigo).append(delimitador);
			for (String campo : registro.campos) {
				saida.append(valor(campo, valores)).append(delimitador);
			}
		}
	}

	private static boolean temAlgumaChave(Registro registro, Map<String, String> valores) {
		for (String campo : registro.campos) {
			if (valores.containsKey(campo.toUpperCase(Locale.ROOT))) {
				return true;
			}
		}
		return false;
	}

	private static String valor(String campo, Map<String, String> valores) {
		if (CAMPO_VAZIO.equals(campo)) {
			return "";
		}
		if (campo.startsWith("[") && campo.endsWith("]")) {
			return campo.substring(1, campo.length() - 1);
		}
		// A key missing from the section gives an empty field, the same as "###".
		String valor = valores.get(campo.toUpperCase(Locale.ROOT));
		return valor == null ? "" : valor;
	}
}
