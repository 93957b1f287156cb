/*
 * Builds the PDF of a document's auxiliary print from an XMLBeans document and finds the jasper
 * and logo files for it. gerarDame finds the inf* element carrying Id, reads the mod element and
 * the versao attribute, and picks a generator for that VERSAO_ME. It fills a ConfigDame with the
 * template files and logo, exports the JasperPrint to PDF, and pairs the PDF with the access key.
 * getLogo, getDame and getSubDame look in the template folder and prefer files carrying the branch
 * CNPJ. The barcode methods render a ZXing matrix to PNG in memory and return null when that
 * fails.
 */
package br.com.zenmeren.nfe.util;

import br.com.zenmeren.DameData;
import br.com.zenmeren.RGerarDame;
import br.com.zenmeren.cte.dacte.RGerarDacte;
import br.com.zenmeren.cte.dacte.RGerarDacteV1_04;
import br.com.zenmeren.cte.dacte.RGerarDacteV2_00;
import br.com.zenmeren.cte.dacte.RGerarDacteV3_00;
import br.com.zenmeren.cte.dacte.RGerarDacteV4_00;
import br.com.zenmeren.dame.ConfigDame;
import br.com.zenmeren.dfeholder.enums.MODELO_ME;
import br.com.zenmeren.dfeholder.enums.VERSAO_ME;
import br.com.zenmeren.dfeholder.util.ChaveAcesso;
import br.com.zenmeren.mdfe.damdfe.RGerarDamdfeV1_00;
import br.com.zenmeren.mdfe.damdfe.RGerarDamdfeV3_00;
import br.com.zenmeren.nfe.danfe.geradores.jasper.RGerarDanfce3_10;
import br.com.zenmeren.nfe.danfe.geradores.jasper.RGerarDanfce4_00;
import br.com.zenmeren.nfe.danfe.geradores.jasper.RGerarDanfe;
import br.com.zenmeren.nfe.danfe.geradores.jasper.RGerarDanfeV2_00;
import br.com.zenmeren.nfe.danfe.geradores.jasper.RGerarDanfeV3_00;
import br.com.zenmeren.nfe.danfe.geradores.jasper.RGerarDanfeV3_10;
import br.com.zenmeren.nfe.danfe.geradores.jasper.RGerarDanfeV4_00;
import br.com.zenmeren.nfe.entidade.EFilial;

import java.awt.image.BufferedImage;
import java.io.ByteArrayInputStream;
import java.io.ByteArrayOutputStream;
import java.io.File;
import java.io.IOException;
import java.io.InputStream;
import java.util.Date;

import javax.imageio.ImageIO;

import net.sf.jasperreports.engine.JRException;
import net.sf.jasperreports.engine.JasperExportManager;
import net.sf.jasperreports.engine.JasperPrint;

import org.apache.commons.lang3.StringUtils;
import org.apache.log4j.Logger;
import org.apache.xmlbeans.XmlObject;
import org.w3c.dom.Element;
import org.w3c.dom.Node;

import com.google.zxing.BarcodeFormat;
import com.google.zxing.common.BitMatrix;
import com.google.zxing.oned.Code128Writer;
import com.google.zxing.oned.ITFWriter;

/**
 * Geracao do documento auxiliar (DAME) em PDF fora do servico de impressao (anexo de e-mail, DADF-e do
 * recebimento) e das imagens de codigo de barras dos relatorios.
 */
public final class DameUtil {

	private static final Logger LOG = Logger.getLogger(DameUtil.class);

	/**
	 * Bar height in pixels passed to the ZXing writers.
	 */
	private static final int ALTURA_CODIGO_BARRAS = 50;
	private static final String EXTENSAO_JASPER = ".jasper";
	/**
	 * File name returned by getLogo when no logo carries the branch CNPJ.
	 */
	private static final String LOGO_PADRAO = "logo_padrao.jpg";

	private DameUtil() {
	}

	/**
	 * Gera o PDF do documento auxiliar do XML (NF-e, NFC-e, CT-e ou MDF-e, pelo modelo e versao do proprio
	 * XML) com os modelos jasper dados.
	 */
	@SuppressWarnings("unchecked")
	public static DameData gerarDame(File logo, File dame, File subdame, XmlObject xml, Long nProt, Date dhProt,
			String custom, String mensagemFisco) {
		// The Id element is searched depth-first from the document node, so infNFe, infCte and the
		// like are found at any depth.
		Node no = xml.getDomNode();
		Element inf = elementoComId(no);
		if (inf == null) {
			throw new IllegalArgumentException("XML sem o elemento de informacoes do documento (Id)");
		}
		MODELO_ME modelo = MODELO_ME.fromString(texto(no, "mod"));
		// If either lookup yields no version, getGerador rejects it with IllegalArgumentException
		// before any report work is done.
		VERSAO_ME versao = VERSAO_ME.from(inf.getAttribute("versao"), modelo);
		ConfigDame config = new ConfigDame();
		config.setDame(null, dame);
		config.setSubdame(null, subdame);
		config.setLogoPadrao(logo);
		// A new generator is built on each call, so ConfigDame and the generator are never shared
		// between calls.
		JasperPrint jasperPrint = getGerador(versao, config).gerarJasperPrint(xml, nProt, dhProt, logo, custom, mensagemFisco);
		try {
			byte[] pdf = JasperExportManager.exportReportToPdf(jasperPrint);
			// The key is the Id with every non-digit removed, so "NFe" followed by 44 digits
			// becomes the 44 digits. JRException is rethrown unchecked.
			return new DameData(new ChaveAcesso(inf.getAttribute("Id").replaceAll("\\D", ""), versao), pdf);
		} catch (JRException e) {
			throw new IllegalStateException("Falha ao gerar o PDF do documento auxiliar: " + e.getMessage(), e);
		}
	}

	/**
	 * Maps each supported version to its generator class.
	 */
	@SuppressWarnings("rawtypes")
	private static RGerarDame getGerador(VERSAO_ME versao, ConfigDame config) {
		// Checked first because a switch on a null enum would throw NullPointerException instead
		// of this message.
		if (versao == null) {
			throw new IllegalArgumentException("Versao do documento nao reconhecida");
		}
		switch (versao) {
		case NFE_1_10:
			return new RGerarDanfe(config);
		case NFE_2_00:
			return new RGerarDanfeV2_00(config);
		case NFE_3_00:
			return new RGerarDanfeV3_00(config);
		case NFE_3_10:
			return new RGerarDanfeV3_10(config);
		case NFE_4_00:
			return new RGerarDanfeV4_00(config);
		case NFCE_3_10:
			return new RGerarDanfce3_10(config);
		case NFCE_4_00:
			return new RGerarDanfce4_00(config);
		case CTE_1_03:
			return new RGerarDacte(config);
		case CTE_1_04:
			return new RGerarDacteV1_04(config);
		case CTE_2_00:
			return new RGerarDacteV2_00(config);
		case CTE_3_00:
			return new RGerarDacteV3_00(config);
		case CTE_4_00:
			return new RGerarDacteV4_00(config);
		case MDFE_1_00:
			return new RGerarDamdfeV1_00(config);
		case MDFE_3_00:
			return new RGerarDamdfeV3_00(config);
		// Any other VERSAO_ME ends here, including event versions such as NFE_EVENTO_1_00.
		default:
			throw new IllegalArgumentException("Documento auxiliar nao suportado para a versao " + versao);
		}
	}

	/**
	 * Logo da filial na pasta dos modelos: um arquivo de logo com o CNPJ no nome ou, sem ele, o logo padrao.
	 */
	public static File getLogo(File dirJasper, EFilial filial, XmlObject xml) {
		// Effectively final so the filter lambda can use it. The filter accepts regular files
		// whose name starts with "logo" in any case and contains the CNPJ digits anywhere.
		final String cnpj = filial != null && filial.getCnpj() != null ? filial.getCnpj().getNoMask() : null;
		if (cnpj != null && dirJasper != null && dirJasper.isDirectory()) {
			File[] logos = dirJasper.listFiles((File arquivo) -> arquivo.isFile()
					&& arquivo.getName().toLowerCase().startsWith("logo") && arquivo.getName().contains(cnpj));
			if (logos != null && logos.length > 0) {
				// listFiles gives no order, so with several matching logos the one taken is not
				// fixed.
				return logos[0];
			}
		}
		// Returned without checking that the file exists; with a null folder it resolves against
		// the working directory.
		return new File(dirJasper, LOGO_PADRAO);
	}

	/** Modelo do documento auxiliar: o da filial (&lt;nome&gt;-&lt;CNPJ&gt;.jasper) ou o padrao do modelo do XML. */
	public static File getDame(File dirJasper, EFilial filial, XmlObject xml) {
		// Index 0 and 1 are the custom and default names of the main template; getSubDame uses
		// indexes 2 and 3.
		String[] nomes = getNomesModelo(xml);
		return getModelo(dirJasper, filial, nomes[0], nomes[1]);
	}

	public static File getSubDame(File dirJasper, EFilial filial, XmlObject xml) {
		String[] nomes = getNomesModelo(xml);
		return getModelo(dirJasper, filial, nomes[2], nomes[3]);
	}

	private static File getModelo(File dirJasper, EFilial filial, String nomeCustom, String nomePadrao) {
		if (filial != null && filial.getCnpj() != null) {
			// For example, "danfe" and a branch CNPJ give "danfe-" plus the 14 digits plus
			// ".jasper". It is used only when it is a regular file.
			File custom = new File(dirJasper, nomeCustom + "-" + filial.getCnpj().getNoMask() + EXTENSAO_JASPER);
			if (custom.isFile()) {
				return custom;
			}
		}
		// The default is returned whether or not that file exists.
		return new File(dirJasper, nomePadrao + EXTENSAO_JASPER);
	}

	/** Nomes custom e padrao do modelo e do submodelo, pelo modelo do documento. */
	private static String[] getNomesModelo(XmlObject xml) {
		// A null xml, or a mod value that MODELO_ME does not recognise, falls back to the NF-e
		// names.
		MODELO_ME modelo = xml != null ? MODELO_ME.fromString(texto(xml.getDomNode(), "mod")) : MODELO_ME.NFE;
		if (modelo == null) {
			modelo = MODELO_ME.NFE;
		}
		switch (modelo) {
		case NFCE:
			return new String[] { "danfe_nfce", "danfe_nfce_padrao", "subdanfe_nfce", "subdanfe_nfce_padrao" };
		case CTE:
			return new String[] { "dacte", "dacte_padrao", "subdacte", "subdacte_padrao" };
		case MDFE:
			// The MDF-e default names use a hyphen ("damdfe-padrao"), unlike the underscores of
			// the other models.
			return new String[] { "damdfe", "damdfe-padrao", "subdamdfe", "subdamdfe-padrao" };
		default:
			return new String[] { "danfe", "danfe_padrao", "subdanfe", "subdanfe_padrao" };
		}
	}

	/** Imagem PNG do codigo de barras Code 128 do texto (chave de acesso, linhas do boleto). */
	public static InputStream geraCodigoBarras(String conteudo) {
		return gerarImagem(conteudo, BarcodeFormat.CODE_128);
	}

	/** Imagem PNG do codigo de barras do boleto (2 de 5 intercalado, 44 digitos). */
	public static InputStream geraCodigoBarrasBoleto(String codigoBarras) {
		// Whitespace is removed first so a spaced digit line can be encoded. ITF takes only an
		// even number of digits, and invalid content makes ZXing throw, which gerarImagem turns
		// into null.
		return gerarImagem(StringUtils.deleteWhitespace(codigoBarras), BarcodeFormat.ITF);
	}

	private static InputStream gerarImagem(String conteudo, BarcodeFormat formato) {
		try {
			// A width of 0 lets ZXing use the code's minimum width; the height is fixed by
			// ALTURA_CODIGO_BARRAS.
			BitMatrix barras = formato == BarcodeFormat.ITF
					? new ITFWriter().encode(conteudo, formato, 0, ALTURA_CODIGO_BARRAS)
					: new Code128Writer().encode(conteudo, formato, 0, ALTURA_CODIGO_BARRAS);
			// One bit per pixel: each set module becomes black and every other pixel white.
			BufferedImage imagem = new BufferedImage(barras.getWidth(), barras.getHeight(), BufferedImage.TYPE_BYTE_BINARY);
			for (int x = 0; x < barras.getWidth(); x++) {
				for (int y = 0; y < barras.getHeight(); y++) {
					imagem.setRGB(x, y, barras.get(x, y) ? 0x000000 : 0xFFFFFF);
				}
			}
			ByteArrayOutputStream png = new ByteArrayOutputStream();
			ImageIO.write(imagem, "png", png);
			// The stream reads from an in-memory copy of the PNG bytes, so nothing stays open.
			return new ByteArrayInputStream(png.toByteArray());
		} catch (IllegalArgumentException | IOException e) {
			// Callers get null here and must check for it before embedding the image.
			LOG.error("Falha ao gerar o codigo de barras de '" + conteudo + "'", e);
			return null;
		}
	}

	private static Element elementoComId(Node no) {
		// Pre-order depth-first search: a matching element is returned before its children, and a
		// non-matching element's whole subtree is searched before its next sibling.
		for (Node filho = no.getFirstChild(); filho != null; filho = filho.getNextSibling()) {
			if (filho instanceof Element) {
				Element elemento = (Element) filho;
				if (elemento.getLocalName().startsWith("inf") && elemento.hasAttribute("Id")) {
					return elemento;
				}
				Element encontrado = elementoComId(filho);
				if (encontrado != null) {
					return encontrado;
				}
			}
		}
		return null;
	}

	private static String texto(Node no, String nome) {
		for (Node filho = no.getFirstChild(); filho != null; filho = filho.getNextSibling()) {
			if (filho instanceof Element) {
				// Returns the trimmed text of the first element with that local name in the same
				// depth-first order, or null when none exists.
				if (nome.equals(filho.getLocalName())) {
					return conteudo(filho).trim();
				}
				String encontrado = texto(filho, nome);
				if (encontrado != null) {
					return encontrado;
				}
			}
		}
		return null;
	}

	/** O texto do elemento (o DOM do XMLBeans nao tem getTextContent). */
	private static String conteudo(Node no) {
		StringBuilder sb = new StringBuilder();
		for (Node filho = no.getFirstChild(); filho != null; filho = filho.getNextSibling()) {
			// Text and CDATA pieces are joined in order and the text of nested elements is
			// included; comments and other node types add nothing.
			if (filho.getNodeType() == Node.TEXT_NODE || filho.getNodeType() == Node.CDATA_SECTION_NODE) {
				sb.append(filho.getNodeValue());
			} else if (filho instanceof Element) {
				sb.append(conteudo(filho));
			}
		}
		return sb.toString();
	}
}
