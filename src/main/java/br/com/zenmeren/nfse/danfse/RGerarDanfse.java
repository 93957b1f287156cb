/*
 * Renders a DANFSE from an NFS-e XML document. The XML becomes a DOM node, either directly from an
 * XmlObject or by parsing the wrapper's text. gerarJasperPrint fills a map of named report fields
 * from element paths, formats the money fields, and passes the map and the template loaded from
 * dame to gerar. geraRelatorio turns that print into PDF bytes.
 */
package br.com.zenmeren.nfse.danfse;

import br.com.zenmeren.model.xml.wrapper.dfe.IXmlDFe;
import br.com.zenmeren.relatorio.RGerarDameJasper;
import br.com.zenmeren.relatorio.RRelatorioJasper;

import java.io.File;
import java.util.Date;
import java.util.HashMap;
import java.util.Map;

import net.sf.jasperreports.engine.JasperPrint;

import org.apache.xmlbeans.XmlException;
import org.apache.xmlbeans.XmlObject;
import org.w3c.dom.Node;

/**
 * DANFSE (NFS-e, padrao ABRASF 1.x e 2.x) em Jasper, com os modelos dados no construtor (padrao:
 * danfse_padrao, sem submodelo). Os dados sao lidos do XML da NFS-e pelos nomes dos elementos.
 *
 * @param <T> tipo do XML da NFS-e: o XmlObject ou o seu wrapper (IXmlDFe)
 */
public class RGerarDanfse<T> extends RGerarDameJasper<T> {

	public RGerarDanfse(File dame, File subdame, File logo) {
		super(dame, subdame, logo);
	}

	@Override
	protected String getNomeModelo() {
		return "danfse_padrao";
	}

	@Override
	protected String getNomeSubmodelo() {
		return null;
	}

	/**
	 * O PDF da DANFSE da NFS-e; a entidade da nota nao e necessaria, pois o XML traz todos os dados.
	 */
	public byte[] geraRelatorio(T xmlNFSe, Object nfse) {
		// The nfse argument is ignored, and the protocol, logo, custom text and fiscal message all
		// go as null.
		return RRelatorioJasper.geraRelatorioPDF(gerarJasperPrint(xmlNFSe, null, null, null, null, null));
	}

	@Override
	public JasperPrint gerarJasperPrint(T xmlNFSe, Long nProt, Date dhProt, File logo, String custom, String mensagemFisco) {
		Node xml = getNo(xmlNFSe);
		Map<String, Object> dados = new HashMap<String, Object>();
		dados.put("numero", valor(xml, "InfNfse/Numero"));
		dados.put("codigoVerificacao", valor(xml, "InfNfse/CodigoVerificacao"));
		// Where two or more paths are given, they cover elements that sit in different groups
		// across the supported layouts.
		dados.put("dataEmissao", valor(xml, "InfNfse/DataEmissao", "InfDeclaracaoPrestacaoServico/DataEmissao"));
		dados.put("competencia", valor(xml, "InfNfse/Competencia", "InfDeclaracaoPrestacaoServico/Competencia"));
		dados.put("prestadorNome", valor(xml, "PrestadorServico/RazaoSocial", "Prestador/RazaoSocial"));
		dados.put("prestadorCnpj", valor(xml, "IdentificacaoPrestador/Cnpj", "IdentificacaoPrestador/CpfCnpj", "Prestador/CpfCnpj", "Prestador/Cnpj"));
		dados.put("prestadorInscricaoMunicipal", valor(xml, "IdentificacaoPrestador/InscricaoMunicipal", "Prestador/InscricaoMunicipal"));
		dados.put("prestadorEndereco", endereco(xml, "PrestadorServico"));
		dados.put("tomadorNome", valor(xml, "TomadorServico/RazaoSocial", "Tomador/RazaoSocial"));
		dados.put("tomadorCpfCnpj", valor(xml, "IdentificacaoTomador/CpfCnpj"));
		dados.put("tomadorEndereco", endereco(xml, "TomadorServico"));
		dados.put("discriminacao", valor(xml, "Servico/Discriminacao"));
		dados.put("itemListaServico", valor(xml, "Servico/ItemListaServico"));
		// Monetary values pass through formatarValor; the rate (aliquota) is kept as read.
		dados.put("valorServicos", formatarValor(valor(xml, "Valores/ValorServicos")));
		dados.put("valorDeducoes", formatarValor(valor(xml, "Valores/ValorDeducoes")));
		dados.put("baseCalculo", formatarValor(valor(xml, "ValoresNfse/BaseCalculo", "Valores/BaseCalculo")));
		dados.put("aliquota", valor(xml, "ValoresNfse/Aliquota", "Valores/Aliquota"));
		dados.put("valorIss", formatarValor(valor(xml, "ValoresNfse/ValorIss", "Valores/ValorIss")));
		dados.put("valorLiquido", formatarValor(valor(xml, "ValoresNfse/ValorLiquidoNfse", "Valores/ValorLiquidoNfse")));
		dados.put("outrasInformacoes", valor(xml, "InfNfse/OutrasInformacoes"));
		// Only the main template is loaded here; this method does not use the subdame given to the
		// constructor.
		return gerar(dados, carregar(dame, getNomeModelo()), null, logo);
	}

	/**
	 * An XmlObject is used as is. Any other T is cast to IXmlDFe, so a type that is neither fails
	 * with ClassCastException.
	 */
	private Node getNo(T xmlNFSe) {
		if (xmlNFSe instanceof XmlObject) {
			return ((XmlObject) xmlNFSe).getDomNode();
		}
		try {
			return XmlObject.Factory.parse(((IXmlDFe) xmlNFSe).getXmlText()).getDomNode();
		} catch (XmlException e) {
			// Parse errors become unchecked, with the XmlException kept as the cause.
			throw new IllegalArgumentException("XML da NFS-e invalido: " + e.getMessage(), e);
		}
	}

	private static String endereco(Node xml, String grupo) {
		// The fallback drops "Servico" from the group name, so PrestadorServico also tries
		// Prestador/Endereco/Endereco, and TomadorServico tries Tomador.
		String logradouro = valor(xml, grupo + "/Endereco/Endereco", grupo.replace("Servico", "") + "/Endereco/Endereco");
		String numero = valor(xml, grupo + "/Endereco/Numero", grupo.replace("Servico", "") + "/Endereco/Numero");
		String bairro = valor(xml, grupo + "/Endereco/Bairro", grupo.replace("Servico", "") + "/Endereco/Bairro");
		// With Rua A, 10 and Centro the result is "Rua A, 10 - Centro". An empty number or
		// district drops its separator, giving "Rua A - Centro" when the number is empty.
		return logradouro + (numero.isEmpty() ? "" : ", " + numero) + (bairro.isEmpty() ? "" : " - " + bairro);
	}
}
