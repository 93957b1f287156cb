/*
 * Turns text with markup into one ESC/POS byte stream and sends it to an Epson thermal printer.
 * imprimir resets the printer and selects the code table. It then copies the text as is or passes
 * it to traduzirMarcas, where a regex splits out logo, barcode, QR Code and style marks. Each mark
 * becomes its own command block, while Linha counts columns and wraps the plain text between
 * marks. The whole job is built in memory and handed to enviar in one call, which writes to a
 * system print service, a serial or file path, or a TCP socket.
 */
package br.com.zenmeren.impressao.impressora;

import br.com.zenmeren.GerarDameTexto;
import br.com.zenmeren.impressao.configuracao.TAMANHO_PAPEL;
import br.com.zenmeren.impressao.configuracao.TIPO_COMUNICACAO;
import br.com.zenmeren.impressao.exception.FalhaNaComunicacaoException;

import java.awt.image.BufferedImage;
import java.io.ByteArrayOutputStream;
import java.io.File;
import java.io.FileOutputStream;
import java.io.IOException;
import java.io.OutputStream;
import java.net.InetSocketAddress;
import java.net.Socket;
import java.nio.charset.Charset;
import java.util.regex.Matcher;
import java.util.regex.Pattern;

import javax.imageio.ImageIO;
import javax.print.DocFlavor;
import javax.print.DocPrintJob;
import javax.print.PrintException;
import javax.print.PrintService;
import javax.print.PrintServiceLookup;
import javax.print.SimpleDoc;

import org.apache.commons.lang3.StringUtils;
import org.apache.log4j.Logger;

/**
 * Impressora termica Epson: traduz o texto com marcas para comandos ESC/POS e o envia pela comunicacao
 * configurada (impressora do sistema pelo javax.print, porta serial ou arquivo, ou rede).
 */
public class ImpressoraEpson extends ImpressoraPersonalizada {

	private static final Logger LOG = Logger.getLogger(ImpressoraEpson.class);

	/**
	 * Must match the table chosen with ESC t 2 in imprimir, or accented letters print as other
	 * glyphs.
	 */
	private static final Charset CODIFICACAO = Charset.forName("Cp850");
	private static final int PORTA_REDE_PADRAO = 9100;
	private static final int TIMEOUT_REDE_MS = 10000;
	/**
	 * Logo width limit in pixels; each pixel becomes one raster dot, and wider images are scaled
	 * down to it.
	 */
	private static final int LARGURA_MAXIMA_LOGO = 384;
	private static final byte ESC = 0x1B;
	private static final byte GS = 0x1D;

	/**
	 * Group 1 is a logo path, 2 barcode content, 3 QR module width and 4 QR content. A match with
	 * no group is a bold or reduced tag. DOTALL lets contents span lines, and the lazy quantifiers
	 * stop each at its first closing tag.
	 */
	private static final Pattern MARCAS = Pattern.compile("<logo>(.*?)</logo>|<barras>(.*?)</barras>"
			+ "|<lmodulo>(\\d+)</lmodulo>|<qrcode>(.*?)</qrcode>|</?n>|</?c>", Pattern.DOTALL);
	private static final Pattern LADO_QRCODE = Pattern.compile("<ladoqr>(.*?)</ladoqr>", Pattern.DOTALL);

	private final TIPO_COMUNICACAO tipoComunicacao;
	private final String endereco;

	public ImpressoraEpson(TIPO_COMUNICACAO tipoComunicacao, String endereco) {
		this.tipoComunicacao = tipoComunicacao;
		this.endereco = endereco;
	}

	@Override
	public void imprimir(String texto, boolean interpretarMarcas, boolean cortarPapel)
			throws FalhaNaComunicacaoException {
		ByteArrayOutputStream comandos = new ByteArrayOutputStream();
		// ESC @ resets the printer, so bold or reduced modes left by an earlier job do not carry
		// over.
		comandos.write(ESC);
		comandos.write('@');
		// tabela de caracteres PC850 (acentos do portugues)
		escrever(comandos, ESC, 't', 2);
		if (interpretarMarcas) {
			traduzirMarcas(texto, comandos);
		} else {
			escrever(comandos, texto.getBytes(CODIFICACAO));
		}
		escrever(comandos, ESC, 'd', 4);
		if (cortarPapel) {
			escrever(comandos, GS, 'V', 66, 0);
		}
		enviar(comandos.toByteArray());
	}

	private void traduzirMarcas(String texto, ByteArrayOutputStream comandos) {
		Linha linha = new Linha(comandos);
		traduzirMarcas(texto, comandos, linha);
		// Ends a last partial line so the closing feed starts from a new line.
		linha.quebrar();
	}

	private void traduzirMarcas(String texto, ByteArrayOutputStream comandos, Linha linha) {
		Matcher m = MARCAS.matcher(texto);
		int inicio = 0;
		while (m.find()) {
			// Text before each mark goes through Linha so its columns are counted. Logo, barcode
			// and QR first call quebrar so they start on their own line.
			linha.texto(texto.substring(inicio, m.start()));
			inicio = m.end();
			if (m.group(1) != null) {
				linha.quebrar();
				escreverLogo(m.group(1).trim(), comandos);
			} else if (m.group(2) != null) {
				linha.quebrar();
				escreverCodigoDeBarras(m.group(2), comandos);
			} else if (m.group(3) != null) {
				// Applies only to QR Codes that come later in the text; before any such mark the
				// width is 4.
				linha.larguraModuloQrCode = Integer.parseInt(m.group(3));
			} else if (m.group(4) != null) {
				linha.quebrar();
				Matcher lado = LADO_QRCODE.matcher(m.group(4));
				String textoAoLado = lado.find() ? lado.group(1) : null;
				// The first ladoqr content is kept for printing under the code, and every ladoqr
				// block is removed from the QR payload.
				escreverQrCode(LADO_QRCODE.matcher(m.group(4)).replaceAll("").trim(), linha.larguraModuloQrCode, comandos);
				if (textoAoLado != null) {
					// a impressora nao imprime texto ao lado do QR Code: sai logo abaixo
					traduzirMarcas(textoAoLado, comandos, linha);
					linha.quebrar();
				}
			} else {
				// A match with no group is a style tag, handed to Linha.estilo.
				linha.estilo(m.group());
			}
		}
		linha.texto(texto.substring(inicio));
	}

	/**
	 * Escreve o texto contando as colunas: a linha que enche o papel ja e quebrada, e a quebra de linha que vem
	 * logo depois dela nao gera linha em branco.
	 */
	private static class Linha {

		private final ByteArrayOutputStream comandos;
		/**
		 * Share of the paper width already used on the current line, from 0 up to about 1.
		 */
		private double ocupado;
		private boolean reduzido;
		private boolean acabouDeQuebrar;
		private int larguraModuloQrCode = 4;

		Linha(ByteArrayOutputStream comandos) {
			this.comandos = comandos;
		}

		void texto(String texto) {
			for (char c : texto.toCharArray()) {
				if (c == '\n') {
					if (!acabouDeQuebrar) {
						comandos.write('\n');
					}
					ocupado = 0;
					acabouDeQuebrar = false;
					continue;
				}
				escrever(comandos, String.valueOf(c).getBytes(CODIFICACAO));
				acabouDeQuebrar = false;
				// Width always comes from PAPEL_80MM: a normal char adds 1/48 and a reduced one
				// 1/64. 48 normal chars reach 1.0. 32 normal chars (0.667) plus 22 reduced (0.344)
				// reach 1.01, so the line wraps after the 22nd reduced char.
				ocupado += 1.0 / (reduzido ? TAMANHO_PAPEL.PAPEL_80MM.getColunasReduzido() : TAMANHO_PAPEL.PAPEL_80MM.getColunas());
				// Comparing with 0.999 instead of 1 absorbs floating-point rounding, since adding
				// 1/48 forty-eight times can land just below 1.
				if (ocupado > 0.999) {
					comandos.write('\n');
					ocupado = 0;
					acabouDeQuebrar = true;
				}
			}
		}

		void quebrar() {
			// Does nothing on an empty line, so block marks in a row add no blank lines.
			if (ocupado > 0) {
				comandos.write('\n');
				ocupado = 0;
			}
		}

		void estilo(String marca) {
			if (GerarDameTexto.TAG_NEGRITO_INICIO.equals(marca) || GerarDameTexto.TAG_NEGRITO_FIM.equals(marca)) {
				escrever(comandos, ESC, 'E', GerarDameTexto.TAG_NEGRITO_INICIO.equals(marca) ? 1 : 0);
			} else {
				// Any tag that is not a bold tag is taken as a reduced tag. Reduced turns on only
				// for the reduced-start tag and off for any other, and the same flag changes the
				// column share in texto.
				reduzido = GerarDameTexto.TAG_REDUZIDO_INICIO.equals(marca);
				escrever(comandos, ESC, 'M', reduzido ? 1 : 0);
			}
		}
	}

	private void escreverCodigoDeBarras(String conteudo, ByteArrayOutputStream comandos) {
		// An even, non-empty digit count uses Code 128 set C, packing digit pairs: a 44-digit key
		// becomes 22 bytes after the two selector bytes. Otherwise set B carries the trimmed
		// original text.
		String digitos = conteudo.replaceAll("\\D", "");
		ByteArrayOutputStream dados = new ByteArrayOutputStream();
		if (!digitos.isEmpty() && digitos.length() % 2 == 0) {
			// Code 128 conjunto C: dois digitos por simbolo
			escrever(dados, '{', 'C');
			for (int i = 0; i < digitos.length(); i += 2) {
				dados.write(Integer.parseInt(digitos.substring(i, i + 2)));
			}
		} else {
			escrever(dados, '{', 'B');
			escrever(dados, conteudo.trim().getBytes(CODIFICACAO));
		}
		// Centers the code, sets height 50 and module width 2, and hides the readable text line
		// with GS H 0. It prints with GS k type 73 and the data length, then restores left
		// alignment.
		escrever(comandos, ESC, 'a', 1);
		escrever(comandos, GS, 'h', 50);
		escrever(comandos, GS, 'w', 2);
		escrever(comandos, GS, 'H', 0);
		escrever(comandos, GS, 'k', 73, dados.size());
		escrever(comandos, dados.toByteArray());
		escrever(comandos, ESC, 'a', 0);
	}

	private void escreverQrCode(String conteudo, int larguraModulo, ByteArrayOutputStream comandos) {
		byte[] dados = conteudo.getBytes(CODIFICACAO);
		// The store command's length counts its three header bytes plus the data, sent low byte
		// first: 300 data bytes give 303, sent as 47 and 1.
		int tamanho = dados.length + 3;
		escrever(comandos, ESC, 'a', 1);
		// Selects model 2, then sets the module size and error correction level '0'. It stores the
		// data, prints the stored symbol, and returns to left alignment.
		escrever(comandos, GS, '(', 'k', 4, 0, '1', 'A', '2', 0);
		escrever(comandos, GS, '(', 'k', 3, 0, '1', 'C', larguraModulo);
		escrever(comandos, GS, '(', 'k', 3, 0, '1', 'E', '0');
		escrever(comandos, GS, '(', 'k', tamanho % 256, tamanho / 256, '1', 'P', '0');
		escrever(comandos, dados);
		escrever(comandos, GS, '(', 'k', 3, 0, '1', 'Q', '0');
		escrever(comandos, ESC, 'a', 0);
	}

	/** Logo em imagem raster (GS v 0), em preto e branco; um arquivo ausente ou ilegivel e ignorado. */
	private void escreverLogo(String caminho, ByteArrayOutputStream comandos) {
		BufferedImage imagem;
		try {
			imagem = ImageIO.read(new File(caminho));
		} catch (IOException e) {
			imagem = null;
		}
		if (imagem == null) {
			LOG.warn("Logo nao impresso, imagem nao encontrada ou ilegivel: " + caminho);
			return;
		}
		// Images are only shrunk, never enlarged. A 600x300 image gets escala 0.64, becomes
		// 384x192 and takes 48 bytes per row.
		double escala = Math.min(1.0, (double) LARGURA_MAXIMA_LOGO / imagem.getWidth());
		int largura = Math.max(1, (int) (imagem.getWidth() * escala));
		int altura = Math.max(1, (int) (imagem.getHeight() * escala));
		int bytesLinha = (largura + 7) / 8;
		escrever(comandos, ESC, 'a', 1);
		// GS v 0 header in normal mode: the row width in bytes, then the height in dots, each sent
		// as a low and a high byte.
		escrever(comandos, GS, 'v', '0', 0, bytesLinha % 256, bytesLinha / 256, altura % 256, altura / 256);
		for (int y = 0; y < altura; y++) {
			for (int b = 0; b < bytesLinha; b++) {
				int octeto = 0;
				for (int bit = 0; bit < 8; bit++) {
					int x = b * 8 + bit;
					if (x < largura) {
						// Samples the nearest source pixel. A pixel prints black when it is mostly
						// opaque and its mean of red, green and blue is below 128.
						int rgb = imagem.getRGB((int) (x / escala), (int) (y / escala));
						int alfa = (rgb >>> 24) & 0xFF;
						int luz = (((rgb >> 16) & 0xFF) + ((rgb >> 8) & 0xFF) + (rgb & 0xFF)) / 3;
						if (alfa > 127 && luz < 128) {
							// Bits fill from the most significant one, so the leftmost pixel comes
							// first; padding past largura stays zero and prints white.
							octeto |= 0x80 >> bit;
						}
					}
				}
				comandos.write(octeto);
			}
		}
		escrever(comandos, ESC, 'a', 0);
	}

	private void enviar(byte[] comandos) throws FalhaNaComunicacaoException {
		// Checked before any I/O, so a missing setting fails at once with its own message.
		if (tipoComunicacao == null || StringUtils.isBlank(endereco)) {
			throw new FalhaNaComunicacaoException("Tipo de comunicacao ou endereco da impressora nao configurado");
		}
		try {
			switch (tipoComunicacao) {
			case USB:
				enviarAoServicoDeImpressao(comandos);
				break;
			case SERIAL:
				try (OutputStream saida = new FileOutputStream(endereco)) {
					saida.write(comandos);
				}
				break;
			case REDE:
				String host = StringUtils.substringBefore(endereco, ":").trim();
				// The address splits at the first colon. Without a colon, port 9100 is used, and a
				// non-numeric port is wrapped as a communication failure below.
				int porta = endereco.contains(":") ? Integer.parseInt(StringUtils.substringAfter(endereco, ":").trim())
						: PORTA_REDE_PADRAO;
				try (Socket socket = new Socket()) {
					socket.connect(new InetSocketAddress(host, porta), TIMEOUT_REDE_MS);
					socket.getOutputStream().write(comandos);
					socket.getOutputStream().flush();
				}
				break;
			default:
				throw new FalhaNaComunicacaoException("Tipo de comunicacao nao suportado: " + tipoComunicacao);
			}
		} catch (IOException | PrintException | NumberFormatException e) {
			throw new FalhaNaComunicacaoException("Falha ao enviar a impressao para " + endereco + ": " + e.getMessage(), e);
		}
		LOG.debug("Impressao enviada (" + comandos.length + " bytes) para " + tipoComunicacao + " " + endereco);
	}

	private void enviarAoServicoDeImpressao(byte[] comandos) throws PrintException, FalhaNaComunicacaoException {
		for (PrintService servico : PrintServiceLookup.lookupPrintServices(null, null)) {
			// Compares installed printer names with the trimmed address, ignoring case; the first
			// match gets the job.
			if (servico.getName().equalsIgnoreCase(endereco.trim())) {
				DocPrintJob job = servico.createPrintJob();
				job.print(new SimpleDoc(comandos, DocFlavor.BYTE_ARRAY.AUTOSENSE, null), null);
				return;
			}
		}
		throw new FalhaNaComunicacaoException("Impressora nao encontrada: " + endereco);
	}

	/**
	 * ByteArrayOutputStream.write(int) keeps only the low 8 bits, so chars and small numbers go in
	 * as single bytes.
	 */
	private static void escrever(ByteArrayOutputStream saida, int... bytes) {
		for (int b : bytes) {
			saida.write(b);
		}
	}

	private static void escrever(ByteArrayOutputStream saida, byte[] bytes) {
		saida.write(bytes, 0, bytes.length);
	}
}
