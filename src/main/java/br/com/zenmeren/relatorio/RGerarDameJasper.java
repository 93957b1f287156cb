package br.com.zenmeren.relatorio;

import br.com.zenmeren.RGerarDame;
import br.com.zenmeren.dame.ConfigDame;
import br.com.zenmeren.util.UCpfCnpj;

import java.io.File;
import java.io.InputStream;
import java.math.BigDecimal;
import java.text.DecimalFormat;
import java.text.DecimalFormatSymbols;
import java.text.SimpleDateFormat;
import java.util.ArrayList;
import java.util.Collections;
import java.util.Date;
import java.util.HashMap;
import java.util.List;
import java.util.Locale;
import java.util.Map;

import net.sf.jasperreports.engine.JRException;
import net.sf.jasperreports.engine.JasperPrint;
import net.sf.jasperreports.engine.JasperReport;

import org.apache.commons.lang3.StringUtils;
import org.apache.log4j.Logger;
import org.apache.xmlbeans.XmlObject;
import org.w3c.dom.Element;
import org.w3c.dom.Node;

/**
 * Base dos geradores Jasper do documento auxiliar: escolhe o modelo e o submodelo (da configuracao por CNPJ
 * do emitente, dos arquivos do construtor ou, sem eles, o modelo padrao em jasper/&lt;nome&gt;.jrxml no
 * classpath), preenche com o bean do documento e le os valores do XML pelos nomes locais dos elementos, o
 * que serve a todas as versoes do leiaute.
 *
 * Parametros do relatorio: SUBREPORT (submodelo compilado), LOGO (caminho do logo) e os da configuracao.
 *
 * @param <T> tipo do XML do documento
 */
public abstract class RGerarDameJasper<T> extends RGerarDame<T> {

	private static final Logger LOG = Logger.getLogger(RGerarDameJasper.class);

	public static final String PASTA_MODELOS = "jasper/";

	public static final String PARAMETRO_SUBREPORT = "SUBREPORT";

	public static final String PARAMETRO_LOGO = "LOGO";

	protected RGerarDameJasper(ConfigDame config) {
		super(config);
	}

	protected RGerarDameJasper(File dame, File subdame, File logo) {
		super(dame, subdame, logo);
	}

	/** Nome do modelo padrao (sem extensao), ex.: danfe_padrao. */
	protected abstract String getNomeModelo();

	/** Nome do submodelo padrao (sem extensao); nulo se o documento nao tem submodelo. */
	protected abstract String getNomeSubmodelo();

	/**
	 * Preenche o modelo do emitente com o bean do documento.
	 */
	protected JasperPrint gerar(Object bean, String cpfCnpjEmitente, File logomarca) {
		// A blank CPF/CNPJ becomes a null key, which is passed to the configuration as is.
		UCpfCnpj cnpj = StringUtils.isNotBlank(cpfCnpjEmitente) ? new UCpfCnpj(cpfCnpjEmitente) : null;
		// With a configuration, the templates are chosen per issuer. Without one, the files given
		// to the constructor are used.
		File arquivoDame = config != null ? config.getDame(cnpj) : dame;
		File arquivoSubdame = config != null ? config.getSubdame(cnpj) : subdame;
		// A chosen file that does not exist falls back to the classpath default inside carregar.
		return gerar(bean, carregar(arquivoDame, getNomeModelo()), carregar(arquivoSubdame, getNomeSubmodelo()), logomarca);
	}

	protected JasperPrint gerar(Object bean, JasperReport modelo, JasperReport submodelo, File logomarca) {
		Map<String, Object> parametros = new HashMap<String, Object>();
		// Configuration parameters go in first, so SUBREPORT and LOGO below override keys of the
		// same name.
		if (config != null && config.getParametros() != null) {
			parametros.putAll(config.getParametros());
		}
		// Always set, even when null, for documents without a subreport.
		parametros.put(PARAMETRO_SUBREPORT, submodelo);
		// A logo passed to this call wins over the constructor's. A path that is not an existing
		// file leaves LOGO out.
		File arquivoLogo = logomarca != null ? logomarca : logo;
		if (arquivoLogo != null && arquivoLogo.isFile()) {
			parametros.put(PARAMETRO_LOGO, arquivoLogo.getAbsolutePath());
		}
		try {
			// The bean is the only record of the data source.
			return RRelatorioJasper.gerarJasperPrint(modelo, parametros, Collections.singletonList(bean));
		} catch (JRException e) {
			throw new IllegalStateException("Falha ao gerar o documento auxiliar: " + e.getMessage(), e);
		}
	}

	/**
	 * O modelo do arquivo dado ou, se nao houver o arquivo, o padrao do classpath; nome nulo: sem modelo.
	 */
	protected JasperReport carregar(File arquivo, String nomePadrao) {
		try {
			if (arquivo != null && arquivo.isFile()) {
				return RRelatorioJasper.carregarRelatorio(arquivo);
			}
			// No file and no default name means no template; this is how a missing subreport is
			// expressed.
			if (nomePadrao == null) {
				return null;
			}
			LOG.debug("Usando o modelo padrao " + nomePadrao);
			// The stream is null when the resource is absent. carregarRelatorio then throws, and
			// the catch below wraps it.
			InputStream in = RGerarDameJasper.class.getClassLoader().getResourceAsStream(PASTA_MODELOS + nomePadrao + ".jrxml");
			try {
				return RRelatorioJasper.carregarRelatorio(in);
			} finally {
				if (in != null) {
					in.close();
				}
			}
		} catch (Exception e) {
			// Every failure, IO and compilation included, surfaces as IllegalStateException naming
			// the file or default name.
			throw new IllegalStateException("Falha ao carregar o modelo " + (arquivo != null ? arquivo : nomePadrao) + ": " + e.getMessage(), e);
		}
	}

	/**
	 * Texto do primeiro elemento no caminho de nomes locais separados por '/', a partir do elemento do XML
	 * (busca em profundidade no primeiro passo); vazio se nao houver.
	 */
	public static String valor(XmlObject xml, String caminho) {
		return xml != null ? valor(xml.getDomNode(), caminho) : "";
	}

	public static String valor(Node no, String caminho) {
		Element elemento = elemento(no, caminho);
		return elemento != null ? texto(elemento).trim() : "";
	}

	/** O texto do no e dos seus descendentes (o DOM do XMLBeans nao tem getTextContent). */
	public static String texto(Node no) {
		if (no.getNodeType() == Node.TEXT_NODE || no.getNodeType() == Node.CDATA_SECTION_NODE) {
			return no.getNodeValue();
		}
		StringBuilder sb = new StringBuilder();
		for (Node filho = no.getFirstChild(); filho != null; filho = filho.getNextSibling()) {
			sb.append(texto(filho));
		}
		return sb.toString();
	}

	/** O primeiro valor nao vazio entre os caminhos. */
	public static String valor(Node no, String... caminhos) {
		for (String caminho : caminhos) {
			String valor = valor(no, caminho);
			// A value that is empty after trimming counts as absent, so the next path is tried.
			if (!valor.isEmpty()) {
				return valor;
			}
		}
		return "";
	}

	public static Element elemento(Node no, String caminho) {
		List<Element> elementos = elementos(no, caminho);
		return elementos.isEmpty() ? null : elementos.get(0);
	}

	/**
	 * Os elementos no caminho: o primeiro passo e procurado em todo o XML abaixo do no; os demais, entre os
	 * filhos.
	 */
	public static List<Element> elementos(Node no, String caminho) {
		List<Element> atuais = new ArrayList<Element>();
		if (no == null) {
			return atuais;
		}
		// Steps compare local names, so namespace prefixes do not matter. For "infProt/nProt", the
		// first infProt found anywhere below is used, then its nProt children.
		String[] passos = caminho.split("/");
		descendentes(no, passos[0], atuais);
		// Stops as soon as a step matches nothing.
		for (int i = 1; i < passos.length && !atuais.isEmpty(); i++) {
			List<Element> proximos = new ArrayList<Element>();
			for (Element atual : atuais) {
				for (Node filho = atual.getFirstChild(); filho != null; filho = filho.getNextSibling()) {
					if (filho instanceof Element && passos[i].equals(filho.getLocalName())) {
						proximos.add((Element) filho);
					}
				}
			}
			atuais = proximos;
		}
		return atuais;
	}

	private static void descendentes(Node no, String nome, List<Element> encontrados) {
		if (no instanceof Element && nome.equals(no.getLocalName())) {
			encontrados.add((Element) no);
			// Does not descend into a match, so a same-named element nested inside it is not
			// collected. Matches in other branches are kept in document order.
			return;
		}
		for (Node filho = no.getFirstChild(); filho != null; filho = filho.getNextSibling()) {
			descendentes(filho, nome, encontrados);
		}
	}

	protected static String formatarData(Date data) {
		// A new formatter per call, since SimpleDateFormat is not thread-safe. It uses the default
		// time zone.
		return data != null ? new SimpleDateFormat("dd/MM/yyyy HH:mm:ss").format(data) : "";
	}

	/** Protocolo de autorizacao com a data, como impresso no documento. */
	protected static String formatarProtocolo(Long nProt, Date dhProt) {
		if (nProt == null) {
			return "";
		}
		// Prints the number, " - " and the formatted date, or only the number when there is no
		// date.
		return dhProt != null ? nProt + " - " + formatarData(dhProt) : String.valueOf(nProt);
	}

	/** Valor decimal do XML com duas casas, no formato brasileiro (1.234,56). */
	protected static String formatarValor(String valor) {
		if (StringUtils.isBlank(valor)) {
			return "";
		}
		try {
			// Parses with a decimal point and prints with Brazilian separators, e.g. "1234.5"
			// becomes "1.234,50". DecimalFormat rounds half-even past two places.
			return new DecimalFormat("#,##0.00", new DecimalFormatSymbols(new Locale("pt", "BR"))).format(new BigDecimal(valor.trim()));
		} catch (NumberFormatException e) {
			// Non-numeric text is returned unchanged.
			return valor;
		}
	}
}
