/*
 * Copies a sale CF-e from its DOM into an RDacfeBean: the shared emitter, consumer, numbering,
 * totals and notes through preencherComum, then the key, dates, items, discounts, payments,
 * delivery address and QR Code content. Numbers pass through numero, so absent values become 0,
 * and dates through data. preencherComum and data are also called by PreenchedorDacfeCanc. Items,
 * payments and observations are appended to the bean's lists, so a reused bean keeps its earlier
 * entries.
 */
package br.com.zenmeren.cfe.dacfe;

import br.com.zenmeren.me.sat.util.CFeUtil;
import br.com.zenmeren.sat.CFeDocument;

import java.text.ParseException;
import java.text.SimpleDateFormat;
import java.util.Date;

import org.apache.commons.lang3.StringUtils;
import org.w3c.dom.Element;
import org.w3c.dom.Node;

import static br.com.zenmeren.relatorio.RGerarDameJasper.elemento;
import static br.com.zenmeren.relatorio.RGerarDameJasper.elementos;
import static br.com.zenmeren.relatorio.RGerarDameJasper.valor;

/**
 * Preenche o {@link RDacfeBean} com o CF-e de venda (extrato do SAT).
 */
public class PreenchedorDacfe {

	/**
	 * @param qrCode assinatura do QR Code (assinaturaQRCODE; vazio: a do proprio CF-e), com que o conteudo do QR Code
	 *            (chave|data e hora|valor|CPF/CNPJ|assinatura) e montado, ou esse conteudo ja montado (o da impressao do SAT).
	 */
	public void preencher(RDacfeBean bean, CFeDocument cfe, Long nProt, Date dhProt, String qrCode) {
		Node xml = cfe.getCFe().getDomNode();
		// preencherComum must run before the QR Code is built, since that reads the consumer CPF
		// or CNPJ it sets.
		bean.setVenda(true);
		preencherComum(bean, xml);
		Element infCFe = elemento(xml, "infCFe");
		// Keeps only the digits of the Id attribute; without infCFe the key is empty.
		bean.setChaveAcesso(infCFe != null ? infCFe.getAttribute("Id").replaceAll("\\D", "") : "");
		bean.setDataEmissao(data(valor(xml, "ide/dEmi"), valor(xml, "ide/hEmi")));
		// Without a protocol date, the emission date is used as the processing date.
		bean.setDataProcessamento(dhProt != null ? dhProt : bean.getDataEmissao());
		for (Element det : elementos(xml, "det")) {
			DetProdutoBean item = new DetProdutoBean();
			item.setCodigo(valor(det, "prod/cProd"));
			item.setDescricao(valor(det, "prod/xProd"));
			item.setQuantidade(numero(valor(det, "prod/qCom")));
			item.setUnidade(valor(det, "prod/uCom"));
			item.setValor(numero(valor(det, "prod/vUnCom")));
			item.setTotal(numero(valor(det, "prod/vProd")));
			bean.getProdutos().add(item);
		}
		bean.setValorTotalProd(numero(valor(xml, "ICMSTot/vProd")));
		// Item-level and subtotal discounts add up, e.g. vDesc 1.50 and vDescSubtot 2.00 give 3.5.
		bean.setValorDesconto(numero(valor(xml, "ICMSTot/vDesc")) + numero(valor(xml, "DescAcrEntr/vDescSubtot")));
		bean.setValorOutro(numero(valor(xml, "ICMSTot/vOutro")) + numero(valor(xml, "DescAcrEntr/vAcresSubtot")));
		for (Element mp : elementos(xml, "pgto/MP")) {
			PagamentoBean pagamento = new PagamentoBean();
			// A blank cMP counts as 99; a non-numeric one throws NumberFormatException.
			pagamento.setCodigo(Integer.valueOf(StringUtils.defaultIfBlank(valor(mp, "cMP"), "99")));
			pagamento.setValor(numero(valor(mp, "vMP")));
			bean.getPagamentos().add(pagamento);
		}
		bean.setValorTroco(numero(valor(xml, "pgto/vTroco")));
		bean.setEntregaLogradouro(valor(xml, "entrega/xLgr"));
		bean.setEntregaNumero(valor(xml, "entrega/nro"));
		// A blank complement becomes null.
		bean.setEntregaComplemento(StringUtils.trimToNull(valor(xml, "entrega/xCpl")));
		bean.setEntregaBairro(valor(xml, "entrega/xBairro"));
		bean.setEntregaMunicipio(valor(xml, "entrega/xMun"));
		bean.setEntregaUf(valor(xml, "entrega/UF"));
		// A non-blank qrCode argument wins over the XML's assinaturaQRCODE; the cancellation
		// filler uses the reverse order.
		String assinatura = StringUtils.defaultIfBlank(qrCode, valor(xml, "ide/assinaturaQRCODE"));
		// Content that already holds the separator is used as is. Otherwise it is built from the
		// digit key, dEmi and hEmi joined as yyyyMMddHHmmss text, vCFe, the consumer document and
		// the signature.
		bean.setQrCode(StringUtils.contains(assinatura, CFeUtil.SEPARADOR_QRCODE) ? assinatura : CFeUtil.buildQRCode(bean.getChaveAcesso(),
				valor(xml, "ide/dEmi") + valor(xml, "ide/hEmi"), valor(xml, "total/vCFe"), bean.getDestCpfCnpj(), assinatura));
	}

	/**
	 * Emitente, consumidor, numeracao do SAT, total e informacoes adicionais, comuns a venda e ao
	 * cancelamento.
	 */
	static void preencherComum(RDacfeBean bean, Node xml) {
		bean.setEmitNome(valor(xml, "emit/xNome"));
		bean.setEmitFantasia(StringUtils.defaultIfBlank(valor(xml, "emit/xFant"), bean.getEmitNome()));
		bean.setEmitCnpj(valor(xml, "emit/CNPJ"));
		bean.setEmitIE(valor(xml, "emit/IE"));
		bean.setEmitIM(valor(xml, "emit/IM"));
		bean.setEmitXLgr(valor(xml, "enderEmit/xLgr"));
		bean.setEmitNumero(valor(xml, "enderEmit/nro"));
		bean.setEmitXCpl(StringUtils.trimToNull(valor(xml, "enderEmit/xCpl")));
		bean.setEmitXBairro(valor(xml, "enderEmit/xBairro"));
		bean.setEmitMunicipio(valor(xml, "enderEmit/xMun"));
		bean.setEmitUf(valor(xml, "enderEmit/UF"));
		// The address leaves out the complement and the UF, and breaks the line before the
		// municipality.
		bean.setEmitEndereco(bean.getEmitXLgr() + ", " + bean.getEmitNumero() + " - " + bean.getEmitXBairro() + "\n"
				+ bean.getEmitMunicipio());
		bean.setDestCpfCnpj(valor(xml, "dest/CNPJ", "dest/CPF"));
		bean.setDestNome(valor(xml, "dest/xNome"));
		bean.setNumeroDocumento(valor(xml, "ide/nCFe"));
		bean.setSerieSAT(valor(xml, "ide/nserieSAT"));
		bean.setNumeroCaixa(valor(xml, "ide/numeroCaixa"));
		bean.setValorTotal(numero(valor(xml, "total/vCFe")));
		bean.setValorTributos(numero(valor(xml, "total/vCFeLei12741")));
		// Blank complementary information becomes null.
		bean.setInfCpl(StringUtils.trimToNull(valor(xml, "infAdic/infCpl")));
		for (Element obs : elementos(xml, "infAdic/obsFisco")) {
			ObservacaoFiscoBean observacao = new ObservacaoFiscoBean();
			// getAttribute gives an empty string when xCampo is absent.
			observacao.setCampo(obs.getAttribute("xCampo"));
			observacao.setTexto(valor(obs, "xTexto"));
			bean.getObservacoes().add(observacao);
		}
	}

	static Double numero(String valor) {
		// Parses with a dot as the decimal point after trimming; blank or null gives 0, and
		// non-numeric text throws NumberFormatException.
		return StringUtils.isNotBlank(valor) ? Double.valueOf(valor.trim()) : 0D;
	}

	/** Data e hora do CF-e (AAAAMMDD e HHMMSS). */
	static Date data(String dia, String hora) {
		// No day gives null; a blank hour counts as midnight, 000000.
		if (StringUtils.isBlank(dia)) {
			return null;
		}
		try {
			// SimpleDateFormat is lenient by default, so out-of-range fields roll over instead of
			// failing; text that cannot be parsed yields null.
			return new SimpleDateFormat("yyyyMMddHHmmss").parse(dia + StringUtils.defaultIfBlank(hora, "000000"));
		} catch (ParseException e) {
			return null;
		}
	}
}
