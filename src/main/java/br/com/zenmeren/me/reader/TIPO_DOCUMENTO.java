/*
 * Recognizes fiscal XML by its root element and reads its layout version without parsing it.
 * identificaTipoDocumento and identificaVersao both start from inicioElementoRaiz, which skips the
 * prolog; the first then compares the root name with each constant's roots, and the second looks
 * for a versao attribute. Each constant carries a stored code, a model, an operation and a private
 * Categoria, and the is-methods classify by category or operation. fromValue maps a stored code
 * back to a constant.
 */
package br.com.zenmeren.me.reader;

import java.util.Arrays;
import java.util.List;
import java.util.regex.Matcher;
import java.util.regex.Pattern;

import br.com.zenmeren.dfeholder.enums.MODELO_ME;
import br.com.zenmeren.dfeholder.enums.OPERACAO;

import org.apache.commons.lang3.StringUtils;
import org.w3c.dom.Document;
import org.w3c.dom.Element;
import org.w3c.dom.Node;
import org.w3c.dom.NodeList;

/**
 * Tipos de documento XML tratados pelo motor, reconhecidos pelo elemento raiz do XML. O codigo e o
 * valor gravado no banco (historico de entregas, retornos de distribuicao).
 */
public enum TIPO_DOCUMENTO {

	/**
	 * Has no roots, so it is only returned as the fallback of identificaTipoDocumento and is never
	 * matched.
	 */
	DESCONHECIDO(0, "Desconhecido", null, null, Categoria.OUTRO),

	ENVI_NFE(1, "Lote de envio de NF-e", MODELO_ME.NFE, OPERACAO.ENVIO, Categoria.ENVI, "enviNFe"),
	NFE(2, "NF-e", MODELO_ME.NFE, OPERACAO.ENVIO, Categoria.DFE, "NFe"),
	/**
	 * Constants that list versions use the array constructor; the varargs-only constructor leaves
	 * the version list empty, which makes isVersaoSuportada accept any version.
	 */
	PROC_NFE(3, "NF-e processada", MODELO_ME.NFE, OPERACAO.ENVIO, Categoria.PROC_DFE, new String[] { "nfeProc" },
			"1.10", "2.00", "3.10", "4.00"),
	CANC_NFE(4, "Pedido de cancelamento de NF-e", MODELO_ME.NFE, OPERACAO.CANCELAMENTO, Categoria.PEDIDO, "cancNFe"),
	PROC_CANC_NFE(5, "Cancelamento de NF-e processado", MODELO_ME.NFE, OPERACAO.CANCELAMENTO, Categoria.PROC_CANCELAMENTO,
			new String[] { "procCancNFe" }, "1.07", "2.00"),
	INUT_NFE(6, "Pedido de inutilizacao de NF-e", MODELO_ME.NFE, OPERACAO.INUTILIZACAO, Categoria.PEDIDO, "inutNFe"),
	/**
	 * Root names are compared exactly, so both spellings are listed; the first constant whose list
	 * contains the root wins.
	 */
	PROC_INUT_NFE(7, "Inutilizacao de NF-e processada", MODELO_ME.NFE, OPERACAO.INUTILIZACAO, Categoria.PROC_INUTILIZACAO,
			"procInutNFe", "ProcInutNFe"),
	ENV_EVENTO_NFE(8, "Lote de eventos de NF-e", MODELO_ME.NFE, OPERACAO.EVENTO, Categoria.ENVI, "envEvento"),
	EVENTO_NFE(9, "Evento de NF-e", MODELO_ME.NFE, OPERACAO.EVENTO, Categoria.DFE, "evento"),
	PROC_EVENTO_NFE(10, "Evento de NF-e processado", MODELO_ME.NFE, OPERACAO.EVENTO, Categoria.PROC_EVENTO,
			new String[] { "procEventoNFe" }, "1.00"),

	ENVI_CTE(11, "Lote de envio de CT-e", MODELO_ME.CTE, OPERACAO.ENVIO, Categoria.ENVI, "enviCTe"),
	CTE(12, "CT-e", MODELO_ME.CTE, OPERACAO.ENVIO, Categoria.DFE, "CTe"),
	PROC_CTE(13, "CT-e processado", MODELO_ME.CTE, OPERACAO.ENVIO, Categoria.PROC_DFE, new String[] { "cteProc" },
			"1.04", "2.00", "3.00", "4.00"),
	PROC_CANC_CTE(14, "Cancelamento de CT-e processado", MODELO_ME.CTE, OPERACAO.CANCELAMENTO, Categoria.PROC_CANCELAMENTO,
			new String[] { "procCancCTe" }, "1.04"),
	PROC_INUT_CTE(15, "Inutilizacao de CT-e processada", MODELO_ME.CTE, OPERACAO.INUTILIZACAO, Categoria.PROC_INUTILIZACAO,
			"procInutCTe"),
	/**
	 * Category DFE with operation EVENTO, so isDFe and isEvento are true and isAutorizacao is
	 * false.
	 */
	EVENTO_CTE(16, "Evento de CT-e", MODELO_ME.CTE, OPERACAO.EVENTO, Categoria.DFE, "eventoCTe"),
	PROC_EVENTO_CTE(17, "Evento de CT-e processado", MODELO_ME.CTE, OPERACAO.EVENTO, Categoria.PROC_EVENTO,
			new String[] { "procEventoCTe" }, "2.00", "3.00", "4.00"),

	ENVI_MDFE(18, "Lote de envio de MDF-e", MODELO_ME.MDFE, OPERACAO.ENVIO, Categoria.ENVI, "enviMDFe"),
	MDFE(19, "MDF-e", MODELO_ME.MDFE, OPERACAO.ENVIO, Categoria.DFE, "MDFe"),
	PROC_MDFE(20, "MDF-e processado", MODELO_ME.MDFE, OPERACAO.ENVIO, Categoria.PROC_DFE, new String[] { "mdfeProc" },
			"1.00", "3.00"),
	EVENTO_MDFE(21, "Evento de MDF-e", MODELO_ME.MDFE, OPERACAO.EVENTO, Categoria.DFE, "eventoMDFe"),
	PROC_EVENTO_MDFE(22, "Evento de MDF-e processado", MODELO_ME.MDFE, OPERACAO.EVENTO, Categoria.PROC_EVENTO,
			new String[] { "procEventoMDFe" }, "1.00", "3.00"),

	DIST_DFE(23, "Pedido de distribuicao de DF-e", MODELO_ME.NFE, null, Categoria.OUTRO, "distDFeInt"),
	RET_DIST_DFE(24, "Retorno de distribuicao de DF-e", MODELO_ME.NFE, null, Categoria.OUTRO, "retDistDFeInt"),
	RES_NFE(25, "Resumo de NF-e", MODELO_ME.NFE, OPERACAO.ENVIO, Categoria.OUTRO, "resNFe"),
	RES_EVENTO(26, "Resumo de evento", MODELO_ME.NFE, OPERACAO.EVENTO, Categoria.OUTRO, "resEvento"),

	/**
	 * Category CFE is outside every proc category, so isProc is false for both CF-e types.
	 */
	CFE(27, "CF-e SAT", MODELO_ME.SAT_CFE, OPERACAO.ENVIO, Categoria.CFE, "CFe"),
	CFE_CANC(28, "Cancelamento de CF-e SAT", MODELO_ME.SAT_CFE, OPERACAO.CANCELAMENTO, Categoria.CFE, "CFeCanc"),

	/**
	 * PROC_NFSE makes isProc true while isProcDFe stays false.
	 */
	ABRASF_NFSE(29, "NFS-e ABRASF", MODELO_ME.NFSE, OPERACAO.ENVIO, Categoria.PROC_NFSE, "CompNfse", "Nfse"),
	ABRASF_LOTE_NFSE(30, "Lote de RPS ABRASF", MODELO_ME.NFSE, OPERACAO.ENVIO, Categoria.ENVI, "EnviarLoteRpsEnvio",
			"EnviarLoteRpsSincronoEnvio"),
	/**
	 * Has no roots, so only fromValue with code 31 can produce this constant.
	 */
	MIDAS_NFSE(31, "NFS-e Midas", MODELO_ME.NFSE, OPERACAO.ENVIO, Categoria.PROC_NFSE);

	private enum Categoria {
		ENVI, DFE, PROC_DFE, PEDIDO, PROC_CANCELAMENTO, PROC_INUTILIZACAO, PROC_EVENTO, PROC_NFSE, CFE, OUTRO
	}

	/** Primeiro elemento do XML, depois da declaracao, de comentarios e de instrucoes. */
	private static final Pattern PADRAO_RAIZ = Pattern.compile("<\\s*(?:[\\w.-]+:)?([\\w.-]+)[\\s/>]");

	/**
	 * Needs whitespace before versao, so an attribute such as xversao is not taken; single and
	 * double quotes are both accepted, and callers trim the captured value.
	 */
	private static final Pattern PADRAO_VERSAO = Pattern.compile("\\sversao\\s*=\\s*[\"']([^\"']*)[\"']");

	/**
	 * Codes 0 to 31 are each used once; fromValue returns the constant whose code is equal.
	 */
	private final Integer codigo;
	private final String descricao;
	private final MODELO_ME modelo;
	private final OPERACAO operacao;
	private final Categoria categoria;
	private final List<String> raizes;
	private final List<String> versoesSuportadas;

	private TIPO_DOCUMENTO(int codigo, String descricao, MODELO_ME modelo, OPERACAO operacao, Categoria categoria,
			String... raizes) {
		this(codigo, descricao, modelo, operacao, categoria, raizes, new String[0]);
	}

	private TIPO_DOCUMENTO(int codigo, String descricao, MODELO_ME modelo, OPERACAO operacao, Categoria categoria,
			String[] raizes, String... versoesSuportadas) {
		this.codigo = codigo;
		this.descricao = descricao;
		this.modelo = modelo;
		this.operacao = operacao;
		this.categoria = categoria;
		this.raizes = Arrays.asList(raizes);
		this.versoesSuportadas = Arrays.asList(versoesSuportadas);
	}

	public Integer getCodigo() {
		return codigo;
	}

	public String getDescricao() {
		return descricao;
	}

	public MODELO_ME getModelo() {
		return modelo;
	}

	public OPERACAO getOperacao() {
		return operacao;
	}

	public boolean isDesconhecido() {
		return this == DESCONHECIDO;
	}

	public boolean isReconhecido() {
		return !isDesconhecido();
	}

	/**
	 * Versao de leiaute aceita para este tipo; sem lista de versoes, qualquer uma.
	 */
	public boolean isVersaoSuportada(String versao) {
		// StringUtils.trim maps null to null, which the list never contains, so null is rejected
		// whenever versions are listed. Example: " 4.00 " trims to "4.00" and matches PROC_NFE.
		return versoesSuportadas.isEmpty() || versoesSuportadas.contains(StringUtils.trim(versao));
	}

	/** Documento processado: com o protocolo (ou o retorno) do fisco junto. */
	public boolean isProc() {
		return isProcDFe() || isProcCancelamento() || isProcEventoDFe() || isProcInutilizacao()
				|| categoria == Categoria.PROC_NFSE;
	}

	public boolean isNotProc() {
		return !isProc();
	}

	/** DF-e autorizado com o protocolo (nfeProc, cteProc, mdfeProc). */
	public boolean isProcDFe() {
		return categoria == Categoria.PROC_DFE;
	}

	public boolean isProcAutorizacao() {
		return isProcDFe();
	}

	public boolean isProcCancelamento() {
		return categoria == Categoria.PROC_CANCELAMENTO;
	}

	public boolean isProcEventoDFe() {
		return categoria == Categoria.PROC_EVENTO;
	}

	public boolean isProcInutilizacao() {
		return categoria == Categoria.PROC_INUTILIZACAO;
	}

	public boolean isEnviDFe() {
		return categoria == Categoria.ENVI;
	}

	/** DF-e assinado, sem o protocolo. */
	public boolean isDFe() {
		return categoria == Categoria.DFE;
	}

	public boolean isEvento() {
		return operacao == OPERACAO.EVENTO;
	}

	public boolean isCancelamento() {
		return operacao == OPERACAO.CANCELAMENTO;
	}

	public boolean isAutorizacao() {
		// True only for NFE, PROC_NFE, CTE, PROC_CTE, MDFE and PROC_MDFE, the DFE or PROC_DFE
		// constants whose operation is ENVIO.
		return operacao == OPERACAO.ENVIO && (isProcDFe() || isDFe());
	}

	public boolean isCfe() {
		return categoria == Categoria.CFE;
	}

	public static TIPO_DOCUMENTO fromValue(Integer codigo) {
		for (TIPO_DOCUMENTO tipo : values()) {
			// A null code matches nothing, and an unknown code returns null rather than
			// DESCONHECIDO.
			if (tipo.codigo.equals(codigo)) {
				return tipo;
			}
		}
		return null;
	}

	/**
	 * Tipo do documento pelo elemento raiz do XML; {@link #DESCONHECIDO} quando nao reconhecido.
	 */
	public static TIPO_DOCUMENTO identificaTipoDocumento(String xml) {
		String raiz = getElementoRaiz(xml);
		// A null XML, no root element, or a root the pattern cannot read all give DESCONHECIDO.
		if (raiz == null) {
			return DESCONHECIDO;
		}
		for (TIPO_DOCUMENTO tipo : values()) {
			if (tipo.raizes.contains(raiz)) {
				return tipo;
			}
		}
		return DESCONHECIDO;
	}

	/**
	 * Versao do leiaute: o atributo versao do elemento raiz ou, na falta dele, o primeiro atributo
	 * versao do documento.
	 */
	public static String identificaVersao(String xml) {
		if (xml == null) {
			return null;
		}
		int inicio = inicioElementoRaiz(xml);
		if (inicio < 0) {
			return null;
		}
		// The search region runs from the root's '<' up to just before its first '>', so only the
		// root's own attributes are seen there; fimRaiz is -1 when no '>' follows.
		int fimRaiz = xml.indexOf('>', inicio);
		Matcher m = PADRAO_VERSAO.matcher(xml);
		if (fimRaiz > 0 && m.region(inicio, fimRaiz).find()) {
			return m.group(1).trim();
		}
		// Fallback: the first versao anywhere from the root onward. Example: for a root without
		// the attribute whose first descendant is <infNFe versao="4.00">, the result is "4.00". An
		// empty attribute yields "", not null.
		m = PADRAO_VERSAO.matcher(xml);
		return m.find(inicio) ? m.group(1).trim() : null;
	}

	/**
	 * Como {@link #identificaVersao(String)}, lendo o documento ja interpretado.
	 */
	public static String identificaVersao(Document document, String xml) {
		if (document != null && document.getDocumentElement() != null) {
			String versao = procurarVersao(document.getDocumentElement());
			if (versao != null) {
				return versao;
			}
		}
		return identificaVersao(xml);
	}

	private static String procurarVersao(Element elemento) {
		// Checks the element before its children, and children in document order, stopping at the
		// first hit, so a root attribute beats any descendant; only when no element has versao
		// does the string scan run.
		if (elemento.hasAttribute("versao")) {
			return elemento.getAttribute("versao").trim();
		}
		NodeList filhos = elemento.getChildNodes();
		for (int i = 0; i < filhos.getLength(); i++) {
			Node filho = filhos.item(i);
			if (filho.getNodeType() == Node.ELEMENT_NODE) {
				String versao = procurarVersao((Element) filho);
				if (versao != null) {
					return versao;
				}
			}
		}
		return null;
	}

	private static String getElementoRaiz(String xml) {
		int inicio = inicioElementoRaiz(xml);
		if (inicio < 0) {
			return null;
		}
		Matcher m = PADRAO_RAIZ.matcher(xml);
		// The match must start exactly at the root's '<', so a later tag cannot stand in for it; a
		// prefix such as ns2: is dropped from the captured name.
		return m.find(inicio) && m.start() == inicio ? m.group(1) : null;
	}

	/** Posicao do "<" do elemento raiz, pulando declaracao, comentarios, instrucoes e DOCTYPE. */
	private static int inicioElementoRaiz(String xml) {
		if (xml == null) {
			return -1;
		}
		int i = 0;
		while (true) {
			// Trace for <?xml version="1.0"?><!-- c --><nfeProc>: the '?' branch jumps past ?>,
			// the comment branch jumps past -->, and the next '<' is followed by 'n', so its index
			// is returned.
			i = xml.indexOf('<', i);
			if (i < 0 || i + 1 >= xml.length()) {
				return -1;
			}
			char c = xml.charAt(i + 1);
			if (c == '?') {
				i = fimDe(xml, "?>", i);
			} else if (xml.startsWith("<!--", i)) {
				i = fimDe(xml, "-->", i);
			} else if (c == '!') {
				i = fimDe(xml, ">", i);
			} else {
				return i;
			}
			// An unterminated declaration, comment or DOCTYPE ends the search with -1.
			if (i < 0) {
				return -1;
			}
		}
	}

	/**
	 * Returns the index just past the terminator, where the next indexOf('<') resumes, or -1 when
	 * the terminator is absent.
	 */
	private static int fimDe(String xml, String fim, int desde) {
		int j = xml.indexOf(fim, desde);
		return j < 0 ? -1 : j + fim.length();
	}

}
