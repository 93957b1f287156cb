package br.com.zenmeren;

import br.com.zenmeren.dame.ConfigDame;
import br.com.zenmeren.impressao.configuracao.ALINHAMENTO;
import br.com.zenmeren.impressao.configuracao.TAMANHO_PAPEL;
import br.com.zenmeren.impressao.model.ColunaComTexto;
import br.com.zenmeren.impressao.model.ImpressaoDFeEmTexto;

import java.text.DecimalFormat;
import java.text.DecimalFormatSymbols;
import java.text.SimpleDateFormat;
import java.util.ArrayList;
import java.util.Date;
import java.util.List;
import java.util.Locale;

import org.apache.commons.lang3.StringUtils;

/**
 * Base dos geradores do documento auxiliar em texto (impressora termica): preenche o bean do documento a
 * partir do XML e monta o texto em colunas, com as marcas de estilo que a impressora traduz:
 * negrito, fonte reduzida, QR Code (com a largura do modulo e o texto ao lado).
 *
 * @param <X> tipo do XML do documento
 * @param <B> bean com os dados do documento
 */
public abstract class GerarDameTexto<X, B> {

	public static final String QUEBRA_DE_LINHA = "\n";

	public static final String TAG_NEGRITO_INICIO = "<n>";
	public static final String TAG_NEGRITO_FIM = "</n>";
	public static final String TAG_REDUZIDO_INICIO = "<c>";
	public static final String TAG_REDUZIDO_FIM = "</c>";
	public static final String TAG_QRCODE_INICIO = "<qrcode>";
	public static final String TAG_QRCODE_FIM = "</qrcode>";
	public static final String TAG_LADO_QRCODE_INICIO = "<ladoqr>";
	public static final String TAG_LADO_QRCODE_FIM = "</ladoqr>";
	public static final String TAG_LARGURA_MODULO_INICIO = "<lmodulo>";
	public static final String TAG_LARGURA_MODULO_FIM = "</lmodulo>";

	public static final String CHAVE_TAMANHO_PAPEL = "TAMANHO_PAPEL";

	protected final ConfigDame config;
	protected final ProcessadorTexto processador;
	/** Processador com a largura da fonte reduzida. */
	protected final ProcessadorTexto processadorReduzido;

	protected GerarDameTexto(ConfigDame config) {
		this.config = config;
		// The 80 mm paper is used unless the parameters hold a TAMANHO_PAPEL under
		// CHAVE_TAMANHO_PAPEL. A null config, a missing entry or a value of another type all fall
		// back to it.
		TAMANHO_PAPEL papel = TAMANHO_PAPEL.PAPEL_80MM;
		if (config != null && config.getParametros() != null
				&& config.getParametros().get(CHAVE_TAMANHO_PAPEL) instanceof TAMANHO_PAPEL) {
			papel = (TAMANHO_PAPEL) config.getParametros().get(CHAVE_TAMANHO_PAPEL);
		}
		// Both widths come from the same paper. The second counts columns of the reduced font.
		this.processador = new ProcessadorTexto(papel.getColunas());
		this.processadorReduzido = new ProcessadorTexto(papel.getColunasReduzido());
	}

	public abstract ImpressaoDFeEmTexto gerarImpressaoTexto(X xml, Long nProt, Date dhProt, String qrCode,
			String mensagemFisco);

	protected abstract void preencherBean(B bean, X doc, Long nProt, Date dhProt, String custom,
			String mensagemFisco);

	/**
	 * By default the qrCode is dropped. Generators that print a QR Code override this overload.
	 */
	protected void preencherBean(B bean, X doc, Long nProt, Date dhProt, String custom, String qrCode,
			String mensagemFisco) {
		preencherBean(bean, doc, nProt, dhProt, custom, mensagemFisco);
	}

	protected String aplicarEstiloNegrito(String texto) {
		return TAG_NEGRITO_INICIO + texto + TAG_NEGRITO_FIM;
	}

	protected String aplicarEstiloReduzido(String texto) {
		return TAG_REDUZIDO_INICIO + texto + TAG_REDUZIDO_FIM;
	}

	/** Linha centralizada na largura da fonte reduzida, ja com a quebra de linha. */
	protected String alinharAoCentroComEstiloReduzido(String texto) {
		return aplicarEstiloReduzido(processadorReduzido.alinharAoCentro(texto)) + QUEBRA_DE_LINHA;
	}

	protected String aplicarTagInicioQrCode() {
		return TAG_QRCODE_INICIO;
	}

	protected String aplicarTagFimQrCode() {
		return TAG_QRCODE_FIM;
	}

	/** Texto impresso ao lado do QR Code; vai entre as marcas do QR Code. */
	protected String alinharAoLadoDoQrCode(String texto) {
		return TAG_LADO_QRCODE_INICIO + texto + TAG_LADO_QRCODE_FIM;
	}

	/** Largura do modulo do QR Code; vazio usa a da impressora. */
	protected String aplicarLarguraModuloQrCode() {
		return "";
	}

	protected String formatarData(Date data) {
		// SimpleDateFormat is not thread-safe, so a new one is built per call. It uses the default
		// time zone.
		return data != null ? new SimpleDateFormat("dd/MM/yyyy HH:mm:ss").format(data) : "";
	}

	protected String formatarValorDecimal(Number valor) {
		if (valor == null) {
			return "";
		}
		// Brazilian symbols: 1234.5 prints as 1.234,50, and 0.005 rounds half-even to 0,00.
		return new DecimalFormat("#,##0.00", new DecimalFormatSymbols(new Locale("pt", "BR"))).format(valor);
	}

	protected boolean isValorMaiorQueZero(Number valor) {
		// Null counts as not greater than zero.
		return valor != null && valor.doubleValue() > 0;
	}

	/** Linha de identificacao do consumidor pelo CPF ou CNPJ, ou de consumidor nao identificado. */
	protected String getIdentificacaoConsumidor(String cpfCnpj) {
		if (StringUtils.isBlank(cpfCnpj)) {
			return "CONSUMIDOR NÃO IDENTIFICADO";
		}
		// Only the digit count decides. 11 digits means CPF, any other count means CNPJ. The text
		// is printed as given, punctuation included.
		return (cpfCnpj.replaceAll("\\D", "").length() == 11 ? "CONSUMIDOR CPF: " : "CONSUMIDOR CNPJ: ") + cpfCnpj;
	}

	/**
	 * Monta linhas de texto de largura fixa (em colunas de caracteres).
	 */
	public static class ProcessadorTexto {

		private final int colunas;

		public ProcessadorTexto(int colunas) {
			this.colunas = colunas;
		}

		public int getColunas() {
			return colunas;
		}

		/** Linha separadora, com a quebra de linha. */
		public String getFinalizacaoLinha() {
			return StringUtils.repeat('-', colunas) + QUEBRA_DE_LINHA;
		}

		/** Texto centralizado na linha inteira; texto maior que a linha fica como esta. */
		public String alinharAoCentro(String texto) {
			// Null gives a blank line of full width. With an odd remainder the extra space goes
			// right: "ab" in 5 columns is " ab  ".
			return StringUtils.center(StringUtils.defaultString(texto), colunas);
		}

		public String alinharAEsquerda(String texto) {
			// Text longer than the line is not cut.
			return StringUtils.rightPad(StringUtils.defaultString(texto), colunas);
		}

		/**
		 * Uma linha com as colunas lado a lado; a largura de cada coluna e a sua fracao da linha. Uma coluna
		 * que quebra o texto faz a linha continuar nas linhas seguintes (separadas por QUEBRA_DE_LINHA).
		 */
		public String criarTextoEmColunas(ColunaComTexto... colunasTexto) {
			List<List<String>> partes = new ArrayList<List<String>>();
			int[] larguras = new int[colunasTexto.length];
			int linhas = 1;
			for (int i = 0; i < colunasTexto.length; i++) {
				// The width is the fraction of the line, floored, and at least 1. For example, 0.3
				// of 48 columns gives 14, so the widths can add up to less than the line.
				larguras[i] = Math.max(1, (int) Math.floor(colunasTexto[i].getLargura() * colunas));
				String texto = StringUtils.defaultString(colunasTexto[i].getTexto());
				List<String> pedacos = new ArrayList<String>();
				if (colunasTexto[i].isQuebrarTexto()) {
					// Wraps every larguras[i] characters, with no regard for words. Empty text
					// yields no pieces here.
					for (int j = 0; j < texto.length(); j += larguras[i]) {
						pedacos.add(texto.substring(j, Math.min(texto.length(), j + larguras[i])));
					}
				} else {
					// Without wrapping, text beyond the column width is cut off.
					pedacos.add(StringUtils.left(texto, larguras[i]));
				}
				// Empty text still takes one blank cell, so the column keeps its width.
				if (pedacos.isEmpty()) {
					pedacos.add("");
				}
				partes.add(pedacos);
				linhas = Math.max(linhas, pedacos.size());
			}
			StringBuilder sb = new StringBuilder();
			for (int linha = 0; linha < linhas; linha++) {
				// Breaks go only between lines, so the result never ends with QUEBRA_DE_LINHA.
				if (linha > 0) {
					sb.append(QUEBRA_DE_LINHA);
				}
				for (int i = 0; i < colunasTexto.length; i++) {
					// A column with fewer pieces is filled with blanks on the later lines.
					String pedaco = linha < partes.get(i).size() ? partes.get(i).get(linha) : "";
					sb.append(alinhar(pedaco, larguras[i], colunasTexto[i].getAlinhamento()));
				}
			}
			return sb.toString();
		}

		private String alinhar(String texto, int largura, ALINHAMENTO alinhamento) {
			if (alinhamento == ALINHAMENTO.DIREITA) {
				return StringUtils.leftPad(texto, largura);
			} else if (alinhamento == ALINHAMENTO.CENTRO) {
				return StringUtils.center(texto, largura);
			}
			// Any other alignment, null included, is left-aligned.
			return StringUtils.rightPad(texto, largura);
		}
	}
}
