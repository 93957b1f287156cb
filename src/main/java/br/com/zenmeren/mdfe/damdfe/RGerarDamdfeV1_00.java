/*
 * Fills a map of named values from an MDF-e DOM, one entry per report field, and hands the map
 * with the logo to the inherited Jasper generation. Values are read by element paths through the
 * inherited helpers. The unloading documents become a list of municipality-and-key maps stored
 * under "itens". The 3.00 subclass reuses all of this unchanged.
 */
package br.com.zenmeren.mdfe.damdfe;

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
 * DAMDFE em Jasper, leiaute 1.00 (o 3.00 herda a leitura do XML, feita pelos nomes dos elementos). Os
 * dados vao ao relatorio num mapa; os documentos por municipio de descarregamento, em "itens", ao
 * submodelo. Modelos padrao: damdfe-padrao e subdamdfe-padrao.
 */
public class RGerarDamdfeV1_00 extends RGerarDameJasper<XmlObject> {

	/**
	 * Indexed by the modal code: index 0 is unused, and 1 to 4 give the names.
	 */
	private static final String[] MODAIS = { "", "Rodoviario", "Aereo", "Aquaviario", "Ferroviario" };

	public RGerarDamdfeV1_00(ConfigDame config) {
		super(config);
	}

	@Override
	protected String getNomeModelo() {
		return "damdfe-padrao";
	}

	@Override
	protected String getNomeSubmodelo() {
		return "subdamdfe-padrao";
	}

	@Override
	public JasperPrint gerarJasperPrint(XmlObject mdfe, Long nProt, Date dhProt, File logo, String custom, String mensagemFisco) {
		Node xml = mdfe.getDomNode();
		Map<String, Object> dados = new HashMap<String, Object>();
		Element infMDFe = elemento(xml, "infMDFe");
		// The Id attribute carries a leading "MDFe" before the key, and that prefix is stripped.
		// With no infMDFe element, the key is empty.
		dados.put("chaveAcesso", infMDFe != null ? StringUtils.removeStart(infMDFe.getAttribute("Id"), "MDFe") : "");
		dados.put("numero", valor(xml, "ide/nMDF"));
		dados.put("serie", valor(xml, "ide/serie"));
		dados.put("dataEmissao", valor(xml, "ide/dhEmi"));
		String modal = valor(xml, "ide/modal");
		// A numeric code below the table length is replaced by its name; for example, "1" gives
		// "Rodoviario". A value such as "7", or any non-numeric value, is shown as read.
		dados.put("modal", StringUtils.isNumeric(modal) && !modal.isEmpty() && Integer.parseInt(modal) < MODAIS.length ? MODAIS[Integer.parseInt(modal)] : modal);
		dados.put("protocolo", formatarProtocolo(nProt, dhProt));
		// Only tpAmb "2" adds the no-fiscal-value banner; any other value leaves this field empty.
		dados.put("ambiente", "2".equals(valor(xml, "ide/tpAmb")) ? "SEM VALOR FISCAL - EMITIDO EM AMBIENTE DE HOMOLOGACAO" : "");
		dados.put("emitNome", valor(xml, "emit/xNome"));
		dados.put("emitCnpj", valor(xml, "emit/CNPJ", "emit/CPF"));
		dados.put("emitIE", valor(xml, "emit/IE"));
		dados.put("emitEndereco", valor(xml, "enderEmit/xLgr") + ", " + valor(xml, "enderEmit/nro") + " - " + valor(xml, "enderEmit/xMun") + "/"
				+ valor(xml, "enderEmit/UF"));
		dados.put("ufInicio", valor(xml, "ide/UFIni"));
		dados.put("ufFim", valor(xml, "ide/UFFim"));
		dados.put("placa", valor(xml, "veicTracao/placa", "veicPrincipal/placa"));
		dados.put("quantidadeCTe", valor(xml, "tot/qCTe"));
		dados.put("quantidadeNFe", valor(xml, "tot/qNFe"));
		dados.put("pesoTotal", valor(xml, "tot/qCarga"));
		dados.put("valorCarga", formatarValor(valor(xml, "tot/vCarga")));
		// Joins infCpl and the fisco message with a space and then trims, so when both are empty
		// the field is an empty string.
		dados.put("informacoesComplementares", StringUtils.trimToEmpty(valor(xml, "infAdic/infCpl") + " " + StringUtils.defaultString(mensagemFisco)));
		List<Map<String, String>> itens = new ArrayList<Map<String, String>>();
		for (Element mun : elementos(xml, "infDoc/infMunDescarga")) {
			String municipio = valor(mun, "xMunDescarga");
			// Within each municipality, CT-e keys are listed before NF-e keys, and each key
			// becomes its own row.
			for (Element chave : elementos(mun, "chCTe")) {
				itens.add(item(municipio, texto(chave)));
			}
			for (Element chave : elementos(mun, "chNFe")) {
				itens.add(item(municipio, texto(chave)));
			}
		}
		dados.put("itens", itens);
		return gerar(dados, (String) dados.get("emitCnpj"), logo);
	}

	private static Map<String, String> item(String municipio, String chave) {
		Map<String, String> item = new HashMap<String, String>();
		item.put("municipio", municipio);
		item.put("chave", chave.trim());
		return item;
	}
}
