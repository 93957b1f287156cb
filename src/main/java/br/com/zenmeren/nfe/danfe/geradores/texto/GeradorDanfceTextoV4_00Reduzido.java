/*
 * Builds the reduced DANFC-e as an ImpressaoDFeEmTexto, filled block by block: a header, the item
 * table, the totals with payments and the access key, and a QR block that prints the consumer
 * identification beside the code. gerarImpressao first stores the QR content and the RDacfeBean in
 * fields, then calls the four builders, which read those fields, so the builders give meaningful
 * output only after that assignment. Each piece of text goes through the inherited processador for
 * alignment and column layout, and through the inherited style helpers for bold and reduced font.
 */
package br.com.zenmeren.nfe.danfe.geradores.texto;

import br.com.zenmeren.cfe.dacfe.DetProdutoBean;
import br.com.zenmeren.cfe.dacfe.PagamentoBean;
import br.com.zenmeren.cfe.dacfe.RDacfeBean;
import br.com.zenmeren.dame.ConfigDame;
import br.com.zenmeren.dfeholder.enums.TIPO_PAGAMENTO;
import br.com.zenmeren.impressao.configuracao.ALINHAMENTO;
import br.com.zenmeren.impressao.model.ColunaComTexto;
import br.com.zenmeren.impressao.model.ImpressaoDFeEmTexto;

import org.apache.commons.lang3.StringUtils;

/**
 * DANFC-e reduzida em texto: cabecalho curto, itens em fonte reduzida, totais e o QR Code com a
 * identificacao do consumidor ao lado. Guarda o documento em campos durante a geracao: uma instancia nao
 * gera dois documentos ao mesmo tempo.
 */
public class GeradorDanfceTextoV4_00Reduzido extends GeradorDanfceTextoV4_00 {

	/**
	 * Printed under the consumer identification; the embedded line breaks split it into three
	 * lines.
	 */
	private static final String TEXTO_CONSULTA_QRCODE = "Consulte pela Chave de Acesso \nou pelo QR Code no site da \nSEFAZ do seu estado";
	/**
	 * Returned by aplicarLarguraModuloQrCode and placed first in the QR block that
	 * construirDadosQRCode builds.
	 */
	private static final String LARGURA_MODULO_QRCODE = "<lmodulo>4</lmodulo>";

	/**
	 * Both are set at the start of gerarImpressao and read by every construir method; they keep
	 * the last document until the next call.
	 */
	private String qrCode;
	private RDacfeBean bean;

	public GeradorDanfceTextoV4_00Reduzido(ConfigDame config) {
		super(config);
	}

	/**
	 * Each builder starts its own StringBuilder and uses only the two fields, so the call order
	 * here sets the sequence of work but no block depends on another.
	 */
	public ImpressaoDFeEmTexto gerarImpressao(String qrCode, RDacfeBean bean) {
		this.qrCode = qrCode;
		this.bean = bean;
		ImpressaoDFeEmTexto impressao = new ImpressaoDFeEmTexto();
		impressao.setCabecalho(construirCabecalho());
		impressao.setProdutos(construirProdutos());
		impressao.setTotalizadoresEEmissao(construirTotalizadoresEEmissao());
		impressao.setDadosQrCodeReduzido(construirDadosQRCode());
		// o QR Code ja vai no bloco reduzido
		impressao.setConteudoQrCode("");
		return impressao;
	}

	protected String construirCabecalho() {
		StringBuilder cabecalho = new StringBuilder();
		cabecalho.append(aplicarEstiloNegrito(processador.alinharAoCentro(bean.getEmitFantasia())));
		cabecalho.append(alinharAoCentroComEstiloReduzido("CNPJ:" + bean.getEmitCnpj() + " IE:" + bean.getEmitIE()));
		// The address may mark line ends with the two characters backslash and n; the regex turns
		// each marker into QUEBRA_DE_LINHA, and the split centers each part on its own reduced
		// line, so 'Rua A\nCentro' prints as two lines.
		for (String linha : bean.getEmitEndereco().replaceAll("\\\\n", QUEBRA_DE_LINHA).split(QUEBRA_DE_LINHA)) {
			cabecalho.append(alinharAoCentroComEstiloReduzido(linha));
		}
		// Two half-width columns put the number and the series on one bold, centered line,
		// preceded by a blank line.
		ColunaComTexto colunaNumero = new ColunaComTexto(0.5, "NFC-e nº: " + bean.getNumeroDocumento());
		ColunaComTexto colunaSerie = new ColunaComTexto(0.5, "Série: " + bean.getSerieSAT());
		cabecalho.append(QUEBRA_DE_LINHA).append(aplicarEstiloReduzido(aplicarEstiloNegrito(
				processador.alinharAoCentro(processador.criarTextoEmColunas(colunaNumero, colunaSerie)))));
		cabecalho.append(aplicarEstiloReduzido(aplicarEstiloNegrito(processador.alinharAoCentro(formatarData(bean.getDataEmissao())))));
		return cabecalho.toString();
	}

	protected String construirProdutos() {
		StringBuilder produtos = new StringBuilder();
		// The header widths 0.17+0.2+0.17+0.23+0.23 add up to 1.0 of the line; the same column
		// objects are reused for every item, and only their text changes.
		ColunaComTexto colunaCodigo = new ColunaComTexto(0.17, "COD");
		ColunaComTexto colunaDescricao = new ColunaComTexto(0.2, "DESC", true);
		ColunaComTexto colunaQuantidade = new ColunaComTexto(0.17, "QTD", ALINHAMENTO.CENTRO);
		ColunaComTexto colunaValorUnitario = new ColunaComTexto(0.23, "VL UN", ALINHAMENTO.CENTRO);
		ColunaComTexto colunaValorTotal = new ColunaComTexto(0.23, "VL ITEM", ALINHAMENTO.CENTRO);
		// Used when an item wraps: 0.83 is the width left after the 0.17 code column, so the code
		// and the full description share one line.
		ColunaComTexto colunaDescricaoExtendida = new ColunaComTexto(0.83, "", true);
		// Blank left column that pushes quantity, unit value and item total to the right on the
		// second line of a wrapped item.
		ColunaComTexto colunaVazia = new ColunaComTexto(0.4, "", true);
		produtos.append(aplicarEstiloReduzido(aplicarEstiloNegrito(processador.criarTextoEmColunas(colunaCodigo,
				colunaDescricao, colunaQuantidade, colunaValorUnitario, colunaValorTotal)))).append(QUEBRA_DE_LINHA);
		produtos.append(processador.getFinalizacaoLinha());
		for (DetProdutoBean item : bean.getProdutos()) {
			colunaCodigo.setTexto(item.getCodigo());
			colunaDescricao.setTexto(item.getDescricao());
			// The unit is appended right after the formatted quantity, with no separator.
			colunaQuantidade.setTexto(formatarValorDecimal(item.getQuantidade()) + item.getUnidade());
			colunaValorUnitario.setTexto(formatarValorDecimal(item.getValor()));
			colunaValorTotal.setTexto(formatarValorDecimal(item.getTotal()));
			String textoProduto = aplicarEstiloReduzido(processador.criarTextoEmColunas(colunaCodigo, colunaDescricao,
					colunaQuantidade, colunaValorUnitario, colunaValorTotal));
			// A line break in the single-row text means some column did not fit. The item is then
			// redone as two rows: the code with the description at width 0.83, then the quantity
			// and values under the blank column.
			if (textoProduto.contains(QUEBRA_DE_LINHA)) {
				colunaDescricaoExtendida.setTexto(item.getDescricao());
				textoProduto = aplicarEstiloReduzido(processador.criarTextoEmColunas(colunaCodigo, colunaDescricaoExtendida))
						+ QUEBRA_DE_LINHA + aplicarEstiloReduzido(processador.criarTextoEmColunas(colunaVazia,
								colunaQuantidade, colunaValorUnitario, colunaValorTotal));
			}
			produtos.append(textoProduto).append(QUEBRA_DE_LINHA);
		}
		produtos.append(processador.getFinalizacaoLinha());
		return produtos.toString();
	}

	protected String construirTotalizadoresEEmissao() {
		StringBuilder totalizadores = new StringBuilder();
		// The label (0.6) and the right-aligned value (0.4) share one line; these two column
		// objects are reused for every total and payment row.
		ColunaComTexto colunaLabel = new ColunaComTexto(0.6, "Total bruto de itens");
		ColunaComTexto colunaValor = new ColunaComTexto(0.4, formatarValorDecimal(bean.getValorTotalProd()), ALINHAMENTO.DIREITA, true);
		totalizadores.append(aplicarEstiloReduzido(processador.criarTextoEmColunas(colunaLabel, colunaValor))).append(QUEBRA_DE_LINHA);
		// Discount and surcharge rows appear only when the value is above zero; the gross total
		// and the amount payable are always printed.
		if (isValorMaiorQueZero(bean.getValorDesconto())) {
			colunaLabel.setTexto("Total de descontos sobre item");
			colunaValor.setTexto(formatarValorDecimal(bean.getValorDesconto()));
			totalizadores.append(aplicarEstiloReduzido(processador.criarTextoEmColunas(colunaLabel, colunaValor))).append(QUEBRA_DE_LINHA);
		}
		if (isValorMaiorQueZero(bean.getValorOutro())) {
			colunaLabel.setTexto("Acréscimos R$");
			colunaValor.setTexto(formatarValorDecimal(bean.getValorOutro()));
			totalizadores.append(aplicarEstiloReduzido(processador.criarTextoEmColunas(colunaLabel, colunaValor))).append(QUEBRA_DE_LINHA);
		}
		colunaLabel.setTexto("Valor a Pagar R$");
		colunaValor.setTexto(formatarValorDecimal(bean.getValorTotal()));
		totalizadores.append(aplicarEstiloReduzido(aplicarEstiloNegrito(processador.criarTextoEmColunas(colunaLabel, colunaValor)))).append(QUEBRA_DE_LINHA);
		// Prints one row per payment; a code that TIPO_PAGAMENTO.fromCodigo does not map returns
		// null and is labelled Outros.
		for (PagamentoBean pagamento : bean.getPagamentos()) {
			TIPO_PAGAMENTO tipo = TIPO_PAGAMENTO.fromCodigo(pagamento.getCodigo());
			colunaLabel.setTexto(tipo != null ? tipo.getDescricao() : "Outros");
			colunaValor.setTexto(formatarValorDecimal(pagamento.getValor()));
			totalizadores.append(aplicarEstiloReduzido(processador.criarTextoEmColunas(colunaLabel, colunaValor))).append(QUEBRA_DE_LINHA);
		}
		// Change is printed only when it is above zero.
		if (isValorMaiorQueZero(bean.getValorTroco())) {
			colunaLabel.setTexto("Troco R$");
			colunaValor.setTexto(formatarValorDecimal(bean.getValorTroco()));
			totalizadores.append(aplicarEstiloReduzido(processador.criarTextoEmColunas(colunaLabel, colunaValor))).append(QUEBRA_DE_LINHA);
		}
		// A blank line, then the formatted access key, bold and centered, closes the totals block.
		totalizadores.append(QUEBRA_DE_LINHA);
		totalizadores.append(aplicarEstiloNegrito(alinharAoCentroComEstiloReduzido(formatarChave(bean.getChaveAcesso()))));
		return totalizadores.toString();
	}

	protected String construirDadosQRCode() {
		// The identification derived from the consumer CPF/CNPJ, in bold, starts the text shown
		// beside the QR code.
		StringBuilder identificacao = new StringBuilder(aplicarEstiloNegrito(aplicarEstiloReduzido(
				getIdentificacaoConsumidor(bean.getDestCpfCnpj())))).append(QUEBRA_DE_LINHA);
		// The name line is added only when the name is not blank.
		if (StringUtils.isNotBlank(bean.getDestNome())) {
			identificacao.append(aplicarEstiloReduzido(processador.alinharAEsquerda("Nome: " + bean.getDestNome())));
		}
		identificacao.append(QUEBRA_DE_LINHA).append(aplicarEstiloReduzido(TEXTO_CONSULTA_QRCODE));
		// The order is width tag, QR start tag, QR content, side text, end tag; a null qrCode
		// becomes an empty string through defaultString.
		return aplicarLarguraModuloQrCode() + aplicarTagInicioQrCode() + StringUtils.defaultString(qrCode)
				+ alinharAoLadoDoQrCode(identificacao.toString()) + aplicarTagFimQrCode();
	}

	/**
	 * Overrides the inherited width, so this layout always uses the fixed module tag.
	 */
	@Override
	protected String aplicarLarguraModuloQrCode() {
		return LARGURA_MODULO_QRCODE;
	}
}
