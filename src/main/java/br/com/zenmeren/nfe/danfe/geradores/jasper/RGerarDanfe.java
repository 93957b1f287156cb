/*
 * Fills an RDanfeBean from an NF-e DOM and passes it to the inherited gerar together with the
 * emitter's document and the logo. Both public gerarJasperPrint overloads end in preencherBean. It
 * reads identification, emitter, recipient, totals, additional text and QR Code data, then builds
 * one product bean per det and one Duplicata per cobr/dup. Subclasses reuse preencherBean, then
 * add fields to the bean or pick other models before calling gerar.
 */
package br.com.zenmeren.nfe.danfe.geradores.jasper;

import br.com.zenmeren.dame.ConfigDame;
import br.com.zenmeren.nfe.danfe.Duplicata;
import br.com.zenmeren.nfe.danfe.RDanfeBean;
import br.com.zenmeren.nfe.danfe.RDanfeProdutosBean;
import br.com.zenmeren.relatorio.RGerarDameJasper;

import java.io.File;
import java.text.ParseException;
import java.text.SimpleDateFormat;
import java.util.Date;

import net.sf.jasperreports.engine.JasperPrint;

import org.apache.commons.lang3.StringUtils;
import org.apache.xmlbeans.XmlObject;
import org.w3c.dom.Element;
import org.w3c.dom.Node;

/**
 * DANFE (modelo 55) em Jasper, leiaute 1.10; as versoes seguintes do leiaute herdam a leitura do XML, que e
 * feita pelos nomes dos elementos. Modelos padrao: danfe_padrao e, para os itens, subdanfe_padrao.
 */
public class RGerarDanfe extends RGerarDameJasper<XmlObject> {

	public RGerarDanfe(ConfigDame config) {
		super(config);
	}

	public RGerarDanfe(File dame, File subdame, File logo) {
		super(dame, subdame, logo);
	}

	@Override
	protected String getNomeModelo() {
		return "danfe_padrao";
	}

	@Override
	protected String getNomeSubmodelo() {
		return "subdanfe_padrao";
	}

	@Override
	public JasperPrint gerarJasperPrint(XmlObject nfe, Long nProt, Date dhProt, File logo, String custom, String mensagemFisco) {
		// A null qrCode means the bean takes infNFeSupl/qrCode from the XML, if there is one.
		return gerarJasperPrint(nfe, nProt, dhProt, logo, custom, null, mensagemFisco);
	}

	@Override
	public JasperPrint gerarJasperPrint(XmlObject nfe, Long nProt, Date dhProt, File logo, String custom, String qrCode,
			String mensagemFisco) {
		RDanfeBean bean = preencherBean(nfe, nProt, dhProt, custom, qrCode, mensagemFisco);
		return gerar(bean, getDocumentoEmitente(nfe), logo);
	}

	/**
	 * Passes both the CNPJ and the CPF path, so an emitter that is a person is covered too;
	 * RGerarDanfce4_00 uses the result to look up its configured models.
	 */
	protected String getDocumentoEmitente(XmlObject nfe) {
		return valor(nfe.getDomNode(), "emit/CNPJ", "emit/CPF");
	}

	/**
	 * Le os dados da NF-e; o QR Code dado prevalece sobre o do XML (infNFeSupl).
	 */
	protected RDanfeBean preencherBean(XmlObject nfe, Long nProt, Date dhProt, String custom, String qrCode, String mensagemFisco) {
		Node xml = nfe.getDomNode();
		RDanfeBean bean = new RDanfeBean();
		Element infNFe = elemento(xml, "infNFe");
		// The Id attribute carries the key behind an NFe prefix, so Id NFe123 yields 123; without
		// an infNFe element the key is empty.
		bean.setChaveAcesso(infNFe != null ? StringUtils.removeStart(infNFe.getAttribute("Id"), "NFe") : "");
		bean.setNumero(valor(xml, "ide/nNF"));
		bean.setSerie(valor(xml, "ide/serie"));
		bean.setDataEmissao(valor(xml, "ide/dhEmi", "ide/dEmi"));
		bean.setNaturezaOperacao(valor(xml, "ide/natOp"));
		// Only an explicit 0 prints ENTRADA; any other value, or a missing tpNF, prints SAIDA.
		bean.setTipoOperacao("0".equals(valor(xml, "ide/tpNF")) ? "0 - ENTRADA" : "1 - SAIDA");
		// Environment 2 is homologation and gets the no-fiscal-value warning; any other value
		// leaves the field empty.
		bean.setAmbiente("2".equals(valor(xml, "ide/tpAmb")) ? "SEM VALOR FISCAL - EMITIDA EM AMBIENTE DE HOMOLOGACAO" : "");
		bean.setProtocolo(formatarProtocolo(nProt, dhProt));

		bean.setEmitNome(valor(xml, "emit/xNome"));
		bean.setEmitFantasia(valor(xml, "emit/xFant"));
		bean.setEmitCnpj(valor(xml, "emit/CNPJ", "emit/CPF"));
		bean.setEmitIE(valor(xml, "emit/IE"));
		bean.setEmitEndereco(endereco(elemento(xml, "emit/enderEmit")));
		bean.setEmitMunicipio(valor(xml, "enderEmit/xMun"));
		bean.setEmitUf(valor(xml, "enderEmit/UF"));

		bean.setDestNome(valor(xml, "dest/xNome"));
		bean.setDestCpfCnpj(valor(xml, "dest/CNPJ", "dest/CPF", "dest/idEstrangeiro"));
		bean.setDestIE(valor(xml, "dest/IE"));
		bean.setDestEndereco(endereco(elemento(xml, "dest/enderDest")));
		bean.setDestMunicipio(valor(xml, "enderDest/xMun"));
		bean.setDestUf(valor(xml, "enderDest/UF"));

		bean.setValorBC(formatarValor(valor(xml, "ICMSTot/vBC")));
		bean.setValorICMS(formatarValor(valor(xml, "ICMSTot/vICMS")));
		bean.setValorProdutos(formatarValor(valor(xml, "ICMSTot/vProd")));
		bean.setValorFrete(formatarValor(valor(xml, "ICMSTot/vFrete")));
		bean.setValorDesconto(formatarValor(valor(xml, "ICMSTot/vDesc")));
		bean.setValorTotal(formatarValor(valor(xml, "ICMSTot/vNF")));
		bean.setValorTributos(formatarValor(valor(xml, "ICMSTot/vTotTrib")));

		// o "\\n" do texto (o dos tributos aproximados, por exemplo) e a quebra de linha, como nos DANFC-e em texto
		bean.setInformacoesComplementares(StringUtils.replace(valor(xml, "infAdic/infCpl"), "\\n", "\n"));
		bean.setMensagemFisco(StringUtils.defaultString(mensagemFisco));
		// A non-blank qrCode argument overrides the XML's; RGerarDanfce checks the result before
		// it decides whether to generate one.
		bean.setQrCode(StringUtils.isNotBlank(qrCode) ? qrCode : valor(xml, "infNFeSupl/qrCode"));
		bean.setUrlChave(valor(xml, "infNFeSupl/urlChave"));
		bean.setConteudoCustomizado(StringUtils.defaultString(custom));

		// Products are added in document order. Quantity is copied as raw text, while unit and
		// total values are formatted.
		for (Element det : elementos(xml, "det")) {
			RDanfeProdutosBean produto = new RDanfeProdutosBean();
			produto.setCodigo(valor(det, "prod/cProd"));
			produto.setDescricao(valor(det, "prod/xProd"));
			produto.setNcm(valor(det, "prod/NCM"));
			produto.setCfop(valor(det, "prod/CFOP"));
			produto.setUnidade(valor(det, "prod/uCom"));
			produto.setQuantidade(valor(det, "prod/qCom"));
			produto.setValorUnitario(formatarValor(valor(det, "prod/vUnCom")));
			produto.setValorTotal(formatarValor(valor(det, "prod/vProd")));
			bean.getProdutos().add(produto);
		}
		for (Element dup : elementos(xml, "cobr/dup")) {
			String valorDup = valor(dup, "vDup");
			// A blank vDup gives a null value, but a non-numeric one makes Double.valueOf throw
			// and aborts the whole bean. An unparseable dVenc only yields a null date.
			bean.getDuplicatas().add(new Duplicata(valor(dup, "nDup"), data(valor(dup, "dVenc")),
					StringUtils.isNotBlank(valorDup) ? Double.valueOf(valorDup) : null));
		}
		return bean;
	}

	/**
	 * Builds one address line and adds each part only when present. For example, xLgr Rua A, nro
	 * 10, no xCpl and xBairro Centro give Rua A, 10 - Centro. A missing address element gives an
	 * empty string.
	 */
	private static String endereco(Element ender) {
		if (ender == null) {
			return "";
		}
		StringBuilder sb = new StringBuilder(valor(ender, "xLgr"));
		String numero = valor(ender, "nro");
		if (!numero.isEmpty()) {
			sb.append(", ").append(numero);
		}
		String complemento = valor(ender, "xCpl");
		if (!complemento.isEmpty()) {
			sb.append(" ").append(complemento);
		}
		String bairro = valor(ender, "xBairro");
		if (!bairro.isEmpty()) {
			sb.append(" - ").append(bairro);
		}
		return sb.toString();
	}

	/**
	 * Reads dVenc in yyyy-MM-dd form; blank or unparseable text gives null, so the duplicate has
	 * no due date. A new formatter is made per call because SimpleDateFormat instances are not
	 * thread-safe.
	 */
	private static Date data(String data) {
		if (StringUtils.isBlank(data)) {
			return null;
		}
		try {
			return new SimpleDateFormat("yyyy-MM-dd").parse(data);
		} catch (ParseException e) {
			return null;
		}
	}
}
