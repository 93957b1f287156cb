/*
 * Maps each integration layout to one document model, a display name and the fully qualified class
 * names of its reception converters, and answers lookups over the declared constants.
 * getLayoutsPorModelo filters the constants by model, getConversoresPorModelo joins their
 * converter lists, and getLayoutPorNome finds one constant by its exact display name. All three
 * walk values(), so their results follow the declaration order below, and moving a constant
 * changes the order callers see. The constants hold only strings; nothing in this enum loads the
 * named classes or checks that they exist.
 */
package br.com.zenmeren.dfeholder.enums;

import java.util.ArrayList;
import java.util.Arrays;
import java.util.Collections;
import java.util.List;

/**
 * Leiautes de integracao do ERP com o Motor Periferico. Cada leiaute e de um modelo e lista, pelo nome
 * completo, as classes dos conversores de recepcao que o atendem (carregadas por reflexao em
 * MotorPerifericoMain). Cada leiaute e tambem uma chave booleana das preferencias (o nome da constante) que
 * diz se ele esta habilitado.
 */
public enum LAYOUT_INTEGRACAO {

	// NF-e
	LAYOUT_NFE_TXT("NF-e TXT", MODELO_ME.NFE,
			"br.com.zenmeren.me.recepcao.txt.ConversorEnvioNfeTxtSP",
			"br.com.zenmeren.me.recepcao.txt.ConversorCancNfeTxtSp",
			"br.com.zenmeren.me.recepcao.txt.ConversorInutNfeTxtOobj",
			"br.com.zenmeren.me.recepcao.txt.ConversorEventoNFeTxtOobj",
			"br.com.zenmeren.me.recepcao.txt.conssit.ConversorEnvioNFeConsSitTxtSP",
			"br.com.zenmeren.me.recepcao.txt.ConversorImpressaoComPreImpressaoTxt"),
	/**
	 * Display names must stay distinct: getLayoutPorNome returns the first constant whose name
	 * matches, so a repeated name would hide the later constant.
	 */
	LAYOUT_NFE_TXT_NOME_LONGO("NF-e TXT Nome Longo", MODELO_ME.NFE,
			"br.com.zenmeren.me.recepcao.txt.ConversorLoteTxtSPXmlNomeLongo",
			"br.com.zenmeren.me.recepcao.txt.ConversorEventoNFeTxtOobjNomeLongo"),
	LAYOUT_NFE_TXT_BUREAU("NF-e TXT Bureau", MODELO_ME.NFE,
			"br.com.zenmeren.me.recepcao.txt.ConversorLoteTxtSPXmlBureauAdapter",
			"br.com.zenmeren.me.recepcao.txt.ConversorCancNfeTxtSpBureau",
			"br.com.zenmeren.me.recepcao.txt.ConversorInutNfeTxtOobjBureau"),
	LAYOUT_NFE_TXT_ANTIGO("NF-e TXT Antigo", MODELO_ME.NFE,
			"br.com.zenmeren.me.recepcao.txt.ConversorLoteTxtSPXmlAdapterAntigo",
			"br.com.zenmeren.me.recepcao.txt.ConversorCancTxtSPAntigo",
			"br.com.zenmeren.me.recepcao.txt.ConversorInutNfeTxtSPAntigo"),
	/**
	 * A layout may list a single converter; the varargs still become a one-element list.
	 */
	LAYOUT_NFE_TXT_TECTITA("NF-e TXT TecTita", MODELO_ME.NFE,
			"br.com.zenmeren.me.recepcao.txt.ConversorLoteTxtSPXmlAdapterTecTita"),
	LAYOUT_NFE_XML_OOBJ("NF-e XML Oobj", MODELO_ME.NFE,
			"br.com.zenmeren.me.recepcao.oobj.ConversorEnvioNFeXmlOobj",
			"br.com.zenmeren.me.recepcao.oobj.ConversorCancNfeXmlOobj",
			"br.com.zenmeren.me.recepcao.oobj.ConversorInutNfeXmlOobj",
			"br.com.zenmeren.me.recepcao.oobj.ConversorEventoNFeXmlOobj"),
	/**
	 * The display name contains the non-ASCII letters ç and ã, and getLayoutPorNome compares
	 * characters exactly, so a caller that sends the name without accents gets null.
	 */
	LAYOUT_NFE_XML_OOBJ_CONTROLE_NUMERACAO("NF-e XML Oobj Controle Numeração", MODELO_ME.NFE,
			"br.com.zenmeren.me.recepcao.oobj.ConversorEnvioNfeXmlOobjControleNumeracao",
			"br.com.zenmeren.me.recepcao.oobj.ConversorEnvioNfeXmlOobjControleNumeracaoNaoImprimivel"),
	LAYOUT_NFE_XML_OOBJ_BUREAU("NF-e XML Oobj Bureau", MODELO_ME.NFE,
			"br.com.zenmeren.me.recepcao.oobj.ConversorLoteXmlOobjBureauAdapter",
			"br.com.zenmeren.me.recepcao.oobj.ConversorCancOobjBureau",
			"br.com.zenmeren.me.recepcao.oobj.ConversorInutNfeXmlOobjBureauAdapter",
			"br.com.zenmeren.me.recepcao.oobj.ConversorEnvioEmailXmlOobjBureau"),
	LAYOUT_NFE_XML_OOBJ_ANTIGO("NF-e XML Oobj Antigo", MODELO_ME.NFE,
			"br.com.zenmeren.me.recepcao.oobj.ConversorLoteXmlOobjAdapterAntigo",
			"br.com.zenmeren.me.recepcao.oobj.ConversorCancOobjAntigo",
			"br.com.zenmeren.me.recepcao.oobj.ConversorInutNfeXmlOobjAntigo"),
	LAYOUT_NFE_JSON_OOBJ("NF-e JSON Oobj", MODELO_ME.NFE,
			"br.com.zenmeren.me.recepcao.json.ConversorEnvioNfeJsonOobj",
			"br.com.zenmeren.me.recepcao.json.ConversorEventoNfeJsonOobj",
			"br.com.zenmeren.me.recepcao.json.ConversorInutNfeJsonOobj"),
	LAYOUT_NFE_XML_SEFAZ("NF-e XML SEFAZ", MODELO_ME.NFE,
			"br.com.zenmeren.me.recepcao.sefaz.ConversorEnvioNfeXmlSefaz",
			"br.com.zenmeren.me.recepcao.sefaz.ConversorCancelamentoNfeSefaz",
			"br.com.zenmeren.me.recepcao.sefaz.ConversorInutilizacaoNfeSefaz",
			"br.com.zenmeren.me.recepcao.sefaz.ConversorEventoNFeXmlSefaz",
			"br.com.zenmeren.me.recepcao.sefaz.conssit.ConversorEnvioNFeConsSitSefaz",
			"br.com.zenmeren.me.recepcao.sefaz.ConversorEnvioNFeConsCadSefaz"),
	LAYOUT_NFE_XML_SEFAZ_CONTROLE_NUMERACAO("NF-e XML SEFAZ Controle Numeração", MODELO_ME.NFE,
			"br.com.zenmeren.me.recepcao.sefaz.ConversorEnvioNfeXmlSefazControleNumeracao"),
	LAYOUT_NFE_XML_SEFAZ_BUREAU("NF-e XML SEFAZ Bureau", MODELO_ME.NFE,
			"br.com.zenmeren.me.recepcao.sefaz.ConversorLoteNfeSefazBureau"),
	LAYOUT_NFE_XML_SEFAZ_OPEN_NAME("NF-e XML SEFAZ Nome Aberto", MODELO_ME.NFE,
			"br.com.zenmeren.me.recepcao.sefaz.openname.ConversorEnvioNFeXmlSefazOpenName",
			"br.com.zenmeren.me.recepcao.sefaz.openname.ConversorEventoNFeXmlSefazOpenName",
			"br.com.zenmeren.me.recepcao.sefaz.openname.ConversorInutilizacaoNfeSefazOpenName"),
	/**
	 * Lists a converter for the cancellation event alongside the generic event converter; both
	 * names go into the same list, in this order.
	 */
	LAYOUT_NFE_XML_SEFAZ_DANONE("NF-e XML SEFAZ Danone", MODELO_ME.NFE,
			"br.com.zenmeren.me.recepcao.sefaz.danone.ConversorEnvioNFeXmlSefazDanone",
			"br.com.zenmeren.me.recepcao.sefaz.danone.ConversorEventoCancelamentoNFeXmlSefazDanone",
			"br.com.zenmeren.me.recepcao.sefaz.danone.ConversorEventoNfeXmlSefazDanone",
			"br.com.zenmeren.me.recepcao.sefaz.danone.ConversorInutilizacaoNfeSefazDanone"),
	LAYOUT_NFE_INI("NF-e INI", MODELO_ME.NFE,
			"br.com.zenmeren.me.recepcao.ini.ConversorEnvioNFeIni",
			"br.com.zenmeren.me.recepcao.ini.ConversorCancNfeIni",
			"br.com.zenmeren.me.recepcao.ini.ConversorInutNfeIni",
			"br.com.zenmeren.me.recepcao.ini.ConversorEnvioEmailIniXml"),
	LAYOUT_NFE_INI_BUREAU("NF-e INI Bureau", MODELO_ME.NFE,
			"br.com.zenmeren.me.recepcao.ini.ConversorLoteNfeIniXmlBureauAdapter",
			"br.com.zenmeren.me.recepcao.ini.ConversorCancNfeIniXmlBureauAdapter",
			"br.com.zenmeren.me.recepcao.ini.ConversorInutNfeIniBureauAdapter",
			"br.com.zenmeren.me.recepcao.ini.ConversorEnvioEmailIniXmlBureau"),
	/**
	 * Only cancellation and inutilization converters are named here; there is no envio converter
	 * in this list.
	 */
	LAYOUT_NFE_INI_ANTIGO("NF-e INI Antigo", MODELO_ME.NFE,
			"br.com.zenmeren.me.recepcao.ini.ConversorCancNfeIniXmlAntigo",
			"br.com.zenmeren.me.recepcao.ini.ConversorInutNfeIniAntigo"),
	LAYOUT_NFE_DATASUL("NF-e XML Datasul", MODELO_ME.NFE,
			"br.com.zenmeren.me.recepcao.ds.ConversorEnvioNFeDatasul"),
	LAYOUT_NFE_DATASUL_BUREAU("NF-e XML Datasul Bureau", MODELO_ME.NFE,
			"br.com.zenmeren.me.recepcao.ds.ConversorLoteDsBureauAdapter"),
	LAYOUT_NFE_TXT_SENIOR("NF-e TXT Senior", MODELO_ME.NFE,
			"br.com.zenmeren.me.recepcao.senior.ConversorCancNfeTxtSenior",
			"br.com.zenmeren.me.recepcao.senior.ConversorInutNfeTxtSenior"),
	LAYOUT_NFE_TXT_SENIOR_ANTIGO("NF-e TXT Senior Antigo", MODELO_ME.NFE,
			"br.com.zenmeren.me.recepcao.senior.ConversorCancNfeTxtSeniorAntigo",
			"br.com.zenmeren.me.recepcao.senior.ConversorInutNfeTxtSeniorAntigo"),
	LAYOUT_NFE_TXT_OPEN_SOLUTION("NF-e TXT OpenSolution", MODELO_ME.NFE,
			"br.com.zenmeren.me.recepcao.os.ConversorLoteNfeTxtOpenSolutionBureauAdapter"),
	LAYOUT_NFE_TXT_UOL_DIVEO("NF-e TXT UOL Diveo", MODELO_ME.NFE,
			"br.com.zenmeren.me.recepcao.uol.ConversorEnvioNFeUOLDiveo",
			"br.com.zenmeren.me.recepcao.uol.ConversorEventoNFeUOLDiveo",
			"br.com.zenmeren.me.recepcao.uol.ConversorInutNFeUOLDiveo"),
	/**
	 * Its converters sit under the nfe.envio package rather than me.recepcao like most others; the
	 * strings are full class names, so the package part must match the real class.
	 */
	LAYOUT_NFE_TXT_PAINEL_FISCAL("NF-e TXT Painel Fiscal", MODELO_ME.NFE,
			"br.com.zenmeren.nfe.envio.painelfiscal.ConversorEnvioNFeTXTPainelFiscal",
			"br.com.zenmeren.nfe.envio.painelfiscal.ConversorCancelamentoNFeTXTPainelFiscal",
			"br.com.zenmeren.nfe.envio.painelfiscal.ConversorInutilizacaoNFeTXTPainelFiscal"),
	LAYOUT_NFE_TXT_ND("NF-e TXT ND", MODELO_ME.NFE,
			"br.com.zenmeren.me.recepcao.nd.ConversorEnvioNFeNdd",
			"br.com.zenmeren.me.recepcao.nd.ConversorCancNfeTxtNdd",
			"br.com.zenmeren.me.recepcao.nd.ConversorInutNfeTxtNdd",
			"br.com.zenmeren.me.recepcao.nd.ConversorEventoNfeNdd",
			"br.com.zenmeren.me.recepcao.nd.ConversorKillNFeTxtNdd"),
	LAYOUT_NFE_TXT_MICROS("NF-e TXT Micros", MODELO_ME.NFE,
			"br.com.zenmeren.me.recepcao.micros.ConversorEnvioNFeMicros"),
	/**
	 * Last NF-e constant: getLayoutsPorModelo(NFE) returns the constants from LAYOUT_NFE_TXT down
	 * to here, in this order.
	 */
	LAYOUT_NFE_JSON_MICROS("NF-e JSON Micros", MODELO_ME.NFE,
			"br.com.zenmeren.me.recepcao.micros.ConversorEnvioNFeMicrosJson"),

	// NFC-e
	LAYOUT_NFCE_TXT("NFC-e TXT", MODELO_ME.NFCE,
			"br.com.zenmeren.me.recepcao.txt.ConversorEnvioNfceTxtSP",
			"br.com.zenmeren.me.recepcao.txt.ConversorInutNFCeTxtSPOobj"),
	LAYOUT_NFCE_TXT_NOME_LONGO("NFC-e TXT Nome Longo", MODELO_ME.NFCE,
			"br.com.zenmeren.me.recepcao.txt.ConversorLoteTxtSPXmlNomeLongoNfce"),
	LAYOUT_NFCE_XML_OOBJ("NFC-e XML Oobj", MODELO_ME.NFCE,
			"br.com.zenmeren.me.recepcao.oobj.ConversorEnvioNFCeXmlOobj",
			"br.com.zenmeren.me.recepcao.oobj.ConversorEnvioNFCeXmlOobjNaoImprimivel",
			"br.com.zenmeren.me.recepcao.oobj.ConversorEventoNFCeXmlOobj",
			"br.com.zenmeren.me.recepcao.oobj.ConversorInutNFCeXmlOobj",
			"br.com.zenmeren.me.recepcao.oobj.ConversorKillNfceXmlOobj",
			"br.com.zenmeren.me.recepcao.oobj.ConversorKillEventoNFCeXmlOobj",
			"br.com.zenmeren.me.recepcao.oobj.ConversorKillInutNFCeXmlOobj"),
	LAYOUT_NFCE_XML_OOBJ_CONTROLE_NUMERACAO("NFC-e XML Oobj Controle Numeração", MODELO_ME.NFCE,
			"br.com.zenmeren.me.recepcao.oobj.ConversorEnvioNfceXmlOobjControleNumeracao",
			"br.com.zenmeren.me.recepcao.oobj.ConversorEnvioNfceXmlOobjControleNumeracaoNaoImprimivel"),
	LAYOUT_NFCE_JSON_OOBJ("NFC-e JSON Oobj", MODELO_ME.NFCE,
			"br.com.zenmeren.me.recepcao.json.ConversorEnvioNfceJsonOobj",
			"br.com.zenmeren.me.recepcao.json.ConversorEventoNfceJsonOobj",
			"br.com.zenmeren.me.recepcao.json.ConversorInutNfceJsonOobj"),
	LAYOUT_NFCE_XML_SEFAZ("NFC-e XML SEFAZ", MODELO_ME.NFCE,
			"br.com.zenmeren.me.recepcao.sefaz.ConversorEnvioNFCeXmlSefaz",
			"br.com.zenmeren.me.recepcao.sefaz.ConversorEventoNFCeXmlSefaz",
			"br.com.zenmeren.me.recepcao.sefaz.ConversorInutilizacaoNFCeSefaz"),
	LAYOUT_NFCE_XML_SEFAZ_CONTROLE_NUMERACAO("NFC-e XML SEFAZ Controle Numeração", MODELO_ME.NFCE,
			"br.com.zenmeren.me.recepcao.sefaz.ConversorEnvioNfceXmlSefazControleNumeracao"),
	LAYOUT_NFCE_DATASUL("NFC-e XML Datasul", MODELO_ME.NFCE,
			"br.com.zenmeren.me.recepcao.ds.ConversorEnvioNFCeDatasul"),
	LAYOUT_NFCE_TXT_SIMPLIFICADO("NFC-e TXT Simplificado", MODELO_ME.NFCE,
			"br.com.zenmeren.me.recepcao.txtsimplificado.ConversorEnvioNFCeTxtSimpl"),
	LAYOUT_NFCE_HTTP("NFC-e HTTP", MODELO_ME.NFCE,
			"br.com.zenmeren.me.recepcao.http.ConversorEnvioHttpNFCeTxtSimpl"),
	LAYOUT_NFCE_TXT_MICROS("NFC-e TXT Micros", MODELO_ME.NFCE,
			"br.com.zenmeren.me.recepcao.micros.ConversorEnvioNFCeMicros"),
	LAYOUT_NFCE_JSON_MICROS("NFC-e JSON Micros", MODELO_ME.NFCE,
			"br.com.zenmeren.me.recepcao.micros.ConversorEnvioNFCeMicrosJson"),
	LAYOUT_NFCE_TXT_BEMATECH("NFC-e TXT Bematech", MODELO_ME.NFCE,
			"br.com.zenmeren.me.recepcao.bematech.ConversorEnvioNFCeBematech"),
	LAYOUT_NFCE_TXT_SOVOS("NFC-e TXT Sovos", MODELO_ME.NFCE,
			"br.com.zenmeren.me.recepcao.sovos.ConversorEnvioNfceTxtSovos",
			"br.com.zenmeren.me.recepcao.sovos.ConversorEventoNfceTxtSovos"),
	LAYOUT_NFCE_JSON_SOVOS("NFC-e JSON Sovos", MODELO_ME.NFCE,
			"br.com.zenmeren.me.recepcao.sovos.json.ConversorEnvioNfceJsonSovos",
			"br.com.zenmeren.me.recepcao.sovos.json.ConversorEventoNfceJsonSovos",
			"br.com.zenmeren.me.recepcao.sovos.json.ConversorInutNfceJsonSovos"),
	/**
	 * The display name does not mention NFC-e, but the model is NFCE, so this converter is
	 * returned among the NFC-e converters by getConversoresPorModelo.
	 */
	LAYOUT_MOTOR_CALCULO("Motor de Cálculo", MODELO_ME.NFCE,
			"br.com.zenmeren.me.recepcao.motorcalculo.ConversorMotorCalculo"),

	// CT-e
	LAYOUT_CTE_TXT("CT-e TXT", MODELO_ME.CTE,
			"br.com.zenmeren.me.recepcao.txt.ConversorEventoCTeTxtOobj"),

	// NFS-e
	LAYOUT_NFSE("NFS-e", MODELO_ME.NFSE,
			"br.com.zenmeren.recepcao.conversor.internal.nfse.ConversorNFSeFake"),

	// CF-e SAT
	LAYOUT_CFE_XML("CF-e SAT XML", MODELO_ME.SAT_CFE,
			"br.com.zenmeren.me.recepcao.sat.ConversorCFeSatEnvio",
			"br.com.zenmeren.me.recepcao.sat.ConversorCFeSatCanc",
			"br.com.zenmeren.me.recepcao.sat.ConversorCFeSatCancelamentoTXT",
			"br.com.zenmeren.me.recepcao.txt.ConversorReimpressaoTxtCfe"),
	/**
	 * From here on the CF-e constants are grouped with LAYOUT_CFE_XML under SAT_CFE.
	 */
	LAYOUT_CFE_CIELO_POS("CF-e SAT Cielo POS", MODELO_ME.SAT_CFE,
			"br.com.zenmeren.me.recepcao.sat.ConversorCieloPosCancelamentoSatTxt"),
	LAYOUT_CFE_TXT_SIMPLIFICADO("CF-e SAT TXT Simplificado", MODELO_ME.SAT_CFE,
			"br.com.zenmeren.me.recepcao.sat.ConversorEnvioCFeTxtSimpl"),
	LAYOUT_CFE_HTTP("CF-e SAT HTTP", MODELO_ME.SAT_CFE,
			"br.com.zenmeren.me.recepcao.http.ConversorEnvioHttpCFeTxtSimpl"),
	LAYOUT_CFE_JSON_MICROS("CF-e SAT JSON Micros", MODELO_ME.SAT_CFE,
			"br.com.zenmeren.me.recepcao.sat.ConversorEnvioCFeMicrosJson"),
	LAYOUT_CFE_TXT_SOVOS("CF-e SAT TXT Sovos", MODELO_ME.SAT_CFE,
			"br.com.zenmeren.me.recepcao.sovos.ConversorEnvioCfeTxtSovos",
			"br.com.zenmeren.me.recepcao.sovos.ConversorEventoCfeTxtSovos"),
	/**
	 * The semicolon after this constant closes the constant list; any new layout must go before
	 * it, and its position fixes where its converters appear in the per-model lists.
	 */
	LAYOUT_CFE_JSON_SOVOS("CF-e SAT JSON Sovos", MODELO_ME.SAT_CFE,
			"br.com.zenmeren.me.recepcao.sovos.json.ConversorEnvioCfeJsonSovos",
			"br.com.zenmeren.me.recepcao.sovos.json.ConversorEventoCfeJsonSovos");

	/**
	 * Returned by getNome and matched exactly, including case and accents, by getLayoutPorNome.
	 */
	private final String nome;
	/**
	 * Compared by identity in getLayoutsPorModelo; each constant belongs to exactly one model.
	 */
	private final MODELO_ME modelo;
	/**
	 * Fully qualified class names in the order given to the constructor; unmodifiable once built.
	 */
	private final List<String> conversores;

	/**
	 * The varargs array is seen only by this constructor; Arrays.asList views it and
	 * unmodifiableList wraps the view, so add, remove or set on the stored list throws
	 * UnsupportedOperationException.
	 */
	private LAYOUT_INTEGRACAO(String nome, MODELO_ME modelo, String... conversores) {
		this.nome = nome;
		this.modelo = modelo;
		this.conversores = Collections.unmodifiableList(Arrays.asList(conversores));
	}

	/**
	 * The display name, not the constant name; for LAYOUT_NFE_TXT it is "NF-e TXT".
	 */
	public String getNome() {
		return nome;
	}

	/** Nomes completos das classes dos conversores do leiaute. */
	public List<String> getListConversores() {
		// Returns the stored list itself rather than a copy; callers can read and iterate it but
		// any change throws.
		return conversores;
	}

	/**
	 * Linear scan over every constant, so the cost grows with the number of layouts, not with the
	 * model.
	 */
	public static List<LAYOUT_INTEGRACAO> getLayoutsPorModelo(MODELO_ME modelo) {
		// A new list on each call, so a caller may sort or trim it without affecting later calls.
		List<LAYOUT_INTEGRACAO> layouts = new ArrayList<>();
		for (LAYOUT_INTEGRACAO layout : values()) {
			// A null model matches no constant, and MDFE, CTE_OS and DOCUMENTO_DIVERSO have no
			// constants here, so all of these give an empty list rather than null.
			if (layout.modelo == modelo) {
				layouts.add(layout);
			}
		}
		// For CTE this holds just LAYOUT_CTE_TXT; for NFSE just LAYOUT_NFSE.
		return layouts;
	}

	/** Conversores de todos os leiautes do modelo. */
	public static List<String> getConversoresPorModelo(MODELO_ME modelo) {
		// Mutable and fresh per call, like the list from getLayoutsPorModelo.
		List<String> conversores = new ArrayList<>();
		// Layouts come in declaration order and each one's converters keep their own order, so the
		// result is grouped by layout.
		for (LAYOUT_INTEGRACAO layout : getLayoutsPorModelo(modelo)) {
			// Duplicates are not removed: a class named by two layouts of the model would appear
			// twice. For SAT_CFE the lists hold 4, 1, 1, 1, 1, 2 and 2 names, so the result has 12
			// entries.
			conversores.addAll(layout.conversores);
		}
		return conversores;
	}

	/** Leiaute pelo nome ("NFC-e TXT Micros"); null se nao houver. */
	public static LAYOUT_INTEGRACAO getLayoutPorNome(String nome) {
		// Walks the constants in declaration order and returns the first whose display name equals
		// the argument.
		for (LAYOUT_INTEGRACAO layout : values()) {
			// The comparison is called on the stored name, so a null argument matches nothing and
			// the method returns null without throwing; no trimming is done, so " NF-e TXT" with a
			// leading space also gives null.
			if (layout.nome.equals(nome)) {
				return layout;
			}
		}
		// Reached when no display name matches, including for null or blank input; callers must
		// check for null.
		return null;
	}
}
