/*
 * Lays out a CF-e receipt in the reduced text format, turning an RDacfeBean and a QR code string
 * into an ImpressaoDFeEmTexto with a header, a product table, totals ending in the access key, and
 * a QR block with consumer data beside it. gerarImpressao stores the bean and QR code in fields
 * before calling the construir methods, which read those fields, so they only work after it and
 * one instance holds one receipt at a time.
 */
package br.com.zenmeren.me.impressao.geradores.texto;

import br.com.zenmeren.GerarDameTexto;
import br.com.zenmeren.cfe.dacfe.DetProdutoBean;
import br.com.zenmeren.cfe.dacfe.PagamentoBean;
import br.com.zenmeren.cfe.dacfe.RDacfeBean;
import br.com.zenmeren.dame.ConfigDame;
import br.com.zenmeren.dfeholder.enums.TIPO_PAGAMENTO;
import br.com.zenmeren.impressao.configuracao.ALINHAMENTO;
import br.com.zenmeren.impressao.model.ColunaComTexto;
import br.com.zenmeren.impressao.model.ImpressaoDFeEmTexto;
import br.com.zenmeren.nfe.danfe.geradores.texto.GeradorDanfceTextoV4_00Reduzido;

import org.apache.commons.collections.CollectionUtils;
import org.apache.commons.lang3.StringUtils;

public class GeradorDacfeTextoV006Reduzido extends GeradorDanfceTextoV4_00Reduzido {

	/**
	 * Printed beside the QR code after the consumer lines; its breaks are literal \n characters,
	 * not GerarDameTexto.QUEBRA_DE_LINHA.
	 */
	private static final String TEXTO_CONSULTA_QRCOE = "Consulte o QRCode pelo aplicativo \n'De olho na nota', disponivel na \nAppStore (Apple) e PlayStore \n(Android)";
	/**
	 * Returned by the aplicarLarguraModuloQrCode override and written ahead of the QR start tag,
	 * so every QR block from this class carries this same module-width markup.
	 */
	private static final String LARGURA_MODULO_QRCODE = "<lmodulo>3</lmodulo>";
	private String qrCode;
	private RDacfeBean bean;
	
	public GeradorDacfeTextoV006Reduzido(ConfigDame config) {
		super(config);
	}
	
	/**
	 * The fields must be assigned before any construir call, since those methods read bean and
	 * qrCode instead of receiving them.
	 */
	@Override
	public ImpressaoDFeEmTexto gerarImpressao(String qrCode, RDacfeBean bean) {
		this.bean = bean;
		this.qrCode = qrCode;

		ImpressaoDFeEmTexto impressaoDFe = new ImpressaoDFeEmTexto();
		impressaoDFe.setCabecalho(construirCabecalho());
		impressaoDFe.setProdutos(construirProdutos());
		impressaoDFe.setTotalizadoresEEmissao(construirTotalizadoresEEmissao());
		impressaoDFe.setDadosQrCodeReduzido(construirDadosQRCode());
		// The QR content already travels inside the reduced QR block, so the separate content is
		// an empty string rather than null.
		impressaoDFe.setConteudoQrCode("");

		return impressaoDFe;
	}

	@Override
	protected String construirCabecalho() {
		StringBuilder cabecalho = new StringBuilder();

		cabecalho.append(aplicarEstiloNegrito(processador.alinharAoCentro(bean.getEmitFantasia())));
		cabecalho.append(alinharAoCentroComEstiloReduzido(bean.getEmitNome()));
		String documentoEmissor = new StringBuilder()
				.append("CNPJ:").append(bean.getEmitCnpj()).append(" IE:").append(bean.getEmitIE())
				.toString();
		cabecalho.append(alinharAoCentroComEstiloReduzido(documentoEmissor));
		
		// Turns both real newline characters (regex \n) and the two-character sequence backslash-n
		// (regex \\n) into QUEBRA_DE_LINHA, so either form splits into separate centered lines; a
		// null address throws NullPointerException here.
		final String enderecoEmissor = bean.getEmitEndereco().replaceAll("\\n", GerarDameTexto.QUEBRA_DE_LINHA).replaceAll("\\\\n", GerarDameTexto.QUEBRA_DE_LINHA);
		
		for (String linhaEnderecoEmissor : enderecoEmissor.split(GerarDameTexto.QUEBRA_DE_LINHA)) {
			cabecalho.append(alinharAoCentroComEstiloReduzido(linhaEnderecoEmissor));
		}
		
		// Number and series share one line as two half-width columns (0.5 + 0.5); the whole line
		// is then centered, made bold and reduced.
		final ColunaComTexto colunaNumeroNota = new ColunaComTexto(0.5, new StringBuilder().append("CF-e nº: ").append(bean.getNumeroDocumento()).toString());
		final ColunaComTexto colunaSerieNota = new ColunaComTexto(0.5, new StringBuilder().append("Série: ").append(bean.getSerieSAT()).toString());
		
		cabecalho
		.append(GerarDameTexto.QUEBRA_DE_LINHA)
		.append(aplicarEstiloReduzido(aplicarEstiloNegrito(processador.alinharAoCentro(processador.criarTextoEmColunas(colunaNumeroNota, colunaSerieNota)))));
		
		String textoDataEmissao = processador.alinharAoCentro(formatarData(bean.getDataEmissao()));
		cabecalho.append(aplicarEstiloReduzido(aplicarEstiloNegrito(textoDataEmissao)));

		return cabecalho.toString();
	}

	/**
	 * Header widths 0.17 + 0.2 + 0.17 + 0.23 + 0.23 add up to 1.0; the extended description takes
	 * 0.83, the width left beside the 0.17 code column, for the two-line fallback in
	 * adicionarItens.
	 */
	@Override
	protected String construirProdutos() {
		StringBuilder produtos = new StringBuilder();
		final ColunaComTexto colunaCodigo = new ColunaComTexto(0.17, "COD");
		final ColunaComTexto colunaDescricao = new ColunaComTexto(0.2,"DESC", true);
		final ColunaComTexto colunaQuantidade = new ColunaComTexto(0.17, "QTD", ALINHAMENTO.CENTRO);
		final ColunaComTexto colunaValorUnitario = new ColunaComTexto(0.23, "VL UN", ALINHAMENTO.CENTRO);
		final ColunaComTexto colunaValorTotal = new ColunaComTexto(0.23, "VL ITEM", ALINHAMENTO.CENTRO);
		final ColunaComTexto colunaDescricaoExtendida = new ColunaComTexto(0.83, "", true);
		final ColunaComTexto colunaVazia = new ColunaComTexto(0.4, "", true);

		String cabecalhoTabelaProdutos = aplicarEstiloNegrito(processador.criarTextoEmColunas(colunaCodigo, colunaDescricao, colunaQuantidade, colunaValorUnitario, colunaValorTotal));
		
		produtos
		.append(aplicarEstiloReduzido(cabecalhoTabelaProdutos))
		.append(GerarDameTexto.QUEBRA_DE_LINHA);
		
		produtos.append(processador.getFinalizacaoLinha());

		adicionarItens(colunaCodigo, colunaDescricao, colunaQuantidade, colunaValorUnitario, colunaValorTotal,
				colunaDescricaoExtendida, colunaVazia, produtos);

		produtos.append(processador.getFinalizacaoLinha());

		return produtos.toString();
	}

	/**
	 * Reuses the same column objects for every item, only swapping their text; the EmImpressao
	 * locals are aliases, not copies, so after the loop the caller's columns hold the last item's
	 * values.
	 */
	protected void adicionarItens(final ColunaComTexto colunaCodigo, final ColunaComTexto colunaDescricao, final ColunaComTexto colunaQuantidade,
			final ColunaComTexto colunaValorUnitario, final ColunaComTexto colunaValorTotal,
			final ColunaComTexto colunaDescricaoExtendida, final ColunaComTexto colunaVazia, StringBuilder produtos) {

		ColunaComTexto colunaCodigoEmImpressao;
		ColunaComTexto colunaDescricaoEmImpressao;
		ColunaComTexto colunaQuantidadeEmImpressao;
		ColunaComTexto colunaValorUnitarioEmImpressao;
		ColunaComTexto colunaValorTotalEmImpressao;
		
		String textoProduto;

		for (DetProdutoBean item : bean.getProdutos()) {
			colunaCodigoEmImpressao = colunaCodigo;
			colunaCodigoEmImpressao.setTexto(item.getCodigo());
			
			colunaDescricaoEmImpressao = colunaDescricao;
			colunaDescricaoEmImpressao.setTexto(item.getDescricao());

			colunaQuantidadeEmImpressao = colunaQuantidade;
			// The formatted quantity is followed directly by the unit with no separator.
			colunaQuantidadeEmImpressao.setTexto(new StringBuilder().append(formatarValorDecimal(item.getQuantidade())).append(item.getUnidade()).toString());

			colunaValorUnitarioEmImpressao = colunaValorUnitario;
			colunaValorUnitarioEmImpressao.setTexto(formatarValorDecimal(item.getValor()));

			colunaValorTotalEmImpressao = colunaValorTotal;
			colunaValorTotalEmImpressao.setTexto(formatarValorDecimal(item.getTotal()));

			textoProduto = aplicarEstiloReduzido(processador.criarTextoEmColunas(colunaCodigoEmImpressao, colunaDescricaoEmImpressao, 
					colunaQuantidadeEmImpressao, colunaValorUnitarioEmImpressao, colunaValorTotalEmImpressao));

			// Descricao longa: imprime codigo e descricao numa linha e os valores na seguinte
			if (textoProduto.contains(GerarDameTexto.QUEBRA_DE_LINHA)) {
				// The code column still holds this item's code, so the first line pairs it with
				// the full description in the 0.83 column.
				colunaDescricaoExtendida.setTexto(item.getDescricao());
				textoProduto = new StringBuilder(String.valueOf(aplicarEstiloReduzido(processador.criarTextoEmColunas(colunaCodigo, colunaDescricaoExtendida)))).append(GerarDameTexto.QUEBRA_DE_LINHA).toString();
				// colunaQuantidade, colunaValorUnitario and colunaValorTotal are the same objects
				// set above, so they still carry this item's values; the blank colunaVazia pushes
				// them to the right on the second line.
				textoProduto = new StringBuilder(String.valueOf(textoProduto)).append(aplicarEstiloReduzido(processador.criarTextoEmColunas(colunaVazia, colunaQuantidade, colunaValorUnitario, colunaValorTotal))).toString();
			}
			
			produtos.append(textoProduto).append(GerarDameTexto.QUEBRA_DE_LINHA);
		}
	}

	/**
	 * Every row reuses colunaLabel (0.6) and colunaValor (0.4, right-aligned); only the first
	 * value is bold, because later rows replace the text through setTexto without the bold style.
	 */
	@Override
	protected String construirTotalizadoresEEmissao() {
		StringBuilder totalizadores = new StringBuilder();
		final ColunaComTexto colunaLabel = new ColunaComTexto(0.6, "Total bruto de itens");
		final ColunaComTexto colunaValor = new ColunaComTexto(0.4, aplicarEstiloNegrito(formatarValorDecimal(bean.getValorTotalProd())), ALINHAMENTO.DIREITA, true);

		totalizadores.append(aplicarEstiloReduzido(processador.criarTextoEmColunas(colunaLabel, colunaValor))).append(GerarDameTexto.QUEBRA_DE_LINHA);

		// Discount and other-expense rows appear only when isValorMaiorQueZero accepts the value,
		// so a zero amount prints no row.
		if (isValorMaiorQueZero(bean.getValorDesconto())) {
			colunaLabel.setTexto("Total de descontos sobre item");
			colunaValor.setTexto(formatarValorDecimal(bean.getValorDesconto()));

			totalizadores.append(aplicarEstiloReduzido(processador.criarTextoEmColunas(colunaLabel, colunaValor))).append(GerarDameTexto.QUEBRA_DE_LINHA);
		}

		if (isValorMaiorQueZero(bean.getValorOutro())) {
			colunaLabel.setTexto("Outras Despesas R$");
			colunaValor.setTexto(formatarValorDecimal(bean.getValorOutro()));

			totalizadores.append(aplicarEstiloReduzido(processador.criarTextoEmColunas(colunaLabel, colunaValor))).append(GerarDameTexto.QUEBRA_DE_LINHA);
		}

		// With discount 0 and other expenses 0 no payable row is printed and the gross total
		// stands alone; otherwise this row is bold, including its trailing break.
		if (temAcrescimosOuDesconto(bean)) {
			colunaLabel.setTexto("Valor a Pagar R$");
			colunaValor.setTexto(formatarValorDecimal(bean.getValorTotal()));

			totalizadores.append(aplicarEstiloReduzido(aplicarEstiloNegrito(new StringBuilder(String.valueOf(processador.criarTextoEmColunas(colunaLabel, colunaValor))).append(GerarDameTexto.QUEBRA_DE_LINHA).toString())));
		}

		// isNotEmpty covers both a null and an empty payment list; each payment prints the
		// TIPO_PAGAMENTO description found from its code, then its value.
		if (CollectionUtils.isNotEmpty(bean.getPagamentos())) {
			for (PagamentoBean pagamento : bean.getPagamentos()) {
				colunaLabel.setTexto(TIPO_PAGAMENTO.fromCodigo(pagamento.getCodigo()).getDescricao());
				colunaValor.setTexto(formatarValorDecimal(pagamento.getValor()));
				
				totalizadores.append(aplicarEstiloReduzido(processador.criarTextoEmColunas(colunaLabel, colunaValor))).append(GerarDameTexto.QUEBRA_DE_LINHA);
			}
		}

		// Unlike discount and other expenses, change is printed whenever it is non-null, so a zero
		// change still produces a row.
		if (bean.getValorTroco() != null) {
			colunaLabel.setTexto("Troco R$");
			colunaValor.setTexto(formatarValorDecimal(bean.getValorTroco()));
			
			totalizadores.append(aplicarEstiloReduzido(processador.criarTextoEmColunas(colunaLabel, colunaValor))).append(GerarDameTexto.QUEBRA_DE_LINHA);
		}
		
		totalizadores.append(GerarDameTexto.QUEBRA_DE_LINHA);
		totalizadores.append(aplicarEstiloNegrito(alinharAoCentroComEstiloReduzido(bean.getChaveAcesso()))).append(GerarDameTexto.QUEBRA_DE_LINHA);

		return totalizadores.toString();
	}

	
	/**
	 * Builds the side text first, then emits module width, QR start tag, QR content, side text and
	 * QR end tag in that order, so the consumer lines sit between the tags next to the code; the
	 * name line is skipped when destNome is blank.
	 */
	protected String construirDadosQRCode() {
		StringBuilder infoQrCode = new StringBuilder();
		String desCnpjCpf = bean.getDestCpfCnpj();
		StringBuilder identificacaoConsumidor = new StringBuilder(aplicarEstiloNegrito(aplicarEstiloReduzido(getIdentificacaoConsumidor(desCnpjCpf)))).append(GerarDameTexto.QUEBRA_DE_LINHA);
		if (StringUtils.isNotBlank(bean.getDestNome())) {
			identificacaoConsumidor.append(aplicarEstiloReduzido(processador.alinharAEsquerda(new StringBuilder("Nome: ").append(bean.getDestNome()).toString())));
		}

		identificacaoConsumidor.append(GerarDameTexto.QUEBRA_DE_LINHA).append(aplicarEstiloReduzido(TEXTO_CONSULTA_QRCOE));

		infoQrCode.append(aplicarLarguraModuloQrCode());
		infoQrCode.append(aplicarTagInicioQrCode());
		infoQrCode.append(qrCode);
		infoQrCode.append(alinharAoLadoDoQrCode(identificacaoConsumidor.toString()));
		infoQrCode.append(aplicarTagFimQrCode());

		return infoQrCode.toString();
	}

	/**
	 * True as soon as either discount or other expenses is positive; for example discount 0 and
	 * other 1.50 gives true.
	 */
	protected boolean temAcrescimosOuDesconto(RDacfeBean beanCupom) {
		return beanCupom.getValorDesconto() > 0 || beanCupom.getValorOutro() > 0;
	}

	@Override
	protected String aplicarLarguraModuloQrCode() {
		return LARGURA_MODULO_QRCODE;
	}
}
