package br.com.zenmeren.nfe.util;

import br.com.zenmeren.DameData;
import br.com.zenmeren.cte.dacte.RGerarDacte;
import br.com.zenmeren.dfeholder.util.ChaveAcesso;
import br.com.zenmeren.nfe.danfe.geradores.jasper.RGerarDanfe;
import br.com.zenmeren.nfe.entidade.EFilial;
import br.com.zenmeren.relatorio.RGerarDameJasper;
import br.com.zenmeren.relatorio.RRelatorioJasper;

import java.awt.image.BufferedImage;
import java.io.ByteArrayInputStream;
import java.io.ByteArrayOutputStream;
import java.io.File;
import java.io.IOException;
import java.io.InputStream;
import java.util.Date;

import javax.imageio.ImageIO;

import net.sf.jasperreports.engine.JasperPrint;

import org.apache.log4j.Logger;
import org.apache.xmlbeans.XmlObject;
import org.w3c.dom.Element;
import org.w3c.dom.Node;

import com.google.zxing.BarcodeFormat;
import com.google.zxing.Writer;
import com.google.zxing.WriterException;
import com.google.zxing.common.BitMatrix;
import com.google.zxing.oned.Code128Writer;
import com.google.zxing.oned.ITFWriter;

/**
 * Documento auxiliar em PDF de um DF-e (DANFE ou DACTE, pelo elemento raiz do XML) com os modelos dados, os
 * modelos da pasta jasper por emitente e as imagens de codigo de barras (chave de acesso em Code 128, linha do
 * boleto em intercalado 2 de 5).
 */
public final class DameUtil {

	private static final Logger LOG = Logger.getLogger(DameUtil.class);

	private static final int ALTURA_CODIGO_BARRAS = 50;

	private DameUtil() {
	}

	public static DameData gerarDame(File logo, File dame, File subdame, XmlObject dfe, Long nProt, Date dhProt, String custom,
			String mensagemFisco) {
		Node raiz = dfe.getDomNode();
		String nome = raiz instanceof Element ? raiz.getLocalName() : RGerarDameJasper.elemento(raiz, "infNFe") != null ? "NFe" : "CTe";
		JasperPrint jp;
		String id;
		if ("CTe".equals(nome)) {
			jp = new RGerarDacte(dame, subdame, logo).gerarJasperPrint(dfe, nProt, dhProt, logo, custom, mensagemFisco);
			id = RGerarDameJasper.elemento(raiz, "infCte").getAttribute("Id");
		} else if ("NFe".equals(nome)) {
			jp = new RGerarDanfe(dame, subdame, logo).gerarJasperPrint(dfe, nProt, dhProt, logo, custom, mensagemFisco);
			id = RGerarDameJasper.elemento(raiz, "infNFe").getAttribute("Id");
		} else {
			throw new IllegalArgumentException("Documento sem documento auxiliar: " + nome);
		}
		return new DameData(new ChaveAcesso(id.replaceAll("\\D", "")), RRelatorioJasper.geraRelatorioPDF(jp));
	}

	/** O logo do emitente na pasta (logo-&lt;CNPJ&gt;.jpg), ou o logo padrao (logo_padrao.jpg). */
	public static File getLogo(File dirJasper, EFilial filial, XmlObject dfe) {
		return arquivoDoEmitente(dirJasper, "logo", filial, ".jpg", "logo_padrao.jpg");
	}

	/** O modelo do emitente na pasta (&lt;modelo&gt;-&lt;CNPJ&gt;.jasper), ou o padrao; nulo: o padrao do classpath. */
	public static File getDame(File dirJasper, EFilial filial, XmlObject dfe) {
		String modelo = isCTe(dfe) ? "dacte" : "danfe";
		return arquivoDoEmitente(dirJasper, modelo, filial, ".jasper", modelo + "_padrao.jasper");
	}

	public static File getSubDame(File dirJasper, EFilial filial, XmlObject dfe) {
		String modelo = isCTe(dfe) ? "subdacte" : "subdanfe";
		return arquivoDoEmitente(dirJasper, modelo, filial, ".jasper", modelo + "_padrao.jasper");
	}

	/** Imagem PNG do codigo de barras Code 128 do texto (chave de acesso). */
	public static InputStream geraCodigoBarras(String texto) {
		return imagem(new Code128Writer(), BarcodeFormat.CODE_128, texto);
	}

	/** Imagem PNG do codigo de barras intercalado 2 de 5 da linha do boleto. */
	public static InputStream geraCodigoBarrasBoleto(String codigoBarras) {
		return imagem(new ITFWriter(), BarcodeFormat.ITF, codigoBarras);
	}

	private static boolean isCTe(XmlObject dfe) {
		return dfe != null && RGerarDameJasper.elemento(dfe.getDomNode(), "infCte") != null;
	}

	private static File arquivoDoEmitente(File dir, String prefixo, EFilial filial, String extensao, String padrao) {
		if (dir == null) {
			return null;
		}
		if (filial != null && filial.getCnpj() != null) {
			File doEmitente = new File(dir, prefixo + "-" + filial.getCnpj().getNoMask() + extensao);
			if (doEmitente.isFile()) {
				return doEmitente;
			}
		}
		File arquivoPadrao = new File(dir, padrao);
		return arquivoPadrao.isFile() ? arquivoPadrao : null;
	}

	private static InputStream imagem(Writer writer, BarcodeFormat formato, String texto) {
		try {
			BitMatrix matriz = writer.encode(texto, formato, 0, ALTURA_CODIGO_BARRAS);
			BufferedImage imagem = new BufferedImage(matriz.getWidth(), matriz.getHeight(), BufferedImage.TYPE_INT_RGB);
			for (int x = 0; x < matriz.getWidth(); x++) {
				for (int y = 0; y < matriz.getHeight(); y++) {
					imagem.setRGB(x, y, matriz.get(x, y) ? 0x000000 : 0xFFFFFF);
				}
			}
			ByteArrayOutputStream saida = new ByteArrayOutputStream();
			ImageIO.write(imagem, "png", saida);
			return new ByteArrayInputStream(saida.toByteArray());
		} catch (IOException | WriterException | RuntimeException e) {
			LOG.error("Falha ao gerar o codigo de barras de " + texto, e);
			throw new IllegalArgumentException("Falha ao gerar o codigo de barras: " + e.getMessage(), e);
		}
	}
}
