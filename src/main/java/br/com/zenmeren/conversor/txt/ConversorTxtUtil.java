package br.com.zenmeren.conversor.txt;

import br.com.zenmeren.util.config.Config;

import org.apache.commons.lang3.StringUtils;

/**
 * Normalizacao dos arquivos TXT delimitados de integracao. Cada linha comeca pelo nome do grupo; o
 * mapa de campos (ex.: map-campos-txtsp-V3_10) diz quantos campos cada grupo tem depois do nome.
 * A linha normalizada termina no delimitador e tem sempre todos os campos do grupo, de modo que a
 * leitura por posicao nunca passa do fim da linha. Ex.: com A=2, "A|4.00" vira "A|4.00||".
 */
public final class ConversorTxtUtil {

	private ConversorTxtUtil() {
	}

	/**
	 * Normaliza o TXT: descarta linhas em branco e completa os delimitadores de cada grupo.
	 *
	 * @throws FalhaArquivoException grupo ausente do mapa
	 */
	public static String normalizarTxt(String txt, String separador, Config mapaCampos)
			throws FalhaArquivoException {
		return normalizar(txt, separador, mapaCampos, false);
	}

	/**
	 * Como {@link #normalizarTxt(String, String, Config)}, mas mantem como vieram as linhas de grupos
	 * ausentes do mapa, para que o que for legivel ainda possa ser lido.
	 */
	public static String normalizarTxtEsperandoInconsistencia(String txt, String separador, Config mapaCampos)
			throws FalhaArquivoException {
		return normalizar(txt, separador, mapaCampos, true);
	}

	private static String normalizar(String txt, String separador, Config mapaCampos, boolean tolerante)
			throws FalhaArquivoException {
		if (txt == null) {
			throw new FalhaArquivoException("Arquivo TXT vazio");
		}
		StringBuilder sb = new StringBuilder(txt.length() + 256);
		// Runs of CR and LF are split together, so CRLF, LF and blank lines all collapse. The
		// output always ends lines with \n.
		for (String linha : txt.split("[\\r\\n]+")) {
			if (StringUtils.isBlank(linha)) {
				continue;
			}
			// The group name is the text before the first separator. A line with no separator is
			// all group name.
			String grupo = StringUtils.substringBefore(linha, separador).trim();
			Integer quantidade = getQuantidadeCampos(mapaCampos, grupo);
			if (quantidade == null) {
				if (!tolerante) {
					throw new FalhaArquivoException("Grupo não reconhecido: " + grupo);
				}
				sb.append(linha).append('\n');
				continue;
			}
			// The closing separator is added first so the count treats it as the line's end. Ex.:
			// A=2, "A|4.00" becomes "A|4.00|", campos=1, and one separator is appended, giving
			// "A|4.00||".
			if (!linha.endsWith(separador)) {
				linha = linha + separador;
			}
			// campos depois do nome do grupo; o ultimo delimitador so fecha a linha. Campos a mais que o
			// mapa ficam como vieram.
			int campos = StringUtils.countMatches(linha, separador) - 1;
			sb.append(linha);
			for (int j = campos; j < quantidade.intValue(); j++) {
				sb.append(separador);
			}
			sb.append('\n');
		}
		return sb.toString();
	}

	private static Integer getQuantidadeCampos(Config mapaCampos, String grupo) throws FalhaArquivoException {
		// An empty group or a missing map counts as an unknown group. That is an error in strict
		// mode and a pass-through in tolerant mode.
		if (grupo.isEmpty() || mapaCampos == null) {
			return null;
		}
		String valor = mapaCampos.getProperty(grupo);
		if (valor == null) {
			// os nomes de grupo do leiaute nao diferenciam maiusculas (ex.: B20a e B20A)
			valor = mapaCampos.getProperty(grupo.toUpperCase());
		}
		// A blank map value is treated as an unknown group.
		if (StringUtils.isBlank(valor)) {
			return null;
		}
		try {
			// A non-numeric map value throws even in tolerant mode.
			return Integer.valueOf(valor.trim());
		} catch (NumberFormatException e) {
			throw new FalhaArquivoException("Mapa de campos invalido para o grupo '" + grupo + "': " + valor, e);
		}
	}

}
