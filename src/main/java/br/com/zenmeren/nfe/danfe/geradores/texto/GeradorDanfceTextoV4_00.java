/*
 * Turns an NFC-e XML into the sections of an ImpressaoDFeEmTexto for a text printer.
 * gerarImpressaoTexto fills the CF-e receipt bean through preencherBean. It then either hands the
 * bean to the reduced generator or builds, in order, the header, product table,
 * totals-and-emission block, QR Code content and closing. XML access goes through local-name
 * paths: elementos finds the first step at any depth and the rest as direct children, and valor
 * joins the text below the first match. The totals and closing sections also reread the DOM for
 * the key URL, tpEmis, tpAmb, vTotTrib and the raw infCpl.
 */
package br.com.zenmeren.nfe.danfe.geradores.texto;

import br.com.zenmeren.GerarDameTexto;
import br.com.zenmeren.cfe.dacfe.DetProdutoBean;
import br.com.zenmeren.cfe.dacfe.PagamentoBean;
import br.com.zenmeren.cfe.dacfe.RDacfeBean;
import br.com.zenmeren.dame.ConfigDame;
import br.com.zenmeren.dfeholder.enums.TIPO_PAGAMENTO;
import br.com.zenmeren.impressao.configuracao.ALINHAMENTO;
import br.com.zenmeren.impressao.model.ColunaComTexto;
import br.com.zenmeren.impressao.model.ImpressaoDFeEmTexto;

import java.text.ParseException;
import java.text.SimpleDateFormat;
import java.util.ArrayList;
import java.util.Date;
import java.util.List;

import org.apache.commons.lang3.StringUtils;
import org.apache.xmlbeans.XmlObject;
import org.w3c.dom.Element;
import org.w3c.dom.Node;

/**
 * DANFC-e em texto (NFC-e 4.00) para a impressora termica. Os dados da NFC-e vao para o bean do cupom, o
 * mesmo do extrato do CF-e; com a DANFC-e reduzida na configuracao, o leiaute e o de
 * GeradorDanfceTextoV4_00Reduzido.
 */
public class GeradorDanfceTextoV4_00 extends GerarDameTexto<XmlObject, RDacfeBean> {

	/**
	 * Compared as text with ide/tpEmis. Only this value prints the contingency notice, and it
	 * suppresses the authorization protocol even when nProt is given.
	 */
	private static final String TP_EMIS_CONTINGENCIA_OFFLINE = "9";

	public GeradorDanfceTextoV4_00(ConfigDame config) {
		super(config);
	}

	/**
	 * custom is always null here. When the config asks for the reduced DANFC-e, the filled bean,
	 * with its resolved QR Code, goes to GeradorDanfceTextoV4_00Reduzido, and none of the sections
	 * below are built.
	 */
	@Override
	public ImpressaoDFeEmTexto gerarImpressaoTexto(XmlObject nfe, Long nProt, Date dhProt, String qrCode,
			String mensagemFisco) {
		RDacfeBean bean = new RDacfeBean();
		preencherBean(bean, nfe, nProt, dhProt, null, qrCode, mensagemFisco);
		if (config.isGerarDanfceReduzida()) {
			return new GeradorDanfceTextoV4_00Reduzido(config).gerarImpressao(bean.getQrCode(), bean);
		}
		Node no = nfe.getDomNode();
		ImpressaoDFeEmTexto impressao = new ImpressaoDFeEmTexto();
		impressao.setCabecalho(construirCabecalho(bean));
		impressao.setProdutos(construirProdutos(bean));
		impressao.setTotalizadoresEEmissao(construirTotalizadoresEEmissao(bean, no, nProt, dhProt, mensagemFisco));
		impressao.setConteudoQrCode(bean.getQrCode());
		impressao.setFinalizacao(construirFinalizacao(no));
		return impressao;
	}

	/**
	 * Without a qrCode argument, the bean takes infNFeSupl/qrCode from the XML.
	 */
	@Override
	protected void preencherBean(RDacfeBean bean, XmlObject nfe, Long nProt, Date dhProt, String custom,
			String mensagemFisco) {
		preencherBean(bean, nfe, nProt, dhProt, custom, null, mensagemFisco);
	}

	/** O QR Code dado vale mais que o do XML (infNFeSupl). */
	@Override
	protected void preencherBean(RDacfeBean bean, XmlObject nfe, Long nProt, Date dhProt, String custom,
			String qrCode, String mensagemFisco) {
		Node no = nfe.getDomNode();
		bean.setVenda(true);
		// A blank xFant falls back to xNome, so the bold header line then shows the corporate
		// name.
		bean.setEmitFantasia(StringUtils.defaultIfBlank(valor(no, "emit/xFant"), valor(no, "emit/xNome")));
		bean.setEmitNome(valor(no, "emit/xNome"));
		bean.setEmitCnpj(StringUtils.defaultIfBlank(valor(no, "emit/CNPJ"), valor(no, "emit/CPF")));
		bean.setEmitIE(valor(no, "emit/IE"));
		bean.setEmitIM(valor(no, "emit/IM"));
		bean.setEmitXLgr(valor(no, "enderEmit/xLgr"));
		bean.setEmitNumero(valor(no, "enderEmit/nro"));
		// trimToNull turns a blank complement into null, which is what the address built below
		// tests to leave it out.
		bean.setEmitXCpl(StringUtils.trimToNull(valor(no, "enderEmit/xCpl")));
		bean.setEmitXBairro(valor(no, "enderEmit/xBairro"));
		bean.setEmitMunicipio(valor(no, "enderEmit/xMun"));
		bean.setEmitUf(valor(no, "enderEmit/UF"));
		// Builds the address as two lines joined by QUEBRA_DE_LINHA, which construirCabecalho
		// splits again to centre each one. For example, Rua A, nro 10, no complement, Centro,
		// Cidade and SP give Rua A, 10 - Centro, then Cidade - SP. Number and district are not
		// checked for blanks, so missing ones leave an empty slot after the comma or dash.
		bean.setEmitEndereco(bean.getEmitXLgr() + ", " + bean.getEmitNumero()
				+ (bean.getEmitXCpl() != null ? " " + bean.getEmitXCpl() : "") + " - " + bean.getEmitXBairro()
				+ QUEBRA_DE_LINHA + bean.getEmitMunicipio() + " - " + bean.getEmitUf());
		bean.setNumeroDocumento(valor(no, "ide/nNF"));
		bean.setSerieSAT(valor(no, "ide/serie"));
		// Only dhEmi is read; an XML with just dEmi, or a dhEmi without an offset, leaves the
		// emission date null.
		bean.setDataEmissao(data(valor(no, "ide/dhEmi")));
		bean.setDataProcessamento(dhProt);
		// Recipient precedence is CPF, then CNPJ, then idEstrangeiro, unlike the emitter's
		// CNPJ-first order.
		bean.setDestCpfCnpj(StringUtils.defaultIfBlank(valor(no, "dest/CPF"),
				StringUtils.defaultIfBlank(valor(no, "dest/CNPJ"), valor(no, "dest/idEstrangeiro"))));
		bean.setDestNome(valor(no, "dest/xNome"));

		List<DetProdutoBean> produtos = new ArrayList<DetProdutoBean>();
		// det may sit at any depth, but prod must be its direct child. Items keep document order,
		// and blank quantities or values become 0 through numero.
		for (Element prod : elementos(no, "det/prod")) {
			DetProdutoBean item = new DetProdutoBean();
			item.setCodigo(valor(prod, "cProd"));
			item.setDescricao(valor(prod, "xProd"));
			item.setQuantidade(numero(valor(prod, "qCom")));
			item.setUnidade(valor(prod, "uCom"));
			item.setValor(numero(valor(prod, "vUnCom")));
			item.setTotal(numero(valor(prod, "vProd")));
			produtos.add(item);
		}
		bean.setProdutos(produtos);

		bean.setValorTotalProd(numero(valor(no, "ICMSTot/vProd")));
		bean.setValorDesconto(numero(valor(no, "ICMSTot/vDesc")));
		// Freight and insurance are folded into other charges, and each missing total counts as 0.
		// For example, vOutro 1.50, vFrete 5.00 and no vSeg give 6.5, printed as the Acréscimos
		// line.
		bean.setValorOutro(numero(valor(no, "ICMSTot/vOutro")) + numero(valor(no, "ICMSTot/vFrete"))
				+ numero(valor(no, "ICMSTot/vSeg")));
		bean.setValorTotal(numero(valor(no, "ICMSTot/vNF")));
		List<PagamentoBean> pagamentos = new ArrayList<PagamentoBean>();
		// 4.00: pag/detPag; 3.10: os pag direto
		List<Element> detPags = elementos(no, "pag/detPag");
		// If any detPag exists, only those are read; otherwise each pag element is one payment. A
		// missing tPag is taken as 99, while a non-numeric one makes parseInt throw, as does an
		// unparseable vPag in numero.
		for (Element pag : detPags.isEmpty() ? elementos(no, "pag") : detPags) {
			PagamentoBean pagamento = new PagamentoBean();
			pagamento.setCodigo(Integer.parseInt(StringUtils.defaultIfBlank(valor(pag, "tPag"), "99")));
			pagamento.setValor(numero(valor(pag, "vPag")));
			pagamentos.add(pagamento);
		}
		bean.setPagamentos(pagamentos);
		bean.setValorTroco(numero(valor(no, "pag/vTroco")));
		bean.setInfCpl(StringUtils.trimToNull(valor(no, "infAdic/infCpl")));
		Element infNFe = elemento(no, "infNFe");
		// Keeps only the digits of the Id attribute, so NFe123 gives 123; formatarChave later
		// groups them by four.
		bean.setChaveAcesso(infNFe != null ? infNFe.getAttribute("Id").replaceAll("\\D", "") : "");
		bean.setQrCode(StringUtils.defaultIfBlank(qrCode, valor(no, "infNFeSupl/qrCode")));
	}

	/**
	 * The header is the bold centred trade name, then the corporate name, CNPJ and IE, and each
	 * address line in the reduced centred style, followed by the DANFE title.
	 */
	private String construirCabecalho(RDacfeBean bean) {
		StringBuilder cabecalho = new StringBuilder();
		cabecalho.append(aplicarEstiloNegrito(processador.alinharAoCentro(bean.getEmitFantasia())));
		cabecalho.append(alinharAoCentroComEstiloReduzido(bean.getEmitNome()));
		cabecalho.append(alinharAoCentroComEstiloReduzido("CNPJ:" + bean.getEmitCnpj() + " IE:" + bean.getEmitIE()));
		for (String linha : bean.getEmitEndereco().split(QUEBRA_DE_LINHA)) {
			cabecalho.append(alinharAoCentroComEstiloReduzido(linha));
		}
		cabecalho.append(processador.getFinalizacaoLinha());
		cabecalho.append(alinharAoCentroComEstiloReduzido("DANFE NFC-e - Documento Auxiliar"));
		cabecalho.append(alinharAoCentroComEstiloReduzido("da Nota Fiscal de Consumidor Eletrônica"));
		cabecalho.append(processador.getFinalizacaoLinha());
		return cabecalho.toString();
	}

	/**
	 * The five columns split the width as 0.17 + 0.23 + 3 × 0.20 = 1.00. The same column objects
	 * serve the header and every item, with only their text changing, so each row lines up with
	 * the header.
	 */
	private String construirProdutos(RDacfeBean bean) {
		StringBuilder produtos = new StringBuilder();
		ColunaComTexto colunaCodigo = new ColunaComTexto(0.17, "Código");
		ColunaComTexto colunaDescricao = new ColunaComTexto(0.23, "Descrição", true);
		ColunaComTexto colunaQuantidade = new ColunaComTexto(0.20, "QtdUn", ALINHAMENTO.DIREITA);
		ColunaComTexto colunaValorUnitario = new ColunaComTexto(0.20, "V.Unit", ALINHAMENTO.DIREITA);
		ColunaComTexto colunaValorTotal = new ColunaComTexto(0.20, "V.Total", ALINHAMENTO.DIREITA);
		// The fallback layout keeps the same total width. The first line uses 0.17 for the code
		// plus 0.83 for the description. The second line opens with an empty 0.40 gap, the code
		// and description widths together, so the values stay under their headers.
		ColunaComTexto colunaDescricaoExtendida = new ColunaComTexto(0.83, "", true);
		ColunaComTexto colunaVazia = new ColunaComTexto(0.40, "", true);
		produtos.append(processador.criarTextoEmColunas(colunaCodigo, colunaDescricao, colunaQuantidade,
				colunaValorUnitario, colunaValorTotal) + QUEBRA_DE_LINHA);
		produtos.append(processador.getFinalizacaoLinha());
		for (DetProdutoBean item : bean.getProdutos()) {
			colunaCodigo.setTexto(item.getCodigo());
			colunaDescricao.setTexto(item.getDescricao());
			// The unit is appended to the formatted quantity with no separator.
			colunaQuantidade.setTexto(formatarValorDecimal(item.getQuantidade()) + item.getUnidade());
			colunaValorUnitario.setTexto(formatarValorDecimal(item.getValor()));
			colunaValorTotal.setTexto(formatarValorDecimal(item.getTotal()));
			String textoProduto = processador.criarTextoEmColunas(colunaCodigo, colunaDescricao, colunaQuantidade,
					colunaValorUnitario, colunaValorTotal);
			// Descricao longa: codigo e descricao numa linha, os valores na seguinte
			if (textoProduto.contains(QUEBRA_DE_LINHA)) {
				colunaDescricaoExtendida.setTexto(item.getDescricao());
				textoProduto = processador.criarTextoEmColunas(colunaCodigo, colunaDescricaoExtendida) + QUEBRA_DE_LINHA
						+ processador.criarTextoEmColunas(colunaVazia, colunaQuantidade, colunaValorUnitario, colunaValorTotal);
			}
			produtos.append(textoProduto + QUEBRA_DE_LINHA);
		}
		produtos.append(processador.getFinalizacaoLinha());
		return produtos.toString();
	}

	private String construirTotalizadoresEEmissao(RDacfeBean bean, Node no, Long nProt, Date dhProt,
			String mensagemFisco) {
		StringBuilder totalizadores = new StringBuilder();
		// These label and value columns, 0.70 and 0.30 of the width, are shared by every linha
		// call below; each call only swaps their texts.
		ColunaComTexto colunaLabel = new ColunaComTexto(0.70, null);
		ColunaComTexto colunaValor = new ColunaComTexto(0.30, null, ALINHAMENTO.DIREITA, true);
		linha(totalizadores, colunaLabel, "Qtd. Total de itens", colunaValor, Integer.toString(bean.getProdutos().size()));
		linha(totalizadores, colunaLabel, "Valor Total R$", colunaValor, formatarValorDecimal(bean.getValorTotalProd()));
		// Discount and surcharge rows appear only for values above zero, while the product total
		// and item count are always printed.
		if (isValorMaiorQueZero(bean.getValorDesconto())) {
			linha(totalizadores, colunaLabel, "Desconto R$", colunaValor, formatarValorDecimal(bean.getValorDesconto()));
		}
		if (isValorMaiorQueZero(bean.getValorOutro())) {
			linha(totalizadores, colunaLabel, "Acréscimos R$", colunaValor, formatarValorDecimal(bean.getValorOutro()));
		}
		// Uses fresh columns so the whole amount-due row can be wrapped in bold in one piece.
		totalizadores.append(aplicarEstiloNegrito(processador.criarTextoEmColunas(
				new ColunaComTexto(0.70, "Valor a Pagar R$"),
				new ColunaComTexto(0.30, formatarValorDecimal(bean.getValorTotal()), ALINHAMENTO.DIREITA, true))))
				.append(QUEBRA_DE_LINHA);
		linha(totalizadores, colunaLabel, "FORMA DE PAGAMENTO", colunaValor, "VALOR PAGO R$");
		for (PagamentoBean pagamento : bean.getPagamentos()) {
			// When fromCodigo gives null for the code, the row reads Outros.
			TIPO_PAGAMENTO tipo = TIPO_PAGAMENTO.fromCodigo(pagamento.getCodigo());
			linha(totalizadores, colunaLabel, tipo != null ? tipo.getDescricaoAcentuada() : "Outros", colunaValor,
					formatarValorDecimal(pagamento.getValor()));
		}
		if (isValorMaiorQueZero(bean.getValorTroco())) {
			linha(totalizadores, colunaLabel, "Troco R$", colunaValor, formatarValorDecimal(bean.getValorTroco()));
		}
		totalizadores.append(processador.getFinalizacaoLinha());

		// The consultation URL is read straight from the XML, since the bean does not carry it.
		totalizadores.append(alinharAoCentroComEstiloReduzido("Consulte pela Chave de Acesso em"));
		totalizadores.append(alinharAoCentroComEstiloReduzido(valor(no, "infNFeSupl/urlChave")));
		totalizadores.append(alinharAoCentroComEstiloReduzido(formatarChave(bean.getChaveAcesso())));
		totalizadores.append(processador.getFinalizacaoLinha());

		totalizadores.append(aplicarEstiloNegrito(processador.alinharAoCentro(getIdentificacaoConsumidor(bean.getDestCpfCnpj()))));
		if (StringUtils.isNotBlank(bean.getDestNome())) {
			totalizadores.append(alinharAoCentroComEstiloReduzido(bean.getDestNome()));
		}
		totalizadores.append(processador.getFinalizacaoLinha());

		totalizadores.append(aplicarEstiloNegrito(processador.alinharAoCentro("NFC-e nº " + bean.getNumeroDocumento()
				+ " Série " + bean.getSerieSAT() + " " + formatarData(bean.getDataEmissao()))));
		// Contingency is checked first: a type 9 emission shows the pending notice and no
		// protocol. Otherwise, the protocol number and date appear only when nProt is not null.
		if (TP_EMIS_CONTINGENCIA_OFFLINE.equals(valor(no, "ide/tpEmis"))) {
			totalizadores.append(aplicarEstiloNegrito(processador.alinharAoCentro("EMITIDA EM CONTINGÊNCIA")));
			totalizadores.append(alinharAoCentroComEstiloReduzido("Pendente de autorização"));
		} else if (nProt != null) {
			totalizadores.append(alinharAoCentroComEstiloReduzido("Protocolo de autorização: " + nProt));
			totalizadores.append(alinharAoCentroComEstiloReduzido("Data de autorização: " + formatarData(dhProt)));
		}
		if ("2".equals(valor(no, "ide/tpAmb"))) {
			totalizadores.append(aplicarEstiloNegrito(processador.alinharAoCentro("EMITIDA EM AMBIENTE DE HOMOLOGAÇÃO")));
			totalizadores.append(alinharAoCentroComEstiloReduzido("SEM VALOR FISCAL"));
		}
		if (StringUtils.isNotBlank(mensagemFisco)) {
			totalizadores.append(alinharAoCentroComEstiloReduzido(mensagemFisco));
		}
		totalizadores.append(processador.getFinalizacaoLinha());
		return totalizadores.toString();
	}

	/**
	 * The closing holds the approximate-tax line, only when vTotTrib is present, then infCpl
	 * left-aligned. Each literal backslash-n in infCpl is turned into a printer line break.
	 */
	private String construirFinalizacao(Node no) {
		StringBuilder finalizacao = new StringBuilder();
		String vTotTrib = valor(no, "ICMSTot/vTotTrib");
		if (StringUtils.isNotBlank(vTotTrib)) {
			finalizacao.append(alinharAoCentroComEstiloReduzido("Tributos Totais Incidentes (Lei Federal 12.741/2012): R$"
					+ formatarValorDecimal(numero(vTotTrib))));
		}
		String infCpl = valor(no, "infAdic/infCpl");
		if (StringUtils.isNotBlank(infCpl)) {
			finalizacao.append(processador.alinharAEsquerda(infCpl.replaceAll("\\\\n", QUEBRA_DE_LINHA))).append(QUEBRA_DE_LINHA);
		}
		return finalizacao.toString();
	}

	/**
	 * Writes one label/value row by reusing the given columns; their text stays set until the next
	 * call.
	 */
	private void linha(StringBuilder sb, ColunaComTexto colunaLabel, String label, ColunaComTexto colunaValor, String valor) {
		colunaLabel.setTexto(label);
		colunaValor.setTexto(valor);
		sb.append(processador.criarTextoEmColunas(colunaLabel, colunaValor)).append(QUEBRA_DE_LINHA);
	}

	/** Chave de acesso em grupos de 4 digitos. */
	protected String formatarChave(String chave) {
		// The lookahead adds a space only after a group of four that is followed by another digit.
		// So 12345678 gives 1234 5678 with no trailing space, 123456789 gives 1234 5678 9, and
		// null gives an empty string.
		return StringUtils.defaultString(chave).replaceAll("(\\d{4})(?=\\d)", "$1 ");
	}

	protected static Double numero(String valor) {
		// Blank means 0. Otherwise the trimmed text must be a dot-decimal number such as 10.50, or
		// Double.valueOf throws NumberFormatException.
		return StringUtils.isBlank(valor) ? 0D : Double.valueOf(valor.trim());
	}

	protected static Date data(String dataXml) {
		if (StringUtils.isBlank(dataXml)) {
			return null;
		}
		try {
			// Expects an offset such as -03:00 after the seconds; blank text, a missing offset or
			// any other parse failure gives null. A new formatter is made per call because
			// SimpleDateFormat is not thread-safe.
			return new SimpleDateFormat("yyyy-MM-dd'T'HH:mm:ssXXX").parse(dataXml.trim());
		} catch (ParseException e) {
			return null;
		}
	}

	/** Texto do primeiro elemento no caminho de nomes locais (o primeiro passo em qualquer nivel); vazio se nao ha. */
	protected static String valor(Node no, String caminho) {
		// A missing element yields an empty string rather than null, so callers can compare and
		// concatenate without null checks.
		Element elemento = elemento(no, caminho);
		return elemento != null ? texto(elemento).trim() : "";
	}

	/** O texto do elemento (o DOM do XMLBeans nao tem getTextContent). */
	private static String texto(Node no) {
		StringBuilder sb = new StringBuilder();
		// Collects text and CDATA children in document order and recurses into child elements;
		// comments and other node types add nothing.
		for (Node filho = no.getFirstChild(); filho != null; filho = filho.getNextSibling()) {
			if (filho.getNodeType() == Node.TEXT_NODE || filho.getNodeType() == Node.CDATA_SECTION_NODE) {
				sb.append(filho.getNodeValue());
			} else if (filho instanceof Element) {
				sb.append(texto(filho));
			}
		}
		return sb.toString();
	}

	protected static Element elemento(Node no, String caminho) {
		List<Element> elementos = elementos(no, caminho);
		// Returns the first match in document order, or null when the path finds nothing.
		return elementos.isEmpty() ? null : elementos.get(0);
	}

	protected static List<Element> elementos(Node no, String caminho) {
		// Only the first step is searched at any depth; each later step keeps direct children with
		// that local name. For ICMSTot/vNF, every ICMSTot below the node is found, then its vNF
		// children. Names are compared without prefix, so namespace prefixes do not matter.
		String[] passos = caminho.split("/");
		List<Element> atuais = new ArrayList<Element>();
		descendentes(no, passos[0], atuais);
		for (int i = 1; i < passos.length; i++) {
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
		for (Node filho = no.getFirstChild(); filho != null; filho = filho.getNextSibling()) {
			// A matching element is collected but not searched further, so a same-named element
			// nested inside it is not found. Non-matching nodes are searched recursively, which
			// keeps results in document order.
			if (filho instanceof Element && nome.equals(filho.getLocalName())) {
				encontrados.add((Element) filho);
			} else {
				descendentes(filho, nome, encontrados);
			}
		}
	}
}
