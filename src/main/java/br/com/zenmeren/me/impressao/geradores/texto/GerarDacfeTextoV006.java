/*
 * Builds the plain-text print layout of a SAT electronic fiscal receipt (CF-e) or of its
 * cancellation. gerarImpressaoTexto first fills an RDacfeBean from the XML through preencherBean,
 * which picks a filler by document type. It then either hands the bean to the reduced generator or
 * assembles the full layout. The full layout is made of string sections (header, items, totals and
 * emission data, closing), each built from centered, left-aligned or column text produced by the
 * inherited processador. The sections are stored in an ImpressaoDFeEmTexto, or in its cancellation
 * subtype.
 */
package br.com.zenmeren.me.impressao.geradores.texto;

import br.com.zenmeren.GerarDameTexto;
import br.com.zenmeren.afp.FactoryUtil;
import br.com.zenmeren.cfe.dacfe.DetProdutoBean;
import br.com.zenmeren.cfe.dacfe.ObservacaoFiscoBean;
import br.com.zenmeren.cfe.dacfe.PagamentoBean;
import br.com.zenmeren.cfe.dacfe.PreenchedorDacfe;
import br.com.zenmeren.cfe.dacfe.PreenchedorDacfeCanc;
import br.com.zenmeren.cfe.dacfe.RDacfeBean;
import br.com.zenmeren.dame.ConfigDame;
import br.com.zenmeren.dfeholder.enums.TIPO_PAGAMENTO;
import br.com.zenmeren.impressao.configuracao.ALINHAMENTO;
import br.com.zenmeren.impressao.model.ColunaComTexto;
import br.com.zenmeren.impressao.model.ImpressaoCFeCancelamentoEmTexto;
import br.com.zenmeren.impressao.model.ImpressaoDFeEmTexto;
import br.com.zenmeren.sat.CFeCancDocument;
import br.com.zenmeren.sat.CFeDocument;

import java.util.Date;

import org.apache.commons.lang3.StringUtils;
import org.apache.xmlbeans.XmlObject;

public class GerarDacfeTextoV006 extends GerarDameTexto<XmlObject, RDacfeBean> {

	/**
	 * Fractions of the printable width given to ColunaComTexto. Each row's columns add up to 1.0:
	 * the item header uses 0.17+0.23+0.20*3, the wrapped-item rows use 0.17+0.83 and 0.40+0.20*3,
	 * and label rows use 0.70+0.30 or 0.20+0.80.
	 */
	private static final double COLUNA_80_PORC = 0.80;
	private static final double COLUNA_17_PORC = 0.17;
	private static final double COLUNA_20_PORC = 0.20;
	private static final double COLUNA_23_PORC = 0.23;
	private static final double COLUNA_30_PORC = 0.30;
	private static final double COLUNA_40_PORC = 0.40;
	private static final double COLUNA_60_PORC = 0.60;
	private static final double COLUNA_70_PORC = 0.70;
	private static final double COLUNA_83_PORC = 0.83;

	public GerarDacfeTextoV006(ConfigDame config) {
		super(config);
	}

	@Override
	public ImpressaoDFeEmTexto gerarImpressaoTexto(XmlObject xmlObjectCFe, Long nProt, Date dhProt, String qrCode,
			String mensagemFisco) {
		RDacfeBean bean = new RDacfeBean();
		// The bean is filled before a layout is chosen, so the reduced and full paths read the
		// same data. Here custom and mensagemFisco are passed as null, and the six-argument
		// overload forwards qrCode as null, so the bean's data comes only from what the filler
		// reads in the XML.
		preencherBean(bean, xmlObjectCFe, nProt, dhProt, null, null);
		// On the reduced path only the prepared bean and the qrCode argument are passed on, so the
		// emission/cancellation split made by gerarImpressao is not applied there.
		if (config.isGerarDanfceReduzida()) {
			GeradorDacfeTextoV006Reduzido geradorDacfeTextoV400Reduzido = new GeradorDacfeTextoV006Reduzido(config);
			return geradorDacfeTextoV400Reduzido.gerarImpressao(qrCode, bean);
		} else {
			return gerarImpressao(xmlObjectCFe, qrCode, bean);
		}
	}

	protected ImpressaoDFeEmTexto gerarImpressao(XmlObject xmlObjectCFe, String qrCode, RDacfeBean bean) {
		// A CFeCancDocument gets the cancellation layout and any other object gets the emission
		// one. preencherBean has already thrown for types other than CFeDocument and
		// CFeCancDocument, so on the gerarImpressaoTexto path the else branch means a CFeDocument.
		if (xmlObjectCFe instanceof CFeCancDocument) {
			return construirImpressaoCancelamento(qrCode, bean);
		} else {
			return construirImpressaoEmissao(qrCode, bean);
		}
	}

	/**
	 * The emission output holds the four text sections and the access key, with barcode generation
	 * turned on. The QR content is the qrCode argument as given.
	 */
	protected ImpressaoDFeEmTexto construirImpressaoEmissao(String qrCode, RDacfeBean bean) {
		ImpressaoDFeEmTexto impressaoDFe = new ImpressaoDFeEmTexto();
		impressaoDFe.setCabecalho(construirCabecalho(bean));
		impressaoDFe.setProdutos(construirProdutos(bean));
		impressaoDFe.setTotalizadoresEEmissao(construirTotalizadoresEEmissao(bean));
		impressaoDFe.setGerarCodigoDeBarrasDaChaveDeAcesso(true);
		impressaoDFe.setChaveAcesso(bean.getChaveAcesso());
		impressaoDFe.setConteudoQrCode(qrCode);
		impressaoDFe.setFinalizacao(construirFinalizacao());
		return impressaoDFe;
	}

	/**
	 * The cancellation output carries two keys and two QR contents. The cancelled sale's key and
	 * QR come from the bean, which was filled from the XML. The cancellation's key comes from the
	 * bean, and its QR is the qrCode argument. No item section is set here.
	 */
	private ImpressaoDFeEmTexto construirImpressaoCancelamento(String qrCodeCancelamento, RDacfeBean bean) {
		ImpressaoCFeCancelamentoEmTexto impressaoDFe = new ImpressaoCFeCancelamentoEmTexto();
		impressaoDFe.setCabecalho(construirCabecalho(bean));
		impressaoDFe.setTotalizadoresEEmissao(construirTotalizadoresEEmissao(bean));
		impressaoDFe.setFinalizacao(construirFinalizacao());
		impressaoDFe.setGerarCodigoDeBarrasDaChaveDeAcesso(true);
		impressaoDFe.setChaveAcesso(bean.getChaveAcesso());
		impressaoDFe.setConteudoQrCode(bean.getQrCode());
		impressaoDFe.setConteudoCancelamento(construirConteudoCancelamento(bean));
		impressaoDFe.setChaveAcessoCancelamento(bean.getChaveAcessoCancelamento());
		impressaoDFe.setConteudoQrCodeCancelamento(qrCodeCancelamento);
		return impressaoDFe;
	}

	/**
	 * Describes the cancellation itself: a separator, a title, the SAT serial in bold in a 20/80
	 * label/value row, the cancellation date left-aligned, and the cancellation key in reduced
	 * style. getSerieSAT() is trimmed, so it must be non-null.
	 */
	private String construirConteudoCancelamento(RDacfeBean bean) {
		StringBuilder sb = new StringBuilder();
		sb.append(processador.getFinalizacaoLinha());
		sb.append(alinharAoCentroComEstiloReduzido("DADOS DO CUPOM FISCAL ELETRÔNICO DE CANCELAMENTO"));
		ColunaComTexto colunaLabel = new ColunaComTexto(COLUNA_20_PORC, "SAT nº:");
		ColunaComTexto colunaValor = new ColunaComTexto(COLUNA_80_PORC, aplicarEstiloNegrito(bean.getSerieSAT().trim()));
		sb.append(processador.criarTextoEmColunas(colunaLabel, colunaValor) + QUEBRA_DE_LINHA);
		sb.append(processador.alinharAEsquerda("Cancelamento:" + formatarData(bean.getDataCancelamento()))
				+ QUEBRA_DE_LINHA);
		sb.append(processador.alinharAoCentro("CHAVE DE CONSULTA") + QUEBRA_DE_LINHA);
		sb.append(alinharAoCentroComEstiloReduzido(bean.getChaveAcessoCancelamento()));
		return sb.toString();
	}

	/**
	 * The trade name is printed bold and centered, followed by reduced centered lines for the
	 * legal name and the registration numbers. IM is added only when it is not blank.
	 */
	private String construirCabecalho(RDacfeBean beanCupom) {
		StringBuilder cabecalho = new StringBuilder();
		cabecalho.append(aplicarEstiloNegrito(processador.alinharAoCentro(beanCupom.getEmitFantasia())));
		cabecalho.append(alinharAoCentroComEstiloReduzido(beanCupom.getEmitNome()));
		String documentoEmissor = "CNPJ:" + beanCupom.getEmitCnpj() + " IE:" + beanCupom.getEmitIE();
		if (StringUtils.isNotBlank(beanCupom.getEmitIM())) {
			documentoEmissor += " IM:" + beanCupom.getEmitIM();
		}
		cabecalho.append(alinharAoCentroComEstiloReduzido(documentoEmissor));
		String enderecoEmissor = beanCupom.getEmitXLgr() + ", " + beanCupom.getEmitNumero();
		// A non-null complement is appended right after the number with no separator between them.
		if (beanCupom.getEmitXCpl() != null) {
			enderecoEmissor += beanCupom.getEmitXCpl();
		}
		enderecoEmissor += " - " + beanCupom.getEmitXBairro() + QUEBRA_DE_LINHA;
		enderecoEmissor += beanCupom.getEmitMunicipio() + " - " + beanCupom.getEmitUf();
		// The two address lines are joined with QUEBRA_DE_LINHA and split back on it, so each
		// prints as its own centered line. Any QUEBRA_DE_LINHA inside the bean's address fields
		// also yields extra lines.
		for (String linhaEnderecoEmissor : enderecoEmissor.split(QUEBRA_DE_LINHA)) {
			cabecalho.append(alinharAoCentroComEstiloReduzido(linhaEnderecoEmissor));
		}
		cabecalho.append(processador.getFinalizacaoLinha());
		cabecalho.append(processador.alinharAoCentro("CUPOM FISCAL ELETRÔNICO - SAT") + QUEBRA_DE_LINHA);
		// A bean that is not a sale adds a CANCELAMENTO line under the receipt title.
		if (!beanCupom.isVenda()) {
			cabecalho.append(alinharAoCentroComEstiloReduzido("CANCELAMENTO"));
		}
		cabecalho.append(alinharAoCentroComEstiloReduzido("Extrato: " + beanCupom.getNumeroDocumento()));
		cabecalho.append(processador.getFinalizacaoLinha());

		// The consumer block appears only when a CPF/CNPJ is present. The name line, in turn, is
		// printed only when the name is also not blank.
		if (StringUtils.isNotBlank(beanCupom.getDestCpfCnpj())) {
			cabecalho.append(aplicarEstiloNegrito(processador.alinharAoCentro("CONSUMIDOR")));
			cabecalho.append(
					processador.alinharAEsquerda("CPF/CNPJ: " + beanCupom.getDestCpfCnpj()) + QUEBRA_DE_LINHA);
			if (StringUtils.isNotBlank(beanCupom.getDestNome())) {
				cabecalho.append(
						processador.alinharAEsquerda("Nome/Empresa: " + beanCupom.getDestNome()) + QUEBRA_DE_LINHA);
			}
			cabecalho.append(processador.getFinalizacaoLinha());
		}
		return cabecalho.toString();
	}

	/**
	 * The column objects are created once and their text is reset for each item, so every row
	 * keeps the header's widths. item.getCodigo() must be non-null because toString() is called on
	 * it. The quantity cell is the formatted decimal followed directly by the unit text, for
	 * example the formatted quantity immediately followed by "UN".
	 */
	private String construirProdutos(RDacfeBean bean) {
		StringBuilder produtos = new StringBuilder();
		ColunaComTexto colunaCodigo = new ColunaComTexto(COLUNA_17_PORC, "Código");
		ColunaComTexto colunaDescricao = new ColunaComTexto(COLUNA_23_PORC, "Descrição", true);
		ColunaComTexto colunaQuantidade = new ColunaComTexto(COLUNA_20_PORC, "QtdUn", ALINHAMENTO.DIREITA);
		ColunaComTexto colunaValorUnitario = new ColunaComTexto(COLUNA_20_PORC, "V.Unit", ALINHAMENTO.DIREITA);
		ColunaComTexto colunaValorTotal = new ColunaComTexto(COLUNA_20_PORC, "V.Total", ALINHAMENTO.DIREITA);
		ColunaComTexto colunaDescricaoExtendida = new ColunaComTexto(COLUNA_83_PORC, "", true);
		ColunaComTexto colunaVazia = new ColunaComTexto(COLUNA_40_PORC, "", true);

		produtos.append(
				processador.criarTextoEmColunas(colunaCodigo, colunaDescricao, colunaQuantidade, colunaValorUnitario,
						colunaValorTotal) + QUEBRA_DE_LINHA);
		produtos.append(processador.getFinalizacaoLinha());
		for (DetProdutoBean item : bean.getProdutos()) {
			colunaCodigo.setTexto(item.getCodigo().toString());
			colunaDescricao.setTexto(item.getDescricao());
			colunaQuantidade.setTexto(formatarValorDecimal(item.getQuantidade()) + item.getUnidade());
			colunaValorUnitario.setTexto(formatarValorDecimal(item.getValor()));
			colunaValorTotal.setTexto(formatarValorDecimal(item.getTotal()));
			String textoProduto = processador.criarTextoEmColunas(colunaCodigo, colunaDescricao, colunaQuantidade,
					colunaValorUnitario, colunaValorTotal);
			// Descricao quebrou linha: imprime a descricao inteira numa linha e os valores na seguinte
			if (textoProduto.contains(QUEBRA_DE_LINHA)) {
				// Detection relies on criarTextoEmColunas inserting QUEBRA_DE_LINHA when a cell
				// overflows. As a fallback, the code prints in the 17% column and the full
				// description in the 83% column. The values go on the next line after a blank 40%
				// spacer, which lines them up under the 20% quantity, unit and total headers.
				// Those value columns still hold the texts set above.
				colunaDescricaoExtendida.setTexto(item.getDescricao());
				textoProduto = processador.criarTextoEmColunas(colunaCodigo, colunaDescricaoExtendida)
						+ QUEBRA_DE_LINHA;
				textoProduto += processador.criarTextoEmColunas(colunaVazia, colunaQuantidade, colunaValorUnitario,
						colunaValorTotal);
			}
			produtos.append(textoProduto + QUEBRA_DE_LINHA);
		}
		produtos.append(processador.getFinalizacaoLinha());
		return produtos.toString();
	}

	/**
	 * Uses a 70/30 label/value pair that is reused for every row, with the value right-aligned.
	 * For sales, the item count is the number of product entries, not the sum of their quantities.
	 * "Outras Despesas" appears only when that value is greater than zero, while "Valor Total" is
	 * printed for both sales and cancellations.
	 */
	private String construirTotalizadoresEEmissao(RDacfeBean beanCupom) {
		StringBuilder totalizadores = new StringBuilder();
		ColunaComTexto colunaLabel = new ColunaComTexto(COLUNA_70_PORC, null);
		ColunaComTexto colunaValor = new ColunaComTexto(COLUNA_30_PORC, null, ALINHAMENTO.DIREITA, true);
		if (beanCupom.isVenda()) {
			colunaLabel.setTexto("Qtd. Total de itens");
			colunaValor.setTexto(Integer.toString(beanCupom.getProdutos().size()));
			totalizadores.append(processador.criarTextoEmColunas(colunaLabel, colunaValor) + QUEBRA_DE_LINHA);
			colunaLabel.setTexto("Valor Sem Desconto");
			colunaValor.setTexto("R$" + formatarValorDecimal(beanCupom.getValorTotalProd()));
			totalizadores.append(processador.criarTextoEmColunas(colunaLabel, colunaValor) + QUEBRA_DE_LINHA);
			colunaLabel.setTexto("Valor Total do Desconto");
			colunaValor.setTexto("R$" + formatarValorDecimal(beanCupom.getValorDesconto()));
			totalizadores.append(processador.criarTextoEmColunas(colunaLabel, colunaValor) + QUEBRA_DE_LINHA);
			if (beanCupom.getValorOutro() > 0) {
				colunaLabel.setTexto("Outras Despesas");
				colunaValor.setTexto("R$" + formatarValorDecimal(beanCupom.getValorOutro()));
				totalizadores.append(processador.criarTextoEmColunas(colunaLabel, colunaValor) + QUEBRA_DE_LINHA);
			}
		}
		colunaLabel.setTexto("Valor Total");
		colunaValor.setTexto("R$" + formatarValorDecimal(beanCupom.getValorTotal()));
		totalizadores.append(processador.criarTextoEmColunas(colunaLabel, colunaValor) + QUEBRA_DE_LINHA);
		if (beanCupom.isVenda()) {
			colunaLabel.setTexto("Forma de Pagamento");
			// The empty value leaves a heading row with only the label, which the payment rows
			// follow.
			colunaValor.setTexto("");
			totalizadores.append(processador.criarTextoEmColunas(colunaLabel, colunaValor) + QUEBRA_DE_LINHA);
			totalizadores.append(processador.getFinalizacaoLinha());
			for (PagamentoBean pagamento : beanCupom.getPagamentos()) {
				// Each payment's label comes from its code through TIPO_PAGAMENTO.fromCodigo.
				colunaLabel.setTexto(TIPO_PAGAMENTO.fromCodigo(pagamento.getCodigo()).getDescricaoAcentuada());
				colunaValor.setTexto("R$" + formatarValorDecimal(pagamento.getValor()));
				totalizadores.append(processador.criarTextoEmColunas(colunaLabel, colunaValor) + QUEBRA_DE_LINHA);
			}
			colunaLabel.setTexto("Troco");
			colunaValor.setTexto("R$" + formatarValorDecimal(beanCupom.getValorTroco()));
			totalizadores.append(processador.criarTextoEmColunas(colunaLabel, colunaValor) + QUEBRA_DE_LINHA);
			totalizadores.append(QUEBRA_DE_LINHA);
			totalizadores.append(alinharAoCentroComEstiloReduzido("Tributos Totais Incidentes"));
			totalizadores.append(alinharAoCentroComEstiloReduzido("(Lei Federal 12.741/2012)"));
		}
		if (beanCupom.getInfCpl() != null) {
			// The regex matches a literal backslash followed by n, so complementary text stored
			// with escaped newlines breaks into real lines. For example, Obrigado\nVolte prints as
			// two lines.
			totalizadores.append(beanCupom.getInfCpl().replaceAll("\\\\n", QUEBRA_DE_LINHA));
		}
		for (ObservacaoFiscoBean obs : beanCupom.getObservacoes()) {
			totalizadores.append(obs.getTexto()).append(QUEBRA_DE_LINHA);
		}
		totalizadores.append(processador.getFinalizacaoLinha());
		// For cancellations, this title marks the SAT, emission and till rows that follow as
		// belonging to the cancelled receipt.
		if (!beanCupom.isVenda()) {
			totalizadores.append(alinharAoCentroComEstiloReduzido("DADOS DO CUPOM FISCAL ELETRÔNICO CANCELADO"));
		}
		// New 20/80 columns replace the 70/30 pair for the SAT, emission and till rows, and the
		// value here is left in default alignment. getSerieSAT() must be non-null because it is
		// trimmed.
		colunaLabel = new ColunaComTexto(COLUNA_20_PORC, "SAT nº:");
		colunaValor = new ColunaComTexto(COLUNA_80_PORC, aplicarEstiloNegrito(beanCupom.getSerieSAT().trim()));
		totalizadores.append(processador.criarTextoEmColunas(colunaLabel, colunaValor) + QUEBRA_DE_LINHA);
		colunaLabel.setTexto("Emissão: ");
		colunaValor.setTexto(formatarData(beanCupom.getDataProcessamento()));
		totalizadores.append(processador.criarTextoEmColunas(colunaLabel, colunaValor) + QUEBRA_DE_LINHA);
		colunaLabel.setTexto("Caixa: ");
		colunaValor.setTexto(beanCupom.getNumeroCaixa());
		totalizadores.append(processador.criarTextoEmColunas(colunaLabel, colunaValor) + QUEBRA_DE_LINHA);
		totalizadores.append(processador.getFinalizacaoLinha());

		// The delivery block appears only when a delivery street is present. A complement, when
		// present, is placed directly before the municipality with no separator.
		if (StringUtils.isNotBlank(beanCupom.getEntregaLogradouro())) {
			totalizadores.append(processador.alinharAoCentro(processador.alinharAoCentro("DADOS PARA ENTREGA")));
			String dadosEntrega = beanCupom.getEntregaLogradouro() + ", " + beanCupom.getEntregaNumero() + " - "
					+ beanCupom.getEntregaBairro();
			totalizadores.append(processador.alinharAEsquerda(dadosEntrega)).append(QUEBRA_DE_LINHA);
			dadosEntrega = (beanCupom.getEntregaComplemento() != null ? beanCupom.getEntregaComplemento() : "")
					+ beanCupom.getEntregaMunicipio() + " - " + beanCupom.getEntregaUf();
			totalizadores.append(processador.alinharAEsquerda(dadosEntrega)).append(QUEBRA_DE_LINHA);
			totalizadores.append(processador.getFinalizacaoLinha());
		}

		// The section ends with the sale's access key. For cancellations this is the key of the
		// cancelled receipt, while the cancellation key is printed by
		// construirConteudoCancelamento.
		totalizadores.append(processador.alinharAoCentro("CHAVE DE ACESSO")).append(QUEBRA_DE_LINHA);
		totalizadores.append(alinharAoCentroComEstiloReduzido(beanCupom.getChaveAcesso()));
		return totalizadores.toString();
	}

	/**
	 * The closing lines are fixed text in reduced centered style and are the same for emission and
	 * cancellation.
	 */
	private String construirFinalizacao() {
		return alinharAoCentroComEstiloReduzido("Consulte o QR Code pelo aplicativo 'De olho na nota',")
				+ alinharAoCentroComEstiloReduzido("disponível na AppStore (Apple) e PlayStore(Android)")
				+ alinharAoCentroComEstiloReduzido("CF-e emitido com Emissor Exemplo")
				+ alinharAoCentroComEstiloReduzido("www.emissor.example");
	}

	@Override
	protected void preencherBean(RDacfeBean bean, XmlObject cfe, Long nProt, Date dhProt, String custom,
			String mensagemFisco) {
		// The qrCode argument is forwarded as null and custom is passed through, while
		// mensagemFisco is not forwarded.
		preencherBean(bean, cfe, nProt, dhProt, custom, null, null);
	}

	@Override
	protected void preencherBean(RDacfeBean bean, XmlObject doc, Long nProt, Date dhProt, String custom, String qrCode,
			String mensagemFisco) {
		// Fillers are fetched by class from FactoryUtil's factory, and only the cancellation
		// filler also receives custom. Any other object, including null (instanceof is false),
		// throws IllegalArgumentException, so gerarImpressaoTexto fails before any layout is
		// built.
		if (doc instanceof CFeDocument) {
			FactoryUtil.getFactory().get(PreenchedorDacfe.class).preencher(bean,
					(CFeDocument) doc, nProt, dhProt, qrCode);
		} else if (doc instanceof CFeCancDocument) {
			FactoryUtil.getFactory().get(PreenchedorDacfeCanc.class).preencher(bean,
					(CFeCancDocument) doc, nProt, dhProt, custom, qrCode);
		} else {
			throw new IllegalArgumentException("Tipo de documento xml invalido para relatorio CFE");
		}
	}

}
