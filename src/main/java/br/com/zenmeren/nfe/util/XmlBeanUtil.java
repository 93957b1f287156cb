package br.com.zenmeren.nfe.util;

import java.lang.reflect.InvocationTargetException;

import java.math.BigDecimal;
import java.math.RoundingMode;
import java.text.SimpleDateFormat;
import java.util.ArrayList;
import java.util.Base64;
import java.util.Date;
import java.util.List;
import java.util.regex.Matcher;
import java.util.regex.Pattern;

import javax.xml.namespace.QName;

import org.apache.commons.lang3.StringUtils;
import org.apache.xmlbeans.SchemaType;
import org.apache.xmlbeans.StringEnumAbstractBase;
import org.apache.xmlbeans.XmlCursor;
import org.apache.xmlbeans.XmlException;
import org.apache.xmlbeans.XmlObject;
import org.apache.xmlbeans.XmlTokenSource;
import org.apache.xmlbeans.XmlOptions;

import br.com.zenmeren.dfeholder.enums.MODELO_ME;
import br.com.zenmeren.dfeholder.enums.OPERACAO;
import br.com.zenmeren.dfeholder.enums.TIPO_AMBIENTE;
import br.com.zenmeren.dfeholder.enums.TIPO_EMISSAO;
import br.com.zenmeren.dfeholder.enums.VERSAO_ME;
import br.com.zenmeren.dfeholder.util.ChaveAcesso;
import br.com.zenmeren.dfeholder.util.IChaveAcesso;

/**
 * Utilitarios dos documentos XMLBeans (leiautes oficiais e o leiaute proprio "XML Oobj"): texto do xml, digest
 * value, ambiente, montagem da chave de acesso a partir do grupo ide e correcoes do conteudo. Os metodos que
 * leem o documento o percorrem pelos nomes dos elementos, de modo que servem a qualquer versao do leiaute.
 */
public class XmlBeanUtil {

	/**
	 * Prepended by hand, since xmlText with these options never emits a declaration.
	 */
	private static final String DECLARACAO_UTF8 = "<?xml version=\"1.0\" encoding=\"UTF-8\"?>";
	private static final Pattern PADRAO_DECLARACAO = Pattern.compile("^\\s*<\\?xml[^>]*\\?>");
	private static final Pattern PADRAO_VERSAO = Pattern.compile("versao\\s*=\\s*[\"']([^\"']+)[\"']");
	private static final Pattern PADRAO_MOD = Pattern.compile("<(?:\\w+:)?mod>\\s*(\\d{2})\\s*</(?:\\w+:)?mod>");
	/**
	 * Named entities other than these five, such as &nbsp;, are escaped too. "A & B &amp; C"
	 * becomes "A &amp; B &amp; C".
	 */
	private static final Pattern PADRAO_E_COMERCIAL = Pattern.compile("&(?!(amp|lt|gt|quot|apos|#\\d+|#x[0-9a-fA-F]+);)");
	/**
	 * Lazy match, so each Signature block is handled on its own. Only the unprefixed tag name is
	 * recognised.
	 */
	private static final Pattern PADRAO_ASSINATURA = Pattern.compile("<Signature[\\s>].*?</Signature>", Pattern.DOTALL);
	/**
	 * Matches the fragment \.[0-9]{n} or \.[0-9]{n,m} inside a schema pattern. Group 1 is the
	 * first number, so {1,2} gives 1.
	 */
	private static final Pattern PADRAO_CASAS_DECIMAIS = Pattern.compile("\\\\\\.\\[0-9\\]\\{(\\d+)(?:,(\\d+))?\\}");

	public XmlBeanUtil() {
	}

	/**
	 * Versao do leiaute do documento pelo atributo versao e pelo modelo (elemento mod) do xml; sem modelo, NF-e.
	 */
	public VERSAO_ME determinarVersaoPreferidaFromXml(String xml) {
		// Both values come from regex matches on the raw text and the first match wins. The versao
		// may belong to an outer envelope rather than the document.
		MODELO_ME modelo = MODELO_ME.fromString(lerModeloXmlQualquer(xml));
		return VERSAO_ME.from(lerVersaoXmlQualquer(xml), modelo != null ? modelo : MODELO_ME.NFE, OPERACAO.ENVIO);
	}

	private static XmlOptions opcoes() {
		XmlOptions opts = new XmlOptions();
		// Namespaces are declared once at the root, and the default namespace avoids element
		// prefixes.
		opts.setSaveAggressiveNamespaces();
		opts.setUseDefaultNamespace();
		opts.setCharacterEncoding("UTF-8");
		return opts;
	}

	/** Texto do xml do objeto, sem declaracao, com o namespace padrao (sem prefixo) declarado uma so vez. */
	public static String xmlText(XmlObject xmlObject) {
		return xmlObject == null ? null : xmlObject.xmlText(opcoes());
	}

	/** O mesmo, para um documento visto apenas como fonte de xml (XmlTokenSource). */
	public static String xmlText(XmlTokenSource xml) {
		return xml == null ? null : xml.xmlText(opcoes());
	}

	/** @param comDeclaracao precede o texto da declaracao xml UTF-8 */
	public static String xmlText(XmlObject xmlObject, boolean comDeclaracao) {
		return xmlText(xmlObject, comDeclaracao, false);
	}

	/**
	 * @param comDeclaracao precede o texto da declaracao xml UTF-8
	 * @param indentar quebra as linhas e indenta os elementos
	 */
	public static String xmlText(XmlObject xmlObject, boolean comDeclaracao, boolean indentar) {
		if (xmlObject == null) {
			return null;
		}
		XmlOptions opts = opcoes();
		if (indentar) {
			opts.setSavePrettyPrint();
		}
		String texto = xmlObject.xmlText(opts);
		return comDeclaracao ? DECLARACAO_UTF8 + texto : texto;
	}

	/** Texto do xml do elemento com a propria tag (o xmlText de um elemento so traz o conteudo). */
	public static String tagXmlText(XmlObject xmlObject) {
		if (xmlObject == null) {
			return null;
		}
		XmlOptions opts = opcoes();
		opts.setSaveOuter();
		return xmlObject.xmlText(opts);
	}

	/** O documento processado (proc) com a declaracao xml UTF-8. */
	public static String procToString(XmlObject proc) {
		return proc == null ? null : DECLARACAO_UTF8 + xmlText(proc);
	}

	/** Digest value em Base64. */
	public static String getDigestValue(byte[] digestValue) {
		return digestValue == null ? null : Base64.getEncoder().encodeToString(digestValue);
	}

	/** Bytes do digest value em Base64. */
	public static byte[] getBytesDigestValue(String digestValue) {
		// The MIME decoder accepts Base64 with embedded line breaks.
		return StringUtils.isBlank(digestValue) ? null : Base64.getMimeDecoder().decode(digestValue.trim());
	}

	/** Tira os espacos das pontas e os espacos e quebras de linha entre as tags. */
	public static String trimXml(String xml) {
		return trimXml(xml, true);
	}

	/**
	 * @param entreTags tambem remove os espacos e quebras de linha entre as tags; sem ele, so as pontas e o BOM
	 */
	public static String trimXml(String xml, boolean entreTags) {
		if (xml == null) {
			return null;
		}
		String s = StringUtils.removeStart(xml, "\uFEFF").trim();
		// Whitespace-only text between tags is also removed: "<x> </x>" becomes "<x></x>".
		return entreTags ? s.replaceAll(">\\s+<", "><") : s;
	}

	/** Poe (ou troca por) a declaracao xml com codificacao UTF-8. */
	public static String ajustarXmlDeclParaUtf8(String xml) {
		if (xml == null) {
			return null;
		}
		String s = StringUtils.removeStart(xml, "\uFEFF");
		Matcher m = PADRAO_DECLARACAO.matcher(s);
		// Only a declaration at the very start is replaced, whatever encoding it named.
		return m.find() ? DECLARACAO_UTF8 + s.substring(m.end()) : DECLARACAO_UTF8 + s;
	}

	/** Troca por &amp;amp; os "&" que nao iniciam uma entidade. */
	public static String escapeEComercial(String texto) {
		return texto == null ? null : PADRAO_E_COMERCIAL.matcher(texto).replaceAll("&amp;");
	}

	/** Tira as quebras de linha e a indentacao que a assinatura digital poe dentro do grupo Signature. */
	public static String removerIndentacoesAssinatura(String xml) {
		if (xml == null) {
			return null;
		}
		Matcher m = PADRAO_ASSINATURA.matcher(xml);
		StringBuffer sb = new StringBuffer();
		while (m.find()) {
			// &#13; is the carriage-return character reference. Whitespace inside the text nodes
			// of the signature is kept.
			String assinatura = m.group().replace("&#13;", "").replaceAll("[\\r\\n]", "").replaceAll(">\\s+<", "><");
			// quoteReplacement keeps any "$" or "\" in the signature literal.
			m.appendReplacement(sb, Matcher.quoteReplacement(assinatura));
		}
		m.appendTail(sb);
		return sb.toString();
	}

	/** Atributo "versao" do primeiro elemento que o tenha. */
	public static String lerVersaoXmlQualquer(String xml) {
		if (xml == null) {
			return null;
		}
		Matcher m = PADRAO_VERSAO.matcher(xml);
		return m.find() ? m.group(1) : null;
	}

	/** Codigo do modelo (elemento "mod") do xml. */
	public static String lerModeloXmlQualquer(String xml) {
		if (xml == null) {
			return null;
		}
		// Only exactly two digits are accepted as a model code.
		Matcher m = PADRAO_MOD.matcher(xml);
		return m.find() ? m.group(1) : null;
	}

	/** O documento tipado pelos tipos XMLBeans carregados (NFeDocument, EnviNFeDocument ...). */
	public static XmlObject parseToNfeDocument(String xml) throws XmlException {
		return XmlObject.Factory.parse(xml);
	}

	public static TIPO_AMBIENTE getAmbiente(StringEnumAbstractBase tpAmb) {
		return tpAmb == null ? null : TIPO_AMBIENTE.fromValue(tpAmb.toString());
	}

	/** tpAmb do leiaute da NF-e 1.10 (pacote nfe). */
	public static br.inf.portalfiscal.nfe.TAmb.Enum getAmbiente(TIPO_AMBIENTE ambiente) {
		return ambiente == null ? null : br.inf.portalfiscal.nfe.TAmb.Enum.forString(ambiente.getValueString());
	}

	public static TIPO_EMISSAO getTipoEmissao(StringEnumAbstractBase tpEmis) {
		return tpEmis == null ? null : TIPO_EMISSAO.fromValue(tpEmis.toString());
	}

	/** tpAmb do leiaute proprio (XML Oobj). */
	public static br.com.zenmeren.nfe.TAmb.Enum getAmbienteOobj(TIPO_AMBIENTE ambiente) {
		return ambiente == null ? null : br.com.zenmeren.nfe.TAmb.Enum.forString(ambiente.getValueString());
	}

	public static br.inf.portalfiscal.nfe2_00.TAmb.Enum getAmbienteNfe2(TIPO_AMBIENTE ambiente) {
		return ambiente == null ? null : br.inf.portalfiscal.nfe2_00.TAmb.Enum.forString(ambiente.getValueString());
	}

	public static br.inf.portalfiscal.mdfe.TAmb.Enum getAmbienteMdfe(TIPO_AMBIENTE ambiente) {
		return ambiente == null ? null : br.inf.portalfiscal.mdfe.TAmb.Enum.forString(ambiente.getValueString());
	}

	/** Endereco em uma linha: logradouro, numero, complemento, bairro, municipio - UF. */
	public static String getEnderecoUmaLinha(XmlObject endereco) {
		if (endereco == null) {
			return null;
		}
		List<String> partes = new ArrayList<String>();
		for (String campo : new String[] { "xLgr", "nro", "xCpl", "xBairro", "xMun" }) {
			String valor = getTexto(endereco, campo);
			if (StringUtils.isNotBlank(valor)) {
				partes.add(valor.trim());
			}
		}
		String linha = StringUtils.join(partes, ", ");
		String uf = getTexto(endereco, "UF");
		return StringUtils.isNotBlank(uf) ? linha + " - " + uf.trim() : linha;
	}

	/**
	 * Completa as casas decimais dos valores numericos cujo tipo no schema exige um numero fixo de casas (ex.:
	 * "10" num campo TDec_1302 vira "10.00").
	 */
	public static void corrigirDecimais(XmlObject xmlObject) throws NoSuchMethodException, IllegalAccessException, InvocationTargetException {
		if (xmlObject == null) {
			return;
		}
		XmlCursor cursor = xmlObject.newCursor();
		try {
			while (cursor.hasNextToken()) {
				// Only element starts are examined. Attribute values are never corrected.
				if (cursor.toNextToken() != XmlCursor.TokenType.START) {
					continue;
				}
				XmlObject obj = cursor.getObject();
				SchemaType tipo = obj == null ? null : obj.schemaType();
				// Skips elements that have neither simple content nor a simple type. && binds
				// tighter than ||.
				if (tipo == null || tipo.getContentType() != SchemaType.SIMPLE_CONTENT && tipo.getSimpleVariety() == SchemaType.NOT_SIMPLE) {
					continue;
				}
				String valor = cursor.getTextValue();
				int casas = casasDecimais(tipo, valor);
				if (casas > 0) {
					// A value with more decimals than the pattern allows is rounded: "1.005" with
					// 2 places becomes "1.01".
					String corrigido = new BigDecimal(valor.trim()).setScale(casas, RoundingMode.HALF_UP).toPlainString();
					cursor.setTextValue(corrigido);
				}
			}
		} finally {
			cursor.dispose();
		}
	}

	/** Casas a completar: o valor e numerico, nao atende os padroes do tipo e o padrao pede n casas. */
	private static int casasDecimais(SchemaType tipo, String valor) {
		// Signs other than "-", exponents and blanks return 0, so the value is left as it is.
		if (valor == null || !valor.trim().matches("-?\\d+(\\.\\d+)?")) {
			return 0;
		}
		// Walks up the derived types until a builtin one. The first type that has patterns
		// decides.
		for (SchemaType t = tipo; t != null && !t.isBuiltinType(); t = t.getBaseType()) {
			String[] padroes = t.getPatterns();
			if (padroes == null || padroes.length == 0) {
				continue;
			}
			for (String padrao : padroes) {
				if (valor.trim().matches(padrao)) {
					return 0;
				}
			}
			for (String padrao : padroes) {
				Matcher m = PADRAO_CASAS_DECIMAIS.matcher(padrao);
				if (m.find()) {
					return Integer.parseInt(m.group(1));
				}
			}
			// A type with patterns but no decimal fragment ends the search with no correction.
			return 0;
		}
		return 0;
	}

	/**
	 * Chave de acesso montada do grupo ide e do emitente do documento (infNFe, infCte, infMDFe ou o proprio
	 * documento): cUF, AAMM, CNPJ/CPF, mod, serie, numero e, se houver, tpEmis e codigo numerico, com o digito
	 * verificador calculado quando a chave fica completa. Com codigo numerico de 9 digitos (leiautes antigos) a
	 * chave nao leva o tpEmis.
	 */
	public static String montarChaveAcesso(XmlObject infDoc) {
		StringBuilder sb = new StringBuilder(montarChaveAcessoParcial(infDoc));
		XmlObject ide = getIde(infDoc);
		String cNF = getCodigoNumerico(ide);
		String tpEmis = getTexto(ide, "tpEmis");
		// A 9-digit code marks the old layout. Complete keys are 34 + 1 + 8 = 43 or 34 + 9 = 43
		// digits before the check digit.
		boolean semTpEmis = cNF != null && cNF.trim().length() == 9;
		if (StringUtils.isNotBlank(tpEmis) && !semTpEmis) {
			sb.append(tpEmis.trim());
		}
		if (StringUtils.isNotBlank(cNF)) {
			sb.append(StringUtils.leftPad(cNF.trim(), semTpEmis ? 9 : 8, '0'));
		}
		// Any other length, for example a missing cNF, returns the digits without a check digit.
		if (sb.length() == ChaveAcesso.TAMANHO - 1) {
			sb.append(ChaveAcesso.calculaDigitoVerificador(sb.toString()));
		}
		return sb.toString();
	}

	/** Como montarChaveAcesso, sempre com o tpEmis (1, normal, se faltar) e o codigo numerico de 8 digitos. */
	public static String montarChaveAcessoComTpEmis(XmlObject infDoc) {
		StringBuilder sb = new StringBuilder(montarChaveAcessoParcial(infDoc));
		XmlObject ide = getIde(infDoc);
		String tpEmis = getTexto(ide, "tpEmis");
		sb.append(StringUtils.isNotBlank(tpEmis) ? tpEmis.trim() : String.valueOf(TIPO_EMISSAO.SEFAZ_NORMAL.getValue()));
		String cNF = getCodigoNumerico(ide);
		if (StringUtils.isNotBlank(cNF)) {
			// Longer codes keep their last 8 digits: "012345678" becomes "12345678".
			sb.append(StringUtils.right(StringUtils.leftPad(cNF.trim(), 8, '0'), 8));
		}
		if (sb.length() == ChaveAcesso.TAMANHO - 1) {
			sb.append(ChaveAcesso.calculaDigitoVerificador(sb.toString()));
		}
		return sb.toString();
	}

	/** cUF + AAMM + CNPJ/CPF do emitente + mod + serie + numero (34 digitos). */
	public static String montarChaveAcessoParcial(XmlObject infDoc) {
		XmlObject ide = getIde(infDoc);
		if (ide == null) {
			throw new IllegalArgumentException("Documento sem o grupo ide");
		}
		String data = StringUtils.defaultIfBlank(getTexto(ide, "dhEmi"), getTexto(ide, "dEmi"));
		// Positions 2-3 and 5-6 of YYYY-MM give YYMM. A date shorter than 7 characters throws
		// StringIndexOutOfBoundsException.
		String aamm = data == null ? "" : data.trim().substring(2, 4) + data.trim().substring(5, 7);
		XmlObject emit = getFilho(getInf(infDoc), "emit");
		String doc = StringUtils.defaultIfBlank(getTexto(emit, "CNPJ"), getTexto(emit, "CPF"));
		String numero = StringUtils.defaultIfBlank(getTexto(ide, "nNF"),
				StringUtils.defaultIfBlank(getTexto(ide, "nCT"), getTexto(ide, "nMDF")));
		// Lengths: cUF 2, AAMM 4, document 14, mod 2, serie 3, numero 9. That totals 34 only when
		// cUF, date and mod are present, since missing ones add nothing. An 11-digit CPF is
		// left-padded to 14.
		return new StringBuilder(StringUtils.trimToEmpty(getTexto(ide, "cUF"))).append(aamm)
				.append(StringUtils.leftPad(StringUtils.trimToEmpty(doc), 14, '0'))
				.append(StringUtils.trimToEmpty(getTexto(ide, "mod")))
				.append(StringUtils.leftPad(StringUtils.trimToEmpty(getTexto(ide, "serie")), 3, '0'))
				.append(StringUtils.leftPad(StringUtils.trimToEmpty(numero), 9, '0')).toString();
	}

	public static String calculaDigitoVerificador(String chave) {
		return ChaveAcesso.calculaDigitoVerificador(chave);
	}

	/**
	 * Codigo numerico derivado da chave parcial (a mesma chave parcial da sempre o mesmo codigo).
	 *
	 * @param chaveSemTipoEmissao leiaute antigo, sem tpEmis na chave e com codigo de 9 digitos
	 */
	public static String gerarCodigoNumericoHash(ChaveAcesso chaveParcial, boolean chaveSemTipoEmissao) {
		return new ChaveAcesso(chaveParcial.getNoMask(), chaveSemTipoEmissao ? VERSAO_ME.NFE_1_10 : null)
				.gerarCodigoNumericoHash();
	}

	/**
	 * Completa a chave parcial (sem codigo numerico): tpEmis normal se faltar, codigo numerico derivado da chave e
	 * digito verificador.
	 */
	public static ChaveAcesso gerarChaveAcessoCompleta(ChaveAcesso chaveParcial) {
		String parcial = chaveParcial.getNoMask();
		// The key is cut to the partial length plus the tpEmis digit, discarding any existing code
		// and check digit. A key shorter than TAMANHO_PARCIAL throws at the substring.
		if (parcial.length() == ChaveAcesso.TAMANHO_PARCIAL) {
			parcial = parcial + TIPO_EMISSAO.SEFAZ_NORMAL.getValue();
		}
		ChaveAcesso chave = new ChaveAcesso(parcial.substring(0, ChaveAcesso.TAMANHO_PARCIAL + 1), chaveParcial.getVersao());
		chave.setCodigoNumerico(chave.gerarCodigoNumericoHash());
		return chave;
	}

	/** Nome do arquivo do documento processado: chave + "-procNFe" (ou procCTe, procMDFe ...) [+ ".xml"]. */
	public static String getNomeProc(IChaveAcesso chaveAcesso, boolean comExtensao) {
		MODELO_ME modelo = chaveAcesso.getModelo();
		String nome = chaveAcesso.getNoMask() + "-proc" + (modelo != null ? modelo.getDescricaoSimpl() : "DFe");
		return comExtensao ? nome + ".xml" : nome;
	}

	public static String getNomeProc(IChaveAcesso chaveAcesso) {
		return getNomeProc(chaveAcesso, true);
	}

	/** Nome do arquivo do evento processado: "procEvento" + tipo + data e hora do evento + chave + ".xml". */
	public static String getNomeProcEvento(Long tipoEvento, Date dhEvento, String chaveAcesso) {
		// SimpleDateFormat is not thread-safe, hence a new one per call. It uses the JVM default
		// time zone.
		return "procEvento" + tipoEvento + new SimpleDateFormat("yyyyMMddHHmmss").format(dhEvento) + chaveAcesso + ".xml";
	}

	// navegacao pelos nomes dos elementos

	/** O grupo de informacoes do documento (infNFe, infCte, infMDFe) ou o proprio objeto. */
	private static XmlObject getInf(XmlObject doc) {
		// An object with a direct ide child is already the information group.
		if (doc == null || getFilho(doc, "ide") != null) {
			return doc;
		}
		XmlCursor c = doc.newCursor();
		try {
			if (c.toFirstChild()) {
				do {
					String nome = c.getName().getLocalPart();
					// The first child named inf* is returned even if an ide-bearing sibling
					// follows it.
					if (nome.startsWith("inf")) {
						return c.getObject();
					}
					if (getFilhoCursor(c, "ide") != null) {
						return getInf(c.getObject());
					}
				} while (c.toNextSibling());
			}
		} finally {
			c.dispose();
		}
		return doc;
	}

	private static XmlObject getFilhoCursor(XmlCursor c, String nome) {
		// A separate cursor keeps the caller's position unchanged during the loop over siblings.
		XmlCursor filho = c.newCursor();
		try {
			return filho.toFirstChild() && procurar(filho, nome) ? filho.getObject() : null;
		} finally {
			filho.dispose();
		}
	}

	private static XmlObject getIde(XmlObject doc) {
		return getFilho(getInf(doc), "ide");
	}

	private static String getCodigoNumerico(XmlObject ide) {
		return StringUtils.defaultIfBlank(getTexto(ide, "cNF"),
				StringUtils.defaultIfBlank(getTexto(ide, "cCT"), getTexto(ide, "cMDF")));
	}

	/**
	 * Tests the current element and then its following siblings, leaving the cursor on the match.
	 */
	private static boolean procurar(XmlCursor c, String nome) {
		do {
			QName q = c.getName();
			if (q != null && nome.equals(q.getLocalPart())) {
				return true;
			}
		} while (c.toNextSibling());
		return false;
	}

	private static XmlObject getFilho(XmlObject pai, String nome) {
		if (pai == null) {
			return null;
		}
		XmlCursor c = pai.newCursor();
		try {
			return c.toFirstChild() && procurar(c, nome) ? c.getObject() : null;
		} finally {
			c.dispose();
		}
	}

	private static String getTexto(XmlObject pai, String nome) {
		XmlObject filho = getFilho(pai, nome);
		if (filho == null) {
			return null;
		}
		XmlCursor c = filho.newCursor();
		try {
			// The text value concatenates all descendant text of the child.
			return c.getTextValue();
		} finally {
			c.dispose();
		}
	}
}
