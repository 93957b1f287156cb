/*
 * Turns a text into a QR Code image for the auxiliary documents: gerarQrCode has ZXing encode the
 * text into a bit matrix and paints each module black or white into an RGB image, and
 * gerarQrCodeByteArray writes that image out as PNG bytes. A failed encoding becomes an
 * IllegalArgumentException, and a failed PNG write becomes an IllegalStateException.
 */
package br.com.zenmeren.relatorio.util.io;

import java.awt.image.BufferedImage;
import java.io.ByteArrayOutputStream;
import java.io.IOException;
import java.util.EnumMap;
import java.util.Map;

import javax.imageio.ImageIO;

import com.google.zxing.BarcodeFormat;
import com.google.zxing.EncodeHintType;
import com.google.zxing.WriterException;
import com.google.zxing.common.BitMatrix;
import com.google.zxing.qrcode.QRCodeWriter;
import com.google.zxing.qrcode.decoder.ErrorCorrectionLevel;

/**
 * Gera a imagem (PNG) do QR Code de um texto, para os documentos auxiliares.
 */
public final class QrCodeUtil {

	/**
	 * Requested width and height in pixels. ZXing may return a larger matrix when the content
	 * needs more modules, so the image takes its size from the matrix.
	 */
	private static final int TAMANHO = 300;

	private QrCodeUtil() {
	}

	public static BufferedImage gerarQrCode(String conteudo) {
		Map<EncodeHintType, Object> dicas = new EnumMap<EncodeHintType, Object>(EncodeHintType.class);
		// Level M error correction, with UTF-8 so accented text survives and a margin of one
		// module instead of the wider default quiet zone.
		dicas.put(EncodeHintType.ERROR_CORRECTION, ErrorCorrectionLevel.M);
		dicas.put(EncodeHintType.CHARACTER_SET, "UTF-8");
		dicas.put(EncodeHintType.MARGIN, 1);
		try {
			BitMatrix matriz = new QRCodeWriter().encode(conteudo, BarcodeFormat.QR_CODE, TAMANHO, TAMANHO, dicas);
			// The image is RGB with no alpha, so every pixel is set to either pure black or pure
			// white.
			BufferedImage imagem = new BufferedImage(matriz.getWidth(), matriz.getHeight(), BufferedImage.TYPE_INT_RGB);
			for (int x = 0; x < matriz.getWidth(); x++) {
				for (int y = 0; y < matriz.getHeight(); y++) {
					imagem.setRGB(x, y, matriz.get(x, y) ? 0x000000 : 0xFFFFFF);
				}
			}
			return imagem;
		} catch (WriterException e) {
			throw new IllegalArgumentException("Falha ao gerar o QR Code: " + e.getMessage(), e);
		}
	}

	public static byte[] gerarQrCodeByteArray(String conteudo) {
		ByteArrayOutputStream saida = new ByteArrayOutputStream();
		try {
			ImageIO.write(gerarQrCode(conteudo), "png", saida);
		} catch (IOException e) {
			throw new IllegalStateException("Falha ao gravar o QR Code: " + e.getMessage(), e);
		}
		return saida.toByteArray();
	}
}
