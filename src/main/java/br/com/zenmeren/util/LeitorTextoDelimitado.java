package br.com.zenmeren.util;

import java.util.ArrayList;
import java.util.List;
import java.util.regex.Pattern;

/**
 * Leitor de texto em que cada linha e um grupo: o primeiro campo e o nome do grupo e os seguintes sao os seus campos,
 * separados por um delimitador (ex.: "IDE|1|2|3"). Como no String.split, os campos vazios do fim da linha nao contam
 * ("IDE|1||" tem um campo so): os leiautes terminam as linhas com o delimitador. O leitor guarda a posicao do ultimo grupo lido, de onde partem as
 * buscas pelos proximos.
 */
public class LeitorTextoDelimitado {

	private final List<Grupo> grupos = new ArrayList<Grupo>();

	/** Indice do ultimo grupo lido; -1 antes do primeiro. */
	private int posicao = -1;

	/**
	 * @param separador expressao regular do delimitador; um unico caractere vale literalmente
	 */
	public LeitorTextoDelimitado(String texto, String separador) {
		// A one-character separator such as "|" is a regex metacharacter, so it is quoted. Longer
		// separators are used as regex.
		String regex = separador.length() == 1 ? Pattern.quote(separador) : separador;
		if (texto != null) {
			// Accepts CRLF, LF and CR line breaks. Blank lines do not become groups, so they never
			// count for the position.
			for (String linha : texto.split("\\r?\\n|\\r")) {
				if (!linha.trim().isEmpty()) {
					String[] campos = linha.split(regex);
					// split gives an empty array for a line of only separators (e.g. "|||"). A
					// group with an empty name keeps campos[0] valid.
					grupos.add(new Grupo(campos.length == 0 ? new String[] { "" } : campos));
				}
			}
		}
	}

	/** O primeiro grupo com o nome, que passa a ser a posicao do leitor; null quando nao ha. */
	public Grupo getGrupo(String nome) {
		for (int i = 0; i < grupos.size(); i++) {
			// Always searches from the start, whatever the position, and then moves the position
			// back or forward to the group found.
			if (grupos.get(i).getIdGrupo().equals(nome)) {
				posicao = i;
				return grupos.get(i);
			}
		}
		return null;
	}

	/** Como {@link #getGrupo(String)}, mas sem o grupo devolve um grupo vazio, cujos campos sao null. */
	public Grupo getGrupoNullSafe(String nome) {
		Grupo grupo = getGrupo(nome);
		// The placeholder holds only the name, so all its fields read as null. The position is
		// left as it was.
		return grupo == null ? new Grupo(new String[] { nome }) : grupo;
	}

	/** O campo do primeiro grupo com o nome; null quando nao ha o grupo ou o campo. */
	public String getCampo(String nome, int indice) {
		Grupo grupo = getGrupo(nome);
		return grupo == null ? null : grupo.getCampo(indice);
	}

	/** Todos os grupos com o nome, na ordem do texto. */
	public List<Grupo> getGrupos(String nome) {
		List<Grupo> lista = new ArrayList<Grupo>();
		for (Grupo grupo : grupos) {
			if (grupo.getIdGrupo().equals(nome)) {
				lista.add(grupo);
			}
		}
		return lista;
	}

	/** O proximo grupo com o nome depois da posicao atual, que avanca ate ele; null quando nao ha. */
	public Grupo getProximoGrupo(String nome) {
		// Groups with other names are skipped, and the position moves only when a match is found.
		for (int i = posicao + 1; i < grupos.size(); i++) {
			if (grupos.get(i).getIdGrupo().equals(nome)) {
				posicao = i;
				return grupos.get(i);
			}
		}
		return null;
	}

	/** O grupo logo depois da posicao atual, se tiver o nome (e entao a posicao avanca); senao null. */
	public Grupo getProximoGrupoConsecutivo(String nome) {
		Grupo proximo = getProximoGrupoSemIncrementar();
		if (proximo != null && proximo.getIdGrupo().equals(nome)) {
			posicao++;
			return proximo;
		}
		return null;
	}

	/** O grupo logo depois da posicao atual, sem avancar; null no fim do texto. */
	public Grupo getProximoGrupoSemIncrementar() {
		return getProximoGrupoSemIncrementar(1);
	}

	/** O grupo a tantas linhas depois da posicao atual, sem avancar; null alem do fim do texto. */
	public Grupo getProximoGrupoSemIncrementar(int distancia) {
		int indice = posicao + distancia;
		// A negative distance looks backwards. An index before the first group gives null.
		return indice >= 0 && indice < grupos.size() ? grupos.get(indice) : null;
	}

	/**
	 * Uma linha do texto: o nome do grupo e os seus campos.
	 */
	public static class Grupo {

		private final String[] campos;

		/** Indice (contado depois do nome) do proximo campo devolvido por {@link #next()}. */
		private int proximo;

		public Grupo(String[] campos) {
			this.campos = campos;
		}

		/** Quantos campos o grupo tem, sem contar o nome. */
		public int length() {
			return campos.length - 1;
		}

		/** O proximo campo, a partir do primeiro depois do nome; null alem do fim da linha. */
		public String next() {
			return getCampo(proximo++);
		}

		/** Pula campos na leitura com {@link #next()}. */
		public void jump(int quantidade) {
			// No bounds check here: next() just returns null once past the end.
			proximo += quantidade;
		}

		public String getIdGrupo() {
			return campos[0];
		}

		/** Todos os valores da linha; o indice 0 e o nome do grupo. */
		public String[] getCampos() {
			// The backing array, not a copy, so changes to it show in the group.
			return campos;
		}

		/** O campo de indice dado, contado a partir de 0 depois do nome; null alem do fim da linha. */
		public String getCampo(int indice) {
			return indice >= 0 && indice + 1 < campos.length ? campos[indice + 1] : null;
		}
	}
}
