/*
 * Turns a CT-e XML into a JasperPrint by copying values found by element name into one flat map,
 * one entry per report field. Addresses are joined and money is formatted before the map goes to
 * the report. The value components under vPrest become a list of small maps under "itens".
 * gerarJasperPrint builds the whole map in one pass and then hands it, the emitter document and
 * the logo to the inherited gerar.
 */
package br.com.zenmeren.cte.dacte;

import br.com.zenmeren.dame.ConfigDame;
import br.com.zenmeren.relatorio.RGerarDameJasper;

import java.io.File;
import java.util.ArrayList;
import java.util.Date;
import java.util.HashMap;
import java.util.List;
import java.util.Map;

import net.sf.jasperreports.engine.JasperPrint;

import org.apache.commons.lang3.StringUtils;
import org.apache.xmlbeans.XmlObject;
import org.w3c.dom.Element;
import org.w3c.dom.Node;

/**
 * DACTE em Jasper, leiaute 1.03; as versoes seguintes herdam a leitura do XML, feita pelos nomes dos
 * elementos. Os dados vao ao relatorio num mapa (campos de mesmo nome); os componentes do valor da
 * prestacao, em "itens", ao submodelo. Modelos padrao: dacte_padrao e subdacte_padrao.
 */
public class RGerarDacte extends RGerarDameJasper<XmlObject> {

	/**
	 * Indexed by the numeric modal code; slot 0 is empty, so code 1 maps to the first name.
	 */
	private static final String[] MODAIS = { "", "Rodoviario", "Aereo", "Aquaviario", "Ferroviario", "Dutoviario", "Multimodal" };

	public RGerarDacte(ConfigDame config) {
		super(config);
	}

	public RGerarDacte(File dame, File subdame, File logo) {
		super(dame, subdame, logo);
	}

	@Override
	protected String getNomeModelo() {
		return "dacte_padrao";
	}

	@Override
	protected String getNomeSubmodelo() {
		return "subdacte_padrao";
	}

	@Override
	public JasperPrint gerarJasperPrint(XmlObject cte, Long nProt, Date dhProt, File logo, String custom, String mensagemFisco) {
		Node xml = cte.getDomNode();
		Map<String, Object> dados = new HashMap<String, Object>();
		Element infCte = elemento(xml, "infCte");
		// The Id attribute carries a "CTe" prefix before the key, so Id "CTe123" yields "123";
		// with no infCte element the key is an empty string.
		dados.put("chaveAcesso", infCte != null ? StringUtils.removeStart(infCte.getAttribute("Id"), "CTe") : "");
		dados.put("numero", valor(xml, "ide/nCT"));
		dados.put("serie", valor(xml, "ide/serie"));
		dados.put("dataEmissao", valor(xml, "ide/dhEmi"));
		dados.put("cfop", valor(xml, "ide/CFOP"));
		dados.put("naturezaOperacao", valor(xml, "ide/natOp"));
		String modal = valor(xml, "ide/modal");
		// Example: modal "01" parses to 1 and becomes "Rodoviario". "07" parses to 7, which is not
		// below the array length of 7, so the raw "07" is kept. Non-numeric text is also kept as
		// it is.
		dados.put("modal", StringUtils.isNumeric(modal) && !modal.isEmpty() && Integer.parseInt(modal) < MODAIS.length ? MODAIS[Integer.parseInt(modal)] : modal);
		dados.put("protocolo", formatarProtocolo(nProt, dhProt));
		// Only tpAmb "2" gets the no-fiscal-value notice; any other value leaves the field empty.
		dados.put("ambiente", "2".equals(valor(xml, "ide/tpAmb")) ? "SEM VALOR FISCAL - EMITIDO EM AMBIENTE DE HOMOLOGACAO" : "");
		dados.put("emitNome", valor(xml, "emit/xNome"));
		dados.put("emitCnpj", valor(xml, "emit/CNPJ", "emit/CPF"));
		dados.put("emitIE", valor(xml, "emit/IE"));
		dados.put("emitEndereco", valor(xml, "enderEmit/xLgr") + ", " + valor(xml, "enderEmit/nro") + " - " + valor(xml, "enderEmit/xMun") + "/"
				+ valor(xml, "enderEmit/UF"));
		dados.put("remetente", pessoa(xml, "rem"));
		dados.put("destinatario", pessoa(xml, "dest"));
		dados.put("tomador", valor(xml, "toma4/xNome", "toma/xNome"));
		dados.put("origem", valor(xml, "ide/xMunIni") + "/" + valor(xml, "ide/UFIni"));
		dados.put("destino", valor(xml, "ide/xMunFim") + "/" + valor(xml, "ide/UFFim"));
		dados.put("valorPrestacao", formatarValor(valor(xml, "vPrest/vTPrest")));
		dados.put("valorReceber", formatarValor(valor(xml, "vPrest/vRec")));
		dados.put("valorCarga", formatarValor(valor(xml, "infCarga/vCarga", "infCarga/vMerc")));
		dados.put("produtoPredominante", valor(xml, "infCarga/proPred"));
		// defaultString turns a null mensagemFisco into "". trimToEmpty then drops the joining
		// space when either part is empty.
		dados.put("observacoes", StringUtils.trimToEmpty(valor(xml, "compl/xObs") + " " + StringUtils.defaultString(mensagemFisco)));
		List<Map<String, String>> itens = new ArrayList<Map<String, String>>();
		// Each Comp element becomes one row with nome and formatted valor; with no components the
		// report gets an empty list.
		for (Element comp : elementos(xml, "vPrest/Comp")) {
			Map<String, String> item = new HashMap<String, String>();
			item.put("nome", valor(comp, "xNome"));
			item.put("valor", formatarValor(valor(comp, "vComp")));
			itens.add(item);
		}
		dados.put("itens", itens);
		// The emitter document is read back from the map, so it is the same text the report shows.
		return gerar(dados, (String) dados.get("emitCnpj"), logo);
	}

	private static String pessoa(Node xml, String grupo) {
		String nome = valor(xml, grupo + "/xNome");
		String documento = valor(xml, grupo + "/CNPJ", grupo + "/CPF");
		// Example: nome "ACME" and documento "123" give "ACME - CNPJ/CPF 123"; with no document
		// only the name is returned.
		return documento.isEmpty() ? nome : nome + " - CNPJ/CPF " + documento;
	}
}
