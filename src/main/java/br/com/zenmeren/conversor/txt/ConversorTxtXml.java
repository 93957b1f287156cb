package br.com.zenmeren.conversor.txt;

import java.lang.reflect.InvocationTargetException;
import java.lang.reflect.Method;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.HashMap;
import java.util.List;
import java.util.Map;

import br.com.zenmeren.nfe.RetConsReciNFeDocument;
import br.com.zenmeren.nfe.TProtNFe;
import br.com.zenmeren.nfe.TRetConsReciNFe;
import br.com.zenmeren.util.config.Config;

import org.apache.commons.lang3.StringUtils;
import org.apache.log4j.Logger;
import org.apache.xmlbeans.SchemaProperty;
import org.apache.xmlbeans.SimpleValue;
import org.apache.xmlbeans.XmlBeans;
import org.apache.xmlbeans.XmlObject;

/**
 * Base dos conversores do TXT de lote (leiaute TXT-SP, uma linha por grupo, campos separados por
 * "|") para o XML Oobj do lote de NF-e. Reune os tratamentos feitos no texto antes da conversao
 * (completar os delimitadores pelo mapa de campos do leiaute, acertar variacoes conhecidas dos ERPs)
 * e a geracao do TXT de retorno a partir do recibo do lote.
 */
public abstract class ConversorTxtXml {

	private static final Logger LOG = Logger.getLogger(ConversorTxtXml.class);

	private static final String SEPARADOR = "|";

	private static final String NAMESPACE_NFE = "http://www.portalfiscal.inf.br/nfe";

	private static final String NAMESPACE_OOBJ = "http://www.zenmeren.com.br/nfe";

	/**
	 * Leiaute TXT-SP da NF-e 1.10: para cada grupo, o caminho do elemento que ele preenche a partir
	 * de infNFe ("+" cria uma nova ocorrencia do elemento repetivel, sem "+" usa a ultima ou cria) e
	 * os seus campos, na ordem da linha, com o nome do elemento ou atributo do leiaute 1.10 ("-":
	 * campo sem destino). Os grupos A (versao e Id) e H (item, nItem e infAdProd) vem do tradutor INI.
	 */
	private static final String[][] LEIAUTE_V1_10 = {
		{ "B", "ide", "cUF|cNF|natOp|indPag|mod|serie|nNF|dEmi|dSaiEnt|tpNF|cMunFG|tpImp|tpEmis|cDV|tpAmb|finNFe|procEmi|verProc" },
		{ "B13", "ide/+NFref", "refNFe" },
		{ "B14", "ide/+NFref/refNF", "cUF|AAMM|CNPJ|mod|serie|nNF" },
		{ "C", "emit", "xNome|xFant|IE|IEST|IM|CNAE" },
		{ "C02", "emit", "CNPJ" },
		{ "C02a", "emit", "CPF" },
		{ "C05", "emit/enderEmit", "xLgr|nro|xCpl|xBairro|cMun|xMun|UF|CEP|cPais|xPais|fone" },
		{ "D", "avulsa", "CNPJ|xOrgao|matr|xAgente|fone|UF|nDAR|dEmi|vDAR|repEmi|dPag" },
		{ "E", "dest", "xNome|IE|ISUF" },
		{ "E02", "dest", "CNPJ" },
		{ "E03", "dest", "CPF" },
		{ "E05", "dest/enderDest", "xLgr|nro|xCpl|xBairro|cMun|xMun|UF|CEP|cPais|xPais|fone" },
		{ "F", "entrega", "CNPJ|xLgr|nro|xCpl|xBairro|cMun|xMun|UF" },
		{ "G", "retirada", "CNPJ|xLgr|nro|xCpl|xBairro|cMun|xMun|UF" },
		{ "H", "+det", "nItem|infAdProd" },
		{ "I", "det/prod", "cProd|cEAN|xProd|NCM|EXTIPI|genero|CFOP|uCom|qCom|vUnCom|vProd|cEANTrib|uTrib|qTrib|vUnTrib|vFrete|vSeg|vDesc" },
		{ "I18", "det/prod/+DI", "nDI|dDI|xLocDesemb|UFDesemb|dDesemb|cExportador" },
		{ "I25", "det/prod/DI/+adi", "nAdicao|nSeqAdic|cFabricante|vDescDI" },
		{ "J", "det/prod/veicProd", "tpOp|chassi|cCor|xCor|pot|CM3|pesoL|pesoB|nSerie|tpComb|nMotor|CMKG|dist|RENAVAM|anoMod|anoFab|tpPint|tpVeic|espVeic|VIN|condVeic|cMod" },
		{ "K", "det/prod/+med", "nLote|qLote|dFab|dVal|vPMC" },
		{ "L", "det/prod/+arma", "tpArma|nSerie|nCano|descr" },
		{ "L01", "det/prod/comb", "cProdANP|CODIF|qTemp" },
		{ "L105", "det/prod/comb/CIDE", "qBCProd|vAliqProd|vCIDE" },
		{ "L109", "det/prod/comb/ICMSComb", "vBCICMS|vICMS|vBCICMSST|vICMSST" },
		{ "L114", "det/prod/comb/ICMSInter", "vBCICMSST|vICMSST" },
		{ "L117", "det/prod/comb/ICMSCons", "vBCICMSST|vICMSST|UFcons" },
		{ "M", "det/imposto", "" },
		{ "N", "det/imposto/ICMS", "" },
		{ "N02", "det/imposto/ICMS/ICMS00", "orig|CST|modBC|vBC|pICMS|vICMS" },
		{ "N03", "det/imposto/ICMS/ICMS10", "orig|CST|modBC|vBC|pICMS|vICMS|modBCST|pMVAST|pRedBCST|vBCST|pICMSST|vICMSST" },
		{ "N04", "det/imposto/ICMS/ICMS20", "orig|CST|modBC|pRedBC|vBC|pICMS|vICMS" },
		{ "N05", "det/imposto/ICMS/ICMS30", "orig|CST|modBCST|pMVAST|pRedBCST|vBCST|pICMSST|vICMSST" },
		{ "N06", "det/imposto/ICMS/ICMS40", "orig|CST" },
		{ "N07", "det/imposto/ICMS/ICMS51", "orig|CST|modBC|pRedBC|vBC|pICMS|vICMS" },
		{ "N08", "det/imposto/ICMS/ICMS60", "orig|CST|vBCST|vICMSST" },
		{ "N09", "det/imposto/ICMS/ICMS70", "orig|CST|modBC|pRedBC|vBC|pICMS|vICMS|modBCST|pMVAST|pRedBCST|vBCST|pICMSST|vICMSST" },
		{ "N10", "det/imposto/ICMS/ICMS90", "orig|CST|modBC|vBC|pRedBC|pICMS|vICMS|modBCST|pMVAST|pRedBCST|vBCST|pICMSST|vICMSST" },
		{ "O", "det/imposto/IPI", "clEnq|CNPJProd|cSelo|qSelo|cEnq" },
		{ "O07", "det/imposto/IPI/IPITrib", "CST|vIPI" },
		{ "O10", "det/imposto/IPI/IPITrib", "vBC|pIPI" },
		{ "O11", "det/imposto/IPI/IPITrib", "qUnid|vUnid" },
		{ "O08", "det/imposto/IPI/IPINT", "CST" },
		{ "P", "det/imposto/II", "vBC|vDespAdu|vII|vIOF" },
		{ "Q", "det/imposto/PIS", "" },
		{ "Q02", "det/imposto/PIS/PISAliq", "CST|vBC|pPIS|vPIS" },
		{ "Q03", "det/imposto/PIS/PISQtde", "CST|qBCProd|vAliqProd|vPIS" },
		{ "Q04", "det/imposto/PIS/PISNT", "CST" },
		{ "Q05", "det/imposto/PIS/PISOutr", "CST|vPIS" },
		{ "Q07", "det/imposto/PIS/PISOutr", "vBC|pPIS" },
		{ "Q10", "det/imposto/PIS/PISOutr", "qBCProd|vAliqProd" },
		{ "R", "det/imposto/PISST", "vPIS" },
		{ "R02", "det/imposto/PISST", "vBC|pPIS" },
		{ "R04", "det/imposto/PISST", "qBCProd|vAliqProd" },
		{ "S", "det/imposto/COFINS", "" },
		{ "S02", "det/imposto/COFINS/COFINSAliq", "CST|vBC|pCOFINS|vCOFINS" },
		{ "S03", "det/imposto/COFINS/COFINSQtde", "CST|qBCProd|vAliqProd|vCOFINS" },
		{ "S04", "det/imposto/COFINS/COFINSNT", "CST" },
		{ "S05", "det/imposto/COFINS/COFINSOutr", "CST|vCOFINS" },
		{ "S07", "det/imposto/COFINS/COFINSOutr", "vBC|pCOFINS" },
		{ "S09", "det/imposto/COFINS/COFINSOutr", "qBCProd|vAliqProd" },
		{ "T", "det/imposto/COFINSST", "vCOFINS" },
		{ "T02", "det/imposto/COFINSST", "vBC|pCOFINS" },
		{ "T04", "det/imposto/COFINSST", "qBCProd|vAliqProd" },
		{ "U", "det/imposto/ISSQN", "vBC|vAliq|vISSQN|cMunFG|cListServ" },
		{ "W", "total", "" },
		{ "W02", "total/ICMSTot", "vBC|vICMS|vBCST|vST|vProd|vFrete|vSeg|vDesc|vII|vIPI|vPIS|vCOFINS|vOutro|vNF" },
		{ "W17", "total/ISSQNtot", "vServ|vBC|vISS|vPIS|vCOFINS" },
		{ "W23", "total/retTrib", "vRetPIS|vRetCOFINS|vRetCSLL|vBCIRRF|vIRRF|vBCRetPrev|vRetPrev" },
		{ "X", "transp", "modFrete" },
		{ "X03", "transp/transporta", "xNome|IE|xEnder|UF|xMun" },
		{ "X04", "transp/transporta", "CNPJ" },
		{ "X05", "transp/transporta", "CPF" },
		{ "X11", "transp/retTransp", "vServ|vBCRet|pICMSRet|vICMSRet|CFOP|cMunFG" },
		{ "X18", "transp/veicTransp", "placa|UF|RNTC" },
		{ "X22", "transp/+reboque", "placa|UF|RNTC" },
		{ "X26", "transp/+vol", "qVol|esp|marca|nVol|pesoL|pesoB" },
		{ "X33", "transp/vol/+lacres", "nLacre" },
		{ "Y", "cobr", "" },
		{ "Y02", "cobr/fat", "nFat|vOrig|vDesc|vLiq" },
		{ "Y07", "cobr/+dup", "nDup|dVenc|vDup" },
		{ "Z", "infAdic", "infAdFisco|infCpl" },
		{ "Z04", "infAdic/+obsCont", "xCampo|xTexto" },
		{ "Z07", "infAdic/+obsFisco", "xCampo|xTexto" },
		{ "Z10", "infAdic/+procRef", "nProc|indProc" },
		{ "ZA", "exporta", "UFEmbarq|xLocEmbarq" },
		{ "ZB", "compra", "xNEmp|xPed|xCont" },
	};

	/**
	 * Keys are upper-cased because converter upper-cases the group it reads, e.g. "C02a" is stored
	 * as "C02A".
	 */
	private static final Map<String, String[]> GRUPOS_V1_10 = new HashMap<String, String[]>();

	static {
		for (String[] grupo : LEIAUTE_V1_10) {
			GRUPOS_V1_10.put(grupo[0].toUpperCase(), grupo);
		}
	}

	/**
	 * Mapa de campos do leiaute: para cada grupo, a quantidade de campos depois do nome.
	 */
	protected abstract Config mapCampos();

	/**
	 * Completa cada linha com os delimitadores que faltam para a quantidade de campos do seu grupo,
	 * descartando as linhas em branco. Linhas de grupos fora do mapa seguem como vieram: a conversao
	 * ignora os grupos que nao conhece.
	 */
	protected String completarDelimitadores(String conteudoTxt, Config mapCampos) throws FalhaArquivoException {
		// Tolerant mode: unknown groups pass through unchanged instead of failing the file.
		return ConversorTxtUtil.normalizarTxtEsperandoInconsistencia(conteudoTxt, SEPARADOR, mapCampos);
	}

	/**
	 * Alguns ERPs (Senior) mandam o CNPJ/CPF da transportadora (X04/X05) antes dos dados dela
	 * (X03), mas X04 e X05 se ligam a transportadora criada por X03: a linha X03 e posta antes delas.
	 */
	protected String tratarX03InvertidoSenior(String conteudoTxt) {
		// primeiroDocumento is the first X04/X05 since the last X or X03. A following X03 is moved
		// there, e.g. X, X04, X03 becomes X, X03, X04. Lines in between shift right, so no
		// unvisited line is skipped.
		List<String> linhas = getLinhas(conteudoTxt);
		boolean alterado = false;
		int primeiroDocumento = -1;
		for (int i = 0; i < linhas.size(); i++) {
			String grupo = getGrupo(linhas.get(i));
			if (grupo.equals("X")) {
				primeiroDocumento = -1;
			} else if ((grupo.equals("X04") || grupo.equals("X05")) && primeiroDocumento < 0) {
				primeiroDocumento = i;
			} else if (grupo.equals("X03")) {
				if (primeiroDocumento >= 0) {
					linhas.add(primeiroDocumento, linhas.remove(i));
					alterado = true;
				}
				primeiroDocumento = -1;
			}
		}
		// When nothing moved, the input is returned untouched, blank lines and line endings
		// included. Otherwise lines are rejoined with \n.
		return alterado ? juntarLinhas(linhas) : conteudoTxt;
	}

	/**
	 * Descarta as observacoes do contribuinte (Z04) sem identificacao nem texto, que gerariam um
	 * obsCont vazio.
	 */
	protected String tratarZ04Vazios(String conteudoTxt) {
		List<String> linhas = getLinhas(conteudoTxt);
		List<String> resultado = new ArrayList<String>(linhas.size());
		for (String linha : linhas) {
			// "Empty" means nothing but separators after the group name, e.g. "Z04|||".
			if (getGrupo(linha).equals("Z04") && StringUtils.isBlank(StringUtils.remove(StringUtils.substringAfter(linha, SEPARADOR), SEPARADOR))) {
				LOG.debug("Grupo Z04 vazio descartado");
				continue;
			}
			resultado.add(linha);
		}
		return resultado.size() == linhas.size() ? conteudoTxt : juntarLinhas(resultado);
	}

	/**
	 * Uma observacao do contribuinte (Z04) cujo campo e "email" traz os e-mails que devem receber a
	 * copia da NF-e: eles passam para o grupo B15 (lista de e-mails), criado logo depois do grupo B
	 * quando nao informado, e a linha Z04 sai do texto.
	 */
	protected String tratarEmailZ04(String conteudoTxt) {
		List<String> linhas = getLinhas(conteudoTxt);
		List<String> emails = new ArrayList<String>();
		List<String> resultado = new ArrayList<String>(linhas.size());
		for (String linha : linhas) {
			// splitPreserveAllTokens keeps empty fields, so field positions stay fixed.
			String[] campos = StringUtils.splitPreserveAllTokens(linha, SEPARADOR);
			// Field 1 is compared ignoring case and hyphens, so "E-mail" also matches. Field 2
			// holds the addresses.
			if (campos[0].trim().equals("Z04") && campos.length > 2
					&& campos[1].trim().replace("-", "").equalsIgnoreCase("email")) {
				if (StringUtils.isNotBlank(campos[2])) {
					emails.add(campos[2].trim());
				}
				// The line is removed even when its address field is blank.
				continue;
			}
			resultado.add(linha);
		}
		if (resultado.size() == linhas.size()) {
			return conteudoTxt;
		}
		if (!emails.isEmpty()) {
			String lista = StringUtils.join(emails, ", ");
			// indiceGrupo finds the first occurrence, so with several NF-e every address goes to
			// the first B15 or B.
			int posicaoB15 = indiceGrupo(resultado, "B15");
			if (posicaoB15 >= 0) {
				String[] campos = StringUtils.splitPreserveAllTokens(resultado.get(posicaoB15), SEPARADOR);
				campos[1] = StringUtils.isBlank(campos[1]) ? lista : campos[1] + ", " + lista;
				resultado.set(posicaoB15, StringUtils.join(campos, SEPARADOR));
			} else {
				int posicaoB = indiceGrupo(resultado, "B");
				String b15 = "B15|" + lista + "|1||";
				if (posicaoB >= 0) {
					resultado.add(posicaoB + 1, b15);
				} else {
					// Without a B group the addresses are dropped, but the Z04 lines are still
					// removed.
					LOG.warn("E-mail informado no grupo Z04 sem o grupo B: ignorado");
				}
			}
		}
		return juntarLinhas(resultado);
	}

	/**
	 * Na operacao com o exterior (UF "EX" no endereco do destinatario) o CNPJ do destinatario vai
	 * vazio: o CNPJ so de zeros vira vazio e, sem E02 nem E03, e incluido um E02 vazio.
	 */
	protected String tratarNotaExportacao(String conteudoTxt) {
		List<String> linhas = getLinhas(conteudoTxt);
		int posicaoE05 = indiceGrupo(linhas, "E05");
		if (posicaoE05 < 0) {
			return conteudoTxt;
		}
		String[] e05 = StringUtils.splitPreserveAllTokens(linhas.get(posicaoE05), SEPARADOR);
		// Field 7 of E05 is UF: xLgr=1, nro=2, xCpl=3, xBairro=4, cMun=5, xMun=6, UF=7. Only the
		// first E05 is checked.
		if (e05.length <= 7 || !"EX".equalsIgnoreCase(e05[7].trim())) {
			return conteudoTxt;
		}
		int posicaoE02 = indiceGrupo(linhas, "E02");
		if (posicaoE02 >= 0) {
			String[] e02 = StringUtils.splitPreserveAllTokens(linhas.get(posicaoE02), SEPARADOR);
			// A CNPJ of zeros only, e.g. "00000000000000", becomes empty.
			if (e02.length > 1 && e02[1].trim().matches("0+")) {
				e02[1] = "";
				linhas.set(posicaoE02, StringUtils.join(e02, SEPARADOR));
			}
		} else if (indiceGrupo(linhas, "E03") < 0) {
			int posicaoE = indiceGrupo(linhas, "E");
			// The empty E02 goes after the first E or, without E, just before E05.
			linhas.add(posicaoE >= 0 ? posicaoE + 1 : posicaoE05, "E02||");
		} else {
			// With E03 (CPF) present, the text is returned unchanged.
			return conteudoTxt;
		}
		return juntarLinhas(linhas);
	}

	/**
	 * TXT de retorno do lote a partir do recibo: uma linha A com os dados do lote e uma linha B para
	 * cada protocolo. Um "|" dentro de texto livre vira "(ou)".
	 */
	public static String gerarTxtRetorno(RetConsReciNFeDocument retDoc) {
		TRetConsReciNFe ret = retDoc.getRetConsReciNFe();
		StringBuilder sb = new StringBuilder(2 * 1024);
		// Fields are separated by "|" and every line ends in "|\r\n", unlike the \n used in
		// normalization.
		sb.append("A|");
		sb.append(ret.getIdLote() != null ? ret.getIdLote() : "").append("|");
		sb.append(ret.getOrigemResp() != null ? ret.getOrigemResp().toString() : "").append("|");
		sb.append(ret.getNRec() != null ? ret.getNRec() : "").append("|");
		sb.append(ret.getCStat()).append("|");
		sb.append(semDelimitador(ret.getXMotivo())).append("|");
		sb.append(ret.getCUF() != null ? ret.getCUF().toString() : "").append("|\r\n");
		for (TProtNFe prot : Arrays.asList(ret.getProtNFeArray())) {
			TProtNFe.InfProt inf = prot.getInfProt();
			// Protocols without infProt produce no line.
			if (inf == null) {
				continue;
			}
			sb.append("B|");
			sb.append(inf.getChNFe() != null ? inf.getChNFe() : "").append("|");
			sb.append(inf.getSerie() != null ? inf.getSerie() : "").append("|");
			sb.append(inf.getNNF() != null ? inf.getNNF() : "").append("|");
			sb.append(inf.getDhRecbto() != null ? inf.getDhRecbto() : "").append("|");
			sb.append(inf.getNProt() != null ? inf.getNProt() : "").append("|");
			// digVal is binary and is written as Base64.
			sb.append(inf.getDigVal() != null ? java.util.Base64.getEncoder().encodeToString(inf.getDigVal()) : "").append("|");
			sb.append(inf.getCStat() != null ? inf.getCStat() : "").append("|");
			sb.append(semDelimitador(inf.getXMotivo())).append("|\r\n");
		}
		return sb.toString();
	}

	/**
	 * Converte o TXT-SP da NF-e 1.10 (uma NF-e a cada grupo A) no lote em XML Oobj 1.10: o enviNFe
	 * 1.10 da SEFAZ no namespace Oobj. Grupos fora do leiaute sao ignorados.
	 */
	public static String converter(String conteudoTxt, long idLote) throws FalhaArquivoException {
		// The anonymous subclass exists only to call the instance treatments. Its map is never
		// used here.
		ConversorTxtXml conversor = new ConversorTxtXml() {
			@Override
			protected Config mapCampos() {
				return null;
			}
		};
		// Only these two treatments apply, X03 reordering before Z04 filtering. E-mail and export
		// handling are not applied here.
		conteudoTxt = conversor.tratarZ04Vazios(conversor.tratarX03InvertidoSenior(StringUtils.defaultString(conteudoTxt)));
		br.inf.portalfiscal.nfe.EnviNFeDocument doc = br.inf.portalfiscal.nfe.EnviNFeDocument.Factory.newInstance();
		br.inf.portalfiscal.nfe.TEnviNFe envi = doc.addNewEnviNFe();
		envi.setVersao("1.10");
		envi.setIdLote(String.valueOf(idLote));
		br.inf.portalfiscal.nfe.TNFe.InfNFe inf = null;
		int numeroLinha = 0;
		// numeroLinha counts every line of the treated text, blank ones included.
		for (String linha : conteudoTxt.split("\\r?\\n")) {
			numeroLinha++;
			if (StringUtils.isBlank(linha)) {
				continue;
			}
			String[] campos = StringUtils.splitPreserveAllTokens(linha.trim(), SEPARADOR);
			String grupo = campos[0].trim().toUpperCase();
			if (grupo.equals("NOTAFISCAL") || grupo.equals("NOTA FISCAL")) {
				continue;
			}
			try {
				// Each A starts a new NF-e, and its fields fill the versao and Id attributes.
				if (grupo.equals("A")) {
					inf = envi.addNewNFe().addNewInfNFe();
					preencher(inf, new String[] { "versao", "Id" }, campos);
					continue;
				}
				String[] leiaute = GRUPOS_V1_10.get(grupo);
				if (leiaute == null) {
					LOG.debug("Grupo fora do leiaute TXT 1.10 ignorado: " + grupo);
					continue;
				}
				// Groups before any A create an NF-e, so a file without A still yields one.
				if (inf == null) {
					inf = envi.addNewNFe().addNewInfNFe();
				}
				XmlObject elemento = inf;
				// The path is resolved from infNFe for each line. E.g. "det/prod/+DI" takes the
				// last det and its prod, then adds a new DI. Line order therefore decides which
				// item or volume a group belongs to.
				for (String passo : leiaute[1].split("/")) {
					elemento = filho(elemento, passo);
				}
				preencher(elemento, leiaute[2].isEmpty() ? new String[0] : leiaute[2].split("\\|"), campos);
			} catch (RuntimeException e) {
				throw new FalhaArquivoException(String.format("Linha %d (grupo %s) invalida: %s", numeroLinha, grupo, e.getMessage()), e);
			}
		}
		// Only A or a known group creates an NF-e. A file of unknown groups fails here.
		if (inf == null) {
			throw new FalhaArquivoException("TXT sem nenhuma NF-e");
		}
		// The namespace is swapped as text. ConversorLoteXmlOobj swaps it back before parsing.
		return doc.xmlText().replace(NAMESPACE_NFE, NAMESPACE_OOBJ);
	}

	/**
	 * Filho do elemento: a ultima ocorrencia, ou uma nova quando nao ha nenhuma ou o passo comeca
	 * com "+". A posicao do novo filho segue o leiaute (XMLBeans).
	 */
	private static XmlObject filho(XmlObject pai, String passo) {
		boolean novo = passo.startsWith("+");
		// Path steps match elements only, never attributes.
		SchemaProperty prop = propriedade(pai, novo ? passo.substring(1) : passo, false);
		if (prop == null) {
			throw new IllegalArgumentException("elemento " + passo + " fora do leiaute");
		}
		if (!novo) {
			XmlObject[] existentes = pai.selectChildren(prop.getName());
			if (existentes.length > 0) {
				return existentes[existentes.length - 1];
			}
		}
		// The new child is created through the generated addNew method, e.g. addNewNFref for
		// "+NFref".
		return (XmlObject) invocar(pai, "addNew" + prop.getJavaPropertyName());
	}

	private static void preencher(XmlObject elemento, String[] nomes, String[] campos) {
		// campos[0] is the group name, so name i takes field i+1. Extra fields are ignored, and
		// missing trailing fields are skipped.
		for (int i = 0; i < nomes.length && i + 1 < campos.length; i++) {
			String valor = campos[i + 1].trim();
			// Empty values and "-" leave the element untouched.
			if (valor.isEmpty() || nomes[i].equals("-")) {
				continue;
			}
			SchemaProperty prop = propriedade(elemento, nomes[i], true);
			if (prop == null) {
				throw new IllegalArgumentException("campo " + nomes[i] + " fora do leiaute");
			}
			XmlObject simples = XmlBeans.getContextTypeLoader().newInstance(prop.getType(), null);
			((SimpleValue) simples).setStringValue(valor);
			// A repeating element gets a new occurrence. A single one is replaced through xset.
			if (prop.extendsJavaArray()) {
				((XmlObject) invocar(elemento, "addNew" + prop.getJavaPropertyName())).set(simples);
			} else {
				invocar(elemento, "xset" + prop.getJavaPropertyName(), simples);
			}
		}
	}

	private static SchemaProperty propriedade(XmlObject elemento, String nome, boolean atributos) {
		for (SchemaProperty prop : elemento.schemaType().getElementProperties()) {
			// Names match ignoring case, and the first match in schema order wins.
			if (prop.getName().getLocalPart().equalsIgnoreCase(nome)) {
				return prop;
			}
		}
		if (atributos) {
			for (SchemaProperty prop : elemento.schemaType().getAttributeProperties()) {
				if (prop.getName().getLocalPart().equalsIgnoreCase(nome)) {
					return prop;
				}
			}
		}
		return null;
	}

	private static Object invocar(XmlObject alvo, String metodo, Object... args) {
		// The first public method with the name and argument count is used. Overloads of equal
		// count are not told apart.
		for (Method m : alvo.getClass().getMethods()) {
			if (m.getName().equals(metodo) && m.getParameterCount() == args.length) {
				try {
					return m.invoke(alvo, args);
				} catch (InvocationTargetException e) {
					// The underlying RuntimeException is rethrown as is, so its message reaches
					// the line error.
					throw e.getCause() instanceof RuntimeException ? (RuntimeException) e.getCause() : new IllegalStateException(e.getCause());
				} catch (IllegalAccessException e) {
					throw new IllegalStateException(e);
				}
			}
		}
		throw new IllegalArgumentException(metodo + " inexistente em " + alvo.schemaType());
	}

	private static String semDelimitador(String texto) {
		// E.g. "a|b" becomes "a(ou)b", so the text cannot add fields to the line.
		return texto != null ? texto.replaceAll("\\|", "(ou)") : "";
	}

	private static List<String> getLinhas(String conteudoTxt) {
		List<String> linhas = new ArrayList<String>();
		// Lines are split as in the normalization, dropping blank ones.
		for (String linha : conteudoTxt.split("[\\r\\n]+")) {
			if (StringUtils.isNotBlank(linha)) {
				linhas.add(linha);
			}
		}
		return linhas;
	}

	private static String juntarLinhas(List<String> linhas) {
		StringBuilder sb = new StringBuilder();
		for (String linha : linhas) {
			sb.append(linha).append('\n');
		}
		return sb.toString();
	}

	private static String getGrupo(String linha) {
		return StringUtils.substringBefore(linha, SEPARADOR).trim();
	}

	private static int indiceGrupo(List<String> linhas, String grupo) {
		for (int i = 0; i < linhas.size(); i++) {
			if (getGrupo(linhas.get(i)).equals(grupo)) {
				return i;
			}
		}
		return -1;
	}

}
