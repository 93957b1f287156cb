/*
 * Turns boleto data carried in a custom XML text with a "<boletos>" tag into Jasper printouts,
 * keyed by a document id, optionally tied to an NF-e. One entry path takes an NF-e XmlObject, or
 * message text parsed into one, and reads the emitter CNPJ, the carrier CNPJ/CPF and the access
 * key from its serialised text. The other path receives those three values as plain strings. Both
 * paths parse the boletos through getBoletos, check that the value inside the barcode matches the
 * document value, build barcode images, and fill the configured jasper with a one-element
 * EnvBoleto list. Resource paths are resolved lazily by loadPathResource, and a parse failure is
 * retried once after the XML is normalised.
 */
package br.com.zenmeren.me.impressao;

import br.com.zenmeren.me.entidade.EBoleto;
import br.com.zenmeren.me.impressao.exception.ImpressaoException;
import br.com.zenmeren.model.entidades.support.PropertyConfiguration;
import br.com.zenmeren.model.xml.wrapper.support.XmlBeanUtil;
import br.com.zenmeren.nfe.util.DameUtil;
import br.com.zenmeren.relatorio.RRelatorioJasper;
import br.com.zenmeren.util.Arquivo;
import br.com.zenmeren.util.Numero;
import br.com.zenmeren.util.exception.BindingException;
import br.com.zenmeren.util.xml.Dom4JUtil;
import br.inf.portalfiscal.nfe.NFeDocument;
import br.inf.portalfiscal.nfe.TNFe;
import br.inf.portalfiscal.nfe2_00.NfeProcDocument;

import java.io.File;
import java.io.FileInputStream;
import java.io.FileNotFoundException;
import java.io.IOException;
import java.io.InputStream;
import java.util.ArrayList;
import java.util.Collections;
import java.util.HashMap;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Map;

import net.sf.jasperreports.engine.JasperPrint;

import org.apache.commons.collections.CollectionUtils;
import org.apache.commons.io.FilenameUtils;
import org.apache.commons.lang.StringEscapeUtils;
import org.apache.commons.lang3.StringUtils;
import org.apache.xmlbeans.XmlException;
import org.apache.xmlbeans.XmlObject;
import org.dom4j.DocumentException;
import org.dom4j.Element;
import org.slf4j.Logger;
import org.slf4j.LoggerFactory;

/**
 * Classe responsavel pela geracao dos Boletos
 * 
 */
public class GeradorBoleto implements GeradorDocumentoImpresso {

	private static final Logger LOG = LoggerFactory
			.getLogger(GeradorBoleto.class);
	/**
	 * Separador usado entre o texto e os possiveis multiplos boletos contidos
	 * em um xml de boletos
	 */

	private static final String REGEX_INFORMATION_SEPARATOR_ONE_UTF8 = "(\u001F)|(&#x1F;)";

	/**
	 * getTipoConteudoCustomizado returns the boleto content type; subclasses can override that
	 * method to report another one.
	 */
	public static final String TIPO_CONTEUDO_CUSTOM_BOLETO = "tpcustom-boleto";
	public static final String TIPO_CONTEUDO_CUSTOM_OOBJ = "tpcustom-oobj";
	public static final String TIPO_CONTEUDO_CUSTOM_TXT = "tpcustom-txt";
	/**
	 * These are the report parameter names: the logo path goes to the boleto jasper through
	 * montarParametros, and the image path goes to the extra-page jasper through
	 * geraJasperAdicional.
	 */
	private static final String CAMINHO_LOGOMARCA = "caminhoLogomarca";
	private static final String CAMINHO_IMG_ADICIONAL = "caminhoImagem";
	/**
	 * This path is relative, so loadPathResource resolves it against the classpath, or copies it
	 * to a temporary file when it sits inside a jar.
	 */
	private static final String RESOURCE_COM_IMAGEM_ADICIONAL = "resources/a4_com_imagem.jasper";
	protected static final String BOLETOS_PROPERTIES = "boletos";
	/**
	 * The three paths stay null until a constructor or setter fills them; the jasper and logo
	 * getters then fall back to PropertyConfiguration. pathImgAdicional has no fallback, so while
	 * it is unset no extra image page is produced.
	 */
	private String pathLogo;
	private String pathJasper;
	private String pathImgAdicional;
	/**
	 * caminho da imagem informativa adicionada junto aos boletos
	 */
	private String pathInformativoBoleto;


	/**
	 * Leaves every path null, so the configured defaults are read on first use.
	 */
	public GeradorBoleto() {}
	
	public GeradorBoleto(String pathJasper, String pathLogo) {
		this.pathJasper = pathJasper;
		this.pathLogo = pathLogo;
	}

	void setPathJasper(String pathJasper) {
		this.pathJasper = pathJasper;
	}

	void setPathLogo(String pathLogo) {
		this.pathLogo = pathLogo;
	}
	
	void setPathImgAdicional(String pathImgAdicional) {
		this.pathImgAdicional = pathImgAdicional;
	}

	public String getJasperPadrao() {
		return PropertyConfiguration.BOLETO_PATH_JASPER.getValue();
	}
	
	private String getPathJasperBoleto() {
		// The default is cached in the field on first call, so this instance does not see later
		// changes to the configuration.
		if (this.pathJasper == null) {
			this.pathJasper = getJasperPadrao();
		}
		return pathJasper;
	}
	
	private String getPathImgAdicional() {
		return this.pathImgAdicional;
	}
	
	private String getPathJasperAdicional() {
		return RESOURCE_COM_IMAGEM_ADICIONAL;
	}
	
	public String getLogoPadrao() {
		return PropertyConfiguration.BOLETO_PATH_LOGO.getValue();
	}

	private String getPathLogo() {
		// Same lazy caching as the jasper path: the configured logo is read once and then kept.
		if (pathLogo == null)
			pathLogo = getLogoPadrao();
		return pathLogo;
	}

	/**
	 * @return tipo de conteudo definido para fazer a interpretacao dos dados
	 *         customizados
	 */
	protected String getTipoConteudoCustomizado() {
		return GeradorBoleto.TIPO_CONTEUDO_CUSTOM_BOLETO;
	}

	public String getPathInformativoBoleto() {
		return pathInformativoBoleto;
	}

	public void setPathInformativoBoleto(String pathInformativoBoleto) {
		this.pathInformativoBoleto = pathInformativoBoleto;
	}

	/**
	 * Metodo que serve para validar o tipo do xmlObject passado para geracao
	 * pra evitar erro quando ele for diferente do esperado
	 */
	protected boolean isXmlObjectReconhecido(XmlObject xmlObject) {
		// instanceof is false for null, so a missing object also counts as unrecognised, and
		// isDadosVazios then skips generation entirely.
		if (xmlObject instanceof NFeDocument
				|| xmlObject instanceof TNFe
				|| xmlObject instanceof NfeProcDocument
				|| xmlObject instanceof br.inf.portalfiscal.nfe3_10.NFeDocument
				|| xmlObject instanceof br.inf.portalfiscal.nfe3_10.TNFe
				|| xmlObject instanceof br.inf.portalfiscal.nfe4_00.NFeDocument
				|| xmlObject instanceof br.inf.portalfiscal.nfe4_00.TNFe
				|| xmlObject instanceof br.inf.portalfiscal.nfe4_00.NfeProcDocument) {
			return true;
		}
		return false;
	}

	@Override
	public Map<String, JasperPrint> gerarDocumentos(String tipo, String xml,
			XmlObject xmlObject) throws ImpressaoException, BoletoComDadosInvalidosException {
		// Starts with zero retries and no Pix payload.
		return this.gerarBoletos(tipo, xml, xmlObject, 0, null);
	}

	@Override
	public Map<String, JasperPrint> gerarDocumentos(String tipo, String xml,
			String xmlMensagemEletronica, String dadosPix) throws ImpressaoException, BoletoComDadosInvalidosException {
		// Only messages containing an "<NFe" tag are parsed. The unit separator, raw or as an
		// entity, is removed first because it sits between the text and the boletos. If parsing
		// fails, getXmlObject returns null, which later fails the recognised-type check and yields
		// an empty map.
		if (xmlMensagemEletronica != null
				&& xmlMensagemEletronica.contains("<NFe")) {
			String dados = xmlMensagemEletronica.replaceAll(
					REGEX_INFORMATION_SEPARATOR_ONE_UTF8, "");

			XmlObject txml = getXmlObject(dados);
			return this.gerarBoletos(tipo, xml, txml, 0, dadosPix);
		}

		// A message without an NF-e yields an empty, mutable map rather than null.
		return new HashMap<String, JasperPrint>();
	}
	
	private Map<String, JasperPrint> gerarBoletos(String tipo, String xml,
			XmlObject xmlObject,int nrTentativas, String dadosPix) throws ImpressaoException, BoletoComDadosInvalidosException{
		
		// LinkedHashMap keeps insertion order, so callers see the informative page first, then the
		// boletos in list order, then the additional image.
		Map<String, JasperPrint> map = new LinkedHashMap<String, JasperPrint>();
		
		// Generation needs a recognised NF-e object, non-blank XML, and the literal substring
		// "<boletos>"; otherwise the map comes back empty.
		if (!isDadosVazios(xml, xmlObject)) {
			if (xml != null && xml.contains("<boletos>")) {
				extrairDadosXmlBoleto(map, tipo, xml, xmlObject, nrTentativas, dadosPix);
			}
		}
		return map;
	}

	private void extrairDadosXmlBoleto(Map<String, JasperPrint> map,
			String tipo, String xml, XmlObject xmlObject, int nrTentativas, String dadosPix) throws ImpressaoException, BoletoComDadosInvalidosException {
		try {
			List<EBoleto> boletos = getBoletos(xml);
			if (CollectionUtils.isEmpty(boletos)) {
				return;
			}
			
			// The same Pix payload is set on every boleto in the list.
			if (StringUtils.isNotEmpty(dadosPix)) {
				boletos.stream().forEach(eBoleto -> eBoleto.setQrCodePix(dadosPix));
			}
			
			// The three calls run in this order to set the page order. Each extra page is added
			// only when its path resolves, and failures there are logged, not thrown.
			geraJasperAdicional(map, BoletoTipoResource.INFORMATIVO_BOLETO);
			gerarJasperPrintBoleto(xml, xmlObject, map, boletos);
			geraJasperAdicional(map, BoletoTipoResource.BOLETO_IMAGEM_ADICIONAL);
			
		} catch (BindingException e) {
			throw new ImpressaoException(e);
		} catch (DocumentException e) {
			// A retry happens once: the first failure arrives with 0, recurses with 1, and a
			// second DocumentException on the normalised text becomes an ImpressaoException.
			if (nrTentativas >= 1)
				throw new ImpressaoException(e);
			nrTentativas++;
			LOG.warn(
					"Falha ao parsear XML para Document, tentarei normalizar o XML, tentativa {} ",
					nrTentativas, e);
			// Recovery unescapes XML entities, strips the unit separator (raw U+001F or the entity
			// &#x1F;) and trims, then restarts from gerarBoletos so the "<boletos>" check runs
			// again on the new text.
			xml = normalizaXmlConteudo(xml);
			xml = xml.replaceAll(REGEX_INFORMATION_SEPARATOR_ONE_UTF8,
					"");
			xml = XmlBeanUtil.trimXml(xml);
			map.putAll(gerarBoletos(tipo, xml, xmlObject, nrTentativas, dadosPix));
		}
	}

	/**
	 * A true result means "skip". The object is checked before the text so an unknown type is
	 * logged even when the XML is blank.
	 */
	private boolean isDadosVazios(String xml, XmlObject xmlObject) {
		if (!isXmlObjectReconhecido(xmlObject)) {
			LOG.info("Objeto XML nao reconhecido. Nao gerarei boleto");
			return true;
		}
		if (StringUtils.isBlank(xml)) {
			LOG.info("XML nao possui conteudo. Nao gerarei boleto");
			return true;
		}
		return false;

	}
	
	protected void gerarJasperPrintBoleto(String xml, XmlObject xmlObject,
			Map<String, JasperPrint> map, List<EBoleto> boletos) throws BoletoComDadosInvalidosException {
		for (int i = 0; i < boletos.size(); i++) {
			LOG.info("Gerando boleto {}", i+1 );
			EBoleto eboleto = boletos.get(i);
			// The position is stored on the boleto before rendering, so the report can tell
			// boletos of the same XML apart.
			eboleto.setIndiceBoleto(i);
			JasperPrint boletoGerado = gerarBoleto(eboleto, xml, xmlObject);
			String id = getIdentificacaoDocumento(eboleto);
			// Duplicate numbers get the list index appended: two boletos numbered "12" at
			// positions 0 and 1 become "boleto-12" and "boleto-12-1".
			if (map.containsKey(id)) {
				id = id + "-" + i;
			}
			map.put(id, boletoGerado);
		}
	}
	
	/**
	 * Only XML entities are unescaped, e.g. "&lt;" becomes "<"; nothing else is changed.
	 */
	String normalizaXmlConteudo(String xmlConteudo) {
		xmlConteudo = StringEscapeUtils.unescapeXml(xmlConteudo);
		
		return xmlConteudo;
	}

	protected String getIdentificacaoDocumento(EBoleto eboleto) {
		String nbol = eboleto.getNumeroDocumento();
		// A missing number gets a random integer from 0 to 9999, for example 0.4321 becomes
		// "boleto-4321". Slashes and backslashes become hyphens, so "12/3" gives "boleto-12-3".
		nbol = nbol == null ? Integer.toString((int) (Math.random() * 10000L))
				: nbol.replaceAll("[\\\\/]", "-");
		return new StringBuilder("boleto-").append(nbol).toString();
	}

	protected XmlObject getXmlObject(String xmlMensagemEletronica) {
		try {
			// Parse errors are logged and swallowed, so callers must handle a null result.
			return XmlBeanUtil.parseToNfeDocument(xmlMensagemEletronica);
		} catch (IllegalArgumentException e) {
			LOG.error("Paramatros ilegais para converter a mensagem", e);
		} catch (XmlException e) {
			LOG.error("Nao foi possivel converter a mensagem", e);
		}
		return null;
	}

	/**
	 * Monta um mapa com valores dos parametros para o relatorio do boleto
	 * 
	 * @return mapa contendo os parametros
	 */
	protected final Map<String, Object> montarParametros() {
		// Only the logo path is passed in; it is null when the logo cannot be resolved.
		Map<String, Object> params = new HashMap<String, Object>();
		// Pega caminho da logomarca
		String pathCompletoLogo = this
				.loadPathResource(BoletoTipoResource.BOLETO_LOGO);
		// Inclui parametro com a imagem da logo a ser usada
		params.put(CAMINHO_LOGOMARCA, pathCompletoLogo);

		return params;

	}
	
	/**
	 * Metodo que verifica se devem ser gerados os boletos ou nao
	 * 
	 * @param: lista de boletos
	 * @return: true se devem ser gerados e false se nao
	 */
	protected boolean devoGerarBoletos(List<EBoleto> boletos){	
		//caso lista so tenha 1 boleto e ele possua o atributo 'som. comprovante' como True, nenhum boleto deve ser gerado
		if(boletos.size() == 1 && boletos.get(0).isSomenteComprovante()){
			return false;
		}
		
		return true;
	}

	/**
	 * Gera o boleto usando o jasper de boleto configurado
	 */
	protected JasperPrint gerarBoleto(EBoleto eboleto, String xmlCustom,
			XmlObject xmlObject) throws BoletoComDadosInvalidosException {
		// Each call opens a new stream, which may be null if the jasper path cannot be resolved or
		// read.
		InputStream boletoJasper = this
				.loadJasper(BoletoTipoResource.BOLETO_JASPER);
		return gerarBoleto(eboleto, xmlCustom, xmlObject, boletoJasper);
	}

	protected JasperPrint gerarBoleto(EBoleto eboleto, String xmlCustom,
			XmlObject xmlObject, InputStream boletoJasper) throws BoletoComDadosInvalidosException {
		xmlCustom = normalizaXmlConteudo(xmlCustom);

		EnvBoleto env = new EnvBoleto();
		// NF-e fields are filled and the value is validated before the bean is built, so a
		// mismatch throws before any report is filled.
		preencherPropriedadesComunsBoleto(eboleto, xmlObject);
		env.setBoleto(eboleto);
		env.setXmlCustom(xmlCustom);
		env.setXmlObject(xmlObject);

		List<EnvBoleto> listaBean = new ArrayList<EnvBoleto>();
		listaBean.add(env);

		Map<String, Object> params = montarParametros();
		// The data source is a single EnvBoleto, so each JasperPrint holds exactly one boleto.
		JasperPrint jp = RRelatorioJasper.gerarJasperPrint(boletoJasper, params,
				listaBean);
		return jp;
	}
	
	protected final void preencherPropriedadesComunsBoleto(EBoleto eboleto,
			XmlObject xmlObject) throws BoletoComDadosInvalidosException {
		// With a null object the NF-e fields are left as they are, but value validation and
		// barcode images still run.
		if (xmlObject != null) {
			eboleto.setCnpjEmitente(getCnpjEmitenteXml(xmlObject));
			eboleto.setCnpjTransportador(getCnpjTransportador(xmlObject));
			eboleto.setChaveAcesso(getChaveAcesso(xmlObject));
			// The extra barcode encodes the access key concatenated with the carrier's CNPJ or
			// CPF, as plain string concatenation.
			eboleto.setCodigoBarrasChImagem(DameUtil.geraCodigoBarras(eboleto.getChaveAcesso() + eboleto.getCnpjTransportador()));
		}
				
		// Characters 9 to 18 of the barcode are the ten-digit value field that is compared with
		// the document value.
		if (!isValorDocumentoIgualCodigoBarras(eboleto)) {
			throw new BoletoComDadosInvalidosException(String.format(
					"Valor do documento (%s) difere do valor no codigo de barras (%s)!",
					eboleto.getValorDuplicata(),
					eboleto.getCodigoBarras().substring(9, 19)));
		}

		setImagensCodigoBarras(eboleto);
	}
	
	/**
	 * Returns null and leaves the map unchanged when the resource path is blank. Any exception is
	 * logged and swallowed, so a broken extra page never stops the boletos.
	 */
	private JasperPrint geraJasperAdicional(Map<String, JasperPrint> map, GeradorDocumentoImpresso.BoletoTipoResource tipoBoleto) {
		String pathImagem = this.loadPathResource(tipoBoleto);

		if (StringUtils.isBlank(pathImagem)) {
			return null;
		}

		try {
			// The singleton map is copied into a HashMap so the parameter map passed to the report
			// is mutable.
			Map<String, Object> params = new HashMap<>(Collections.singletonMap(CAMINHO_IMG_ADICIONAL, pathImagem));
			InputStream jasperInput = this.loadJasper(BoletoTipoResource.BOLETO_JASPER_ADICIONAL);
			// Passes no bean list, so the page is driven only by the image path parameter.
			JasperPrint jasper = RRelatorioJasper.gerarJasperPrint(jasperInput, params, null);
			LOG.info("{} adicionado com sucesso!", tipoBoleto);
			if (jasper != null) {
				// The entry is keyed by the enum constant's name, so at most one page of each kind
				// is stored.
				map.put(tipoBoleto.toString(), jasper);
			}
			return jasper;
		} catch (Exception e) {
			LOG.error("Falha ao gerar " + tipoBoleto, e);
			return null;
		}
	}

	private String getPathResource(GeradorDocumentoImpresso.BoletoTipoResource tipoResource) {
		switch (tipoResource) {
		case BOLETO_JASPER:
			return getPathJasperBoleto();
		case BOLETO_LOGO:
			return getPathLogo();
		case BOLETO_JASPER_ADICIONAL:
			return getPathJasperAdicional();
		case BOLETO_IMAGEM_ADICIONAL:
			return getPathImgAdicional();
		case INFORMATIVO_BOLETO:
			return getPathInformativoBoleto();
		default:
			// Reached only for enum constants without a branch above.
			throw new IllegalArgumentException(
					String.format("Resource do tipo %s desconhecido", tipoResource));
		}
	}
	
	private String criaArquivoTemporario(String path) throws IOException {
		// Only the file name is kept: a path ending in "app.jar!/resources/logo.png" becomes
		// "logo.png", which is read from "/resources/" on the classpath and copied into a temp
		// file with prefix "logo" and suffix ".png".
		String fileName = FilenameUtils.getName(path);
		String extensao = "." + FilenameUtils.getExtension(fileName);

		File tmp = Arquivo.createTempFile(FilenameUtils.getBaseName(fileName), extensao);
		Arquivo.trackFile(tmp);
		Arquivo.salvarArquivoBinario(tmp, Arquivo.getInputStreamRelativoClasspath("/resources/" + fileName));
		return tmp.getAbsolutePath();
	}
	
	private String loadPathResource(GeradorDocumentoImpresso.BoletoTipoResource tipoResource) {
		// Blank paths give null. Absolute paths are returned as is, without an existence check.
		// Relative paths are resolved on the classpath. Any lookup or copy error is logged and
		// null is returned.
		String path = this.getPathResource(tipoResource);
		LOG.debug("Caminho {} encontrado {}", tipoResource, path);

		if (StringUtils.isBlank(path)) {
			return null;
		}
		try {
			File file = new File(path);
			if (!file.isAbsolute()) {
				path = Arquivo.getArquivoRelativoClasspath(path).getAbsolutePath();

				// A path containing ".jar!" points inside an archive and cannot be opened as a
				// plain file, so it is copied out first.
				if (path.contains(".jar!")) {
					LOG.debug("{} foi encontrado(a) dentro de jar, criando arquivo temporario", tipoResource);
					path = criaArquivoTemporario(path);
				}
			}
			LOG.info("{} encontrado(a) no caminho: {}", tipoResource, path);
			return path;
		} catch (FileNotFoundException e) {
			LOG.error("Nao consegui encontrar o {} no caminho especificado: {}", tipoResource, path, e);
		} catch (IOException e) {
			LOG.error("Falhar ao criar arquivo temporario {}", path, e);
		}
		return null;
	}
	
	/**
	 * The returned stream is not closed here; it is handed to the report filler. Null means the
	 * path was blank or the file could not be opened.
	 */
	protected final InputStream loadJasper (GeradorDocumentoImpresso.BoletoTipoResource tipoResource) {
		String pathCompletoJasper = this.loadPathResource(tipoResource);
		if(StringUtils.isBlank(pathCompletoJasper)) {
			return null;
		}
			try {
				InputStream jasper = null;

				File fileJasper = new File(pathCompletoJasper);
				if (fileJasper.isAbsolute())
					jasper = new FileInputStream(fileJasper);
				else
					jasper = Arquivo.getInputStreamRelativoClasspath(pathCompletoJasper);
				return jasper;
			} catch (IOException e) {
				LOG.error(
						"Falha ao ler arquivo jasper: " + e.getMessage(), e);
			}
		
		return null;

	}

	private boolean isValorDocumentoIgualCodigoBarras(EBoleto eboleto) {

		// With no barcode or no document value there is nothing to compare, so validation passes.
		if (StringUtils.isBlank(eboleto.getCodigoBarras())
				|| StringUtils.isBlank(eboleto.getValorDuplicata())) {
			return true;
		}
		String valorCodBarras = eboleto.getCodigoBarras().substring(9, 19);

		// For "1.234,56": the value parses to 1234.56, and times 100 rounds to 123456, formatted
		// with the ten-digit pattern and compared with the barcode slice. Rounding absorbs float
		// error, for example 0.29*100 = 28.999999999999996 rounds to 29.
		double valorDocumento = getValorDuplicataAsDouble(eboleto.getValorDuplicata());
		String valorDocumentoFormatado = Numero.formatar(
				Math.round(valorDocumento * 100), "0000000000");
		return valorCodBarras.equals(valorDocumentoFormatado);
	}
	
	private double getValorDuplicataAsDouble(String valor) {
		String valorFormatted = valor;
		// A comma marks Brazilian format: dots are thousand separators and are removed, then the
		// comma becomes the decimal point, so "1.234,56" becomes "1234.56". Without a comma the
		// text is parsed as is. A non-numeric value throws NumberFormatException.
		if (valor.contains(",")) {
			valorFormatted = valorFormatted.replaceAll("\\.", "").replace(",", ".");
		}
		return Double.parseDouble(valorFormatted);
	}

	@SuppressWarnings("resource")
	private void setImagensCodigoBarras(EBoleto eboleto) {
		// Each of the three images is built only when it is missing and its source text is
		// non-blank. The flag records whether this call built any image, so it stays false when
		// all images were already set.
		boolean isCodigoBarrasConfigurado = false;
		if (eboleto.getCodigoBarrasImagem() == null) {
			if (StringUtils.isNotBlank(eboleto.getCodigoBarras())) {
				// The main barcode uses the boleto-specific generator; the formatted and receipt
				// codes use the generic one.
				InputStream imgCodBarras = DameUtil.geraCodigoBarrasBoleto(eboleto.getCodigoBarras());
				eboleto.setCodigoBarrasImagem(imgCodBarras);
				isCodigoBarrasConfigurado = true;
			} else {
				LOG.info("Atributo 'codigoBarras' esta vazio e nao sera configurado");
			}
				
		}

		if (eboleto.getCodigoBarrasFormatadoImagem() == null) {
			if (StringUtils.isNotBlank(eboleto.getCodigoBarrasFormatado())) {
				InputStream imgCodBarras = DameUtil.geraCodigoBarras(eboleto.getCodigoBarrasFormatado());
				eboleto.setCodigoBarrasFormatadoImagem(imgCodBarras);
				isCodigoBarrasConfigurado = true;
			} else {
				LOG.info("Atributo 'codigoBarrasFormatado' esta vazio e nao sera configurado");
			}
		}
		
		if (eboleto.getCodigoBarrasComprovanteImagem() == null) {
			if (StringUtils.isNotBlank(eboleto.getCodigoBarrasComprovante())) {
				InputStream imgCodBarras = DameUtil.geraCodigoBarras(eboleto.getCodigoBarrasComprovante());
				eboleto.setCodigoBarrasComprovanteImagem(imgCodBarras);
				isCodigoBarrasConfigurado = true;
			} else {
				LOG.info("Atributo 'codigoBarrasComprovante' esta vazio e nao sera configurado");
			}
		}
		if (!isCodigoBarrasConfigurado) {
			LOG.warn("Nenhum codigo de barras foi configurado! Verifique se o boleto foi gerado corretamente");
		}
		
	}

	private String getCnpjTransportador(XmlObject xmlObject) {
		
		// The search runs on the serialised text with the literal "nfe:" prefix, so it finds
		// nothing if the text uses another prefix. A CNPJ is preferred and a CPF is the fallback;
		// with no transporta block, both lookups return null.
		String transporta = StringUtils.substringBetween(xmlObject.xmlText(), "<nfe:transporta>", "</nfe:transporta>");
		String cnpjCpf = null;
		if (StringUtils.isNotEmpty(transporta)) {
			cnpjCpf = StringUtils.substringBetween(transporta, "<nfe:CNPJ>", "</nfe:CNPJ>");
		}
		if (StringUtils.isNotEmpty(cnpjCpf)) {
			return cnpjCpf;
		}
		
		return StringUtils.substringBetween(transporta, "<nfe:CPF>", "</nfe:CPF>");
	}
	

	private String getChaveAcesso(XmlObject xml) {
		// Takes the first Id attribute in the serialised text and drops its first three
		// characters. An NF-e Id of "NFe" plus the 44-digit key yields the key.
		String id = StringUtils.substringBetween(xml.xmlText(), "Id=\"","\"");
		return id.substring(3);
	}

	private String getCnpjEmitenteXml(XmlObject xml) {
		// Unlike the carrier lookup there is no CPF fallback: an emitter without a CNPJ, or
		// without an emit block, gives null.
		String emit = StringUtils.substringBetween(xml.xmlText(),
				"<nfe:emit>", "</nfe:emit>");
		String cnpj = null;
		if (StringUtils.isNotEmpty(emit)) {
			cnpj = StringUtils.substringBetween(emit,
					"<nfe:CNPJ>", "</nfe:CNPJ>");
		}
		return cnpj;

	}

	@Override
	public Map<String, JasperPrint> gerarDocumentos(String tipo, String xml,
			String xmlMensagemEletronica) throws ImpressaoException, BoletoComDadosInvalidosException {
		if (xmlMensagemEletronica != null
				&& xmlMensagemEletronica.contains("<NFe")) {
			String dados = xmlMensagemEletronica.replaceAll(
					REGEX_INFORMATION_SEPARATOR_ONE_UTF8, "");

			XmlObject txml = getXmlObject(dados);
			// Delegates to the XmlObject overload, so this path never carries Pix data.
			return this.gerarDocumentos(tipo, xml, txml);
		}

		return new HashMap<String, JasperPrint>();
	}

	@Override
	public Map<String, JasperPrint> gerarDocumentos(String tipo, String xmlCustom,
			String emitente, String transportador, String chaveAcesso)
			throws ImpressaoException, BoletoComDadosInvalidosException {
		// Starts the retry count at zero, as in the XmlObject path.
		return this.gerarBoletos(tipo, xmlCustom, emitente, transportador, chaveAcesso, 0);
	}

	private Map<String, JasperPrint> gerarBoletos(String tipo, String xmlCustom,
			String emitente, String transportador, String chaveAcesso, int nrTentativas)
			throws ImpressaoException, BoletoComDadosInvalidosException {

		Map<String, JasperPrint> map = new LinkedHashMap<String, JasperPrint>();

		// No NF-e type check here: non-empty text with the literal "<boletos>" tag is enough.
		if (StringUtils.isNotEmpty(xmlCustom) && xmlCustom.contains("<boletos>")) {
			extrairDadosXmlBoleto(map, tipo, xmlCustom, emitente, transportador, chaveAcesso, nrTentativas);
		}
		return map;
	}

	private void extrairDadosXmlBoleto(Map<String, JasperPrint> map,
			String tipo, String xml, String emitente, String transportador, String chaveAcesso,
			int nrTentativas) throws ImpressaoException, BoletoComDadosInvalidosException {
		try {
			List<EBoleto> boletos = getBoletos(xml);
			if (CollectionUtils.isEmpty(boletos)) {
				return;
			}

			// Unlike the XmlObject path, no informative page is added before the boletos; only the
			// additional image page follows them.
			gerarJasperPrintBoleto(xml, emitente, transportador, chaveAcesso, map, boletos);
			geraJasperAdicional(map, BoletoTipoResource.BOLETO_IMAGEM_ADICIONAL);

		} catch (BindingException e) {
			throw new ImpressaoException(e);
		} catch (DocumentException e) {
			// Same single retry as the other path: a second parse failure after normalisation
			// becomes an ImpressaoException.
			if (nrTentativas >= 1)
				throw new ImpressaoException(e);
			nrTentativas++;
			LOG.warn(
					"Falha ao parsear XML para Document, tentarei normalizar o XML, tentativa {} ",
					nrTentativas, e);
			xml = normalizaXmlConteudo(xml);
			xml = xml.replaceAll(REGEX_INFORMATION_SEPARATOR_ONE_UTF8,
					"");
			xml = XmlBeanUtil.trimXml(xml);
			map.putAll(gerarBoletos(tipo, xml, emitente, transportador, chaveAcesso, nrTentativas));
		}
	}

	private List<EBoleto> getBoletos(String xml) throws DocumentException, BindingException {
		// Parsing here is what can raise the DocumentException that the callers retry. A document
		// without a boletos tag gives an empty list.
		Element elementBoletos = Dom4JUtil.findTag(xml, "boletos");
		if (elementBoletos == null) {
			// The empty list is immutable, but callers return as soon as the list is empty, before
			// any boleto is modified.
			return Collections.emptyList();
		}

		List<EBoleto> boletos = EBoleto.xmlUnbind(xml);
		if (!devoGerarBoletos(boletos)) {
			LOG.info("Nao devo gerar boletos. Finalizando geracao de boletos");
			return Collections.emptyList();
		}
		LOG.info("Quantidades de boletos identificados: {}", boletos.size());
		return boletos;
	}

	protected void gerarJasperPrintBoleto(String xml, String emitente, String transportador,
			String chaveAcesso, Map<String, JasperPrint> map, List<EBoleto> boletos)
			throws BoletoComDadosInvalidosException {
		for (int i = 0; i < boletos.size(); i++) {
			LOG.info("Gerando boleto {}...", i+1 );
			EBoleto eboleto = boletos.get(i);
			eboleto.setIndiceBoleto(i);
			// The three NF-e values are used exactly as received, with no parsing of an XmlObject.
			JasperPrint boletoGerado = gerarBoleto(eboleto, xml, emitente, transportador, chaveAcesso);
			String id = getIdentificacaoDocumento(eboleto);
			if (map.containsKey(id)) {
				id = id + "-" + i;
			}
			map.put(id, boletoGerado);
			LOG.info("Boleto {} gerado!", i+1 );
		}
	}

	protected JasperPrint gerarBoleto(EBoleto eboleto, String xmlCustom,
			String emitente, String transportador, String chaveAcesso)
			throws BoletoComDadosInvalidosException {
		xmlCustom = normalizaXmlConteudo(xmlCustom);

		eboleto.setCnpjEmitente(emitente);
		eboleto.setCnpjTransportador(transportador);
		eboleto.setChaveAcesso(chaveAcesso);
		// The access key and carrier are concatenated as strings, the same way the XmlObject path
		// builds this barcode.
		eboleto.setCodigoBarrasChImagem(DameUtil.geraCodigoBarras(chaveAcesso + transportador));

		if (!isValorDocumentoIgualCodigoBarras(eboleto)) {
			throw new BoletoComDadosInvalidosException(String.format(
					"Valor do documento (%s) difere do valor no codigo de barras (%s)!",
					eboleto.getValorDuplicata(),
					eboleto.getCodigoBarras().substring(9, 19)));
		}

		// Images are built only after validation passes, and the jasper stream is opened after
		// that.
		setImagensCodigoBarras(eboleto);

		EnvBoleto env = new EnvBoleto();
		env.setBoleto(eboleto);
		env.setXmlCustom(xmlCustom);

		List<EnvBoleto> listaBean = new ArrayList<EnvBoleto>();
		listaBean.add(env);

		InputStream boletoJasper = this
				.loadJasper(BoletoTipoResource.BOLETO_JASPER);
		Map<String, Object> params = montarParametros();
		JasperPrint jp = RRelatorioJasper.gerarJasperPrint(boletoJasper, params,
				listaBean);
		return jp;
	}
	

	/**
	 * Each EnvBoleto is one row of the report's bean data source, bundling the boleto, the
	 * unescaped custom XML and, in the XmlObject path, the NF-e object.
	 */
	public static class EnvBoleto {
		/**
		 * Eboleto a ser gerado
		 */
		private EBoleto boleto;

		/**
		 * XML com os dados customizados do boleto
		 * 
		 */
		private String xmlCustom;

		/**
		 * Objeto XmlObject com os dados da nota
		 */
		private XmlObject xmlObject;

		/**
		 * @return the xmlCustom
		 */
		public String getXmlCustom() {
			return xmlCustom;
		}

		/**
		 * @param xmlCustom
		 *            the xmlCustom to set
		 */
		public void setXmlCustom(String xmlCustom) {
			this.xmlCustom = xmlCustom;
		}

		public XmlObject getXmlObject() {
			return xmlObject;
		}

		public void setXmlObject(XmlObject xmlObject) {
			this.xmlObject = xmlObject;
		}

		/**
		 * @return the eboleto
		 */
		public EBoleto getBoleto() {
			return boleto;
		}

		/**
		 * @param eboleto
		 *            the eboleto to set
		 */
		public void setBoleto(EBoleto boleto) {
			this.boleto = boleto;
		}

		public String getCodBarras() {
			// Returns null when there is no boleto or no barcode. An odd-length code gets a
			// leading zero, so 47 digits become 48 and "123" becomes "0123".
			return this.boleto != null && this.boleto.getCodigoBarras() != null ? makeEven(boleto.getCodigoBarras()) : null;
		}

		private String makeEven(String str) {
			if (str.length() % 2 != 0) {
				str = "0" + str;
			}
			return str;
		}
	}
}
