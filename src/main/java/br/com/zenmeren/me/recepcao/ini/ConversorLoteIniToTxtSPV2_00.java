/*
 * Converts the INI content of a received message into a pipe-delimited TXT whose header record
 * carries '2.00'. A static translator is set up once with, for each INI section name, the record
 * ids it produces and their key lists. getTxtSPResultConversao rearranges the INI text by moving
 * whole section blocks: products, collection groups and, through four calls to
 * garantirOrdemGruposOcorrenciaMultipla, the referenced-document groups. It then runs the
 * translator, numbers the item records and drops the first empty E02 record when an E03 record
 * exists. Failures inside translation are wrapped in ConversaoException.
 */
package br.com.zenmeren.me.recepcao.ini;

import br.com.zenmeren.me.entidade.envelope.EMensagemCrua;
import br.com.zenmeren.me.recepcao.exception.ConversaoException;
import br.com.zenmeren.mensagem.MensagemBuilder;
import br.com.zenmeren.util.text.TradutorArquivoIniParaDelimitado;
import br.com.zenmeren.util.text.exception.TraducaoNaoMapeadaException;

import java.text.MessageFormat;
import java.util.regex.Matcher;
import java.util.regex.Pattern;

import org.apache.log4j.Logger;

public class ConversorLoteIniToTxtSPV2_00 {

	private static Logger log = Logger.getLogger(ConversorLoteIniToTxtSPV2_00.class);
	
	/**
	 * Shared by every conversion and filled only in the static block; each putTraducao call gives
	 * a section name, a record id and, where present, a '|'-separated list of key names.
	 */
	private static final TradutorArquivoIniParaDelimitado tradutor;
	
	static {
		// Pipe is the output delimiter, as the 'H||' and 'E02||' patterns searched in the
		// translated text show.
		tradutor = new TradutorArquivoIniParaDelimitado("|",false);
				
		tradutor.putTraducao("IDE", "NOTAFISCAL", "[1]");
		tradutor.putTraducao("IDE", "A", "[2.00]|###");
		tradutor.putTraducao("IDE", "B", "CUF|CNF|NATOP|INDPAG|MOD|SERIE|NNF" +
				"|DEMI|DSAIENT|HSAIENT|TPNF|CMUNFG|" +
				"TPIMP|TPEMIS|CDV|TPAMB|FINNFE|PROCEMI|VERPROC|" +
				"DHCONT|XJUST");
		tradutor.putTraducao("NFREF", "B13", "REFNFE", true);
		tradutor.putTraducao("REFNF", "B14", "CUF|AAMM|CNPJ|MOD|SERIE|NNF");
		tradutor.putTraducao("REFNFP", "B20a", "CUF|AAMM|IE|MOD|SERIE|NNF");
		tradutor.putTraducao("REFNFP", "B20d", "CNPJ", true);
		tradutor.putTraducao("REFNFP", "B20e", "CPF", true);
		tradutor.putTraducao("NFREF", "B20i", "REFCTE", true);
		tradutor.putTraducao("REFECF", "B20j", "MOD|NECF|NCOO");
		tradutor.putTraducao("EMAIL", "B15", "LISTAEMAILS|ENVIARDANFE|###");
		tradutor.putTraducao("EMIT", "C", "XNOME|XFANT|IE|IEST|IM|CNAE|CRT");
		tradutor.putTraducao("EMIT", "C02", "CNPJ");
		tradutor.putTraducao("EMIT", "C02a", "CPF", true);
		tradutor.putTraducao("ENDEREMIT", "C05", "XLGR|NRO|XCPL|XBAIRRO|CMUN|XMUN" +
				"|UF|CEP|CPAIS|XPAIS|FONE");
		tradutor.putTraducao("AVULSA", "D", "CNPJ|XORGAO|MATR|XAGENTE|FONE|UF" +
				"|NDAR|DEMI|VDAR|REPEMI|DPAG");
		tradutor.putTraducao("DEST", "E", "XNOME|IE|ISUF|EMAIL");
		tradutor.putTraducao("DEST", "E02", "CNPJ", true);
		tradutor.putTraducao("DEST", "E03", "CPF", true);
		tradutor.putTraducao("ENDERDEST", "E05", "XLGR|NRO|XCPL|XBAIRRO|CMUN|XMUN" +
				"|UF|CEP|CPAIS|XPAIS|FONE");
		tradutor.putTraducao("ENTREGA", "F", "CNPJ|XLGR|NRO|XCPL|XBAIRRO|CMUN|XMUN|UF");
		tradutor.putTraducao("ENTREGA", "F02", "CNPJ", true);
		tradutor.putTraducao("ENTREGA", "F02a", "CPF", true);
		tradutor.putTraducao("RETIRADA", "G", "CNPJ|XLGR|NRO|XCPL|XBAIRRO|CMUN|XMUN|UF");
		tradutor.putTraducao("RETIRADA", "G02", "CNPJ", true);
		tradutor.putTraducao("RETIRADA", "G02a", "CPF", true);
		tradutor.putTraducao("ICMSTOT", "W");
		tradutor.putTraducao("ICMSTOT", "W02", "VBC|VICMS|VBCST|VST|VPROD|" +
				"VFRETE|VSEG|VDESC|VII|VIPI|VPIS|VCOFINS|VOUTRO|VNF|VTOTTRIB");
		tradutor.putTraducao("ISSQNTOT", "W17", "VSERV|VBC|VISS|VPIS|VCOFINS");
		tradutor.putTraducao("RETTRIB", "W23", "VRETPIS|VRETCOFINS|VRETCSLL" +
				"|VBCIRRF|VIRRF|VBCRETPREV|VRETPREV");
		tradutor.putTraducao("TRANSP", "X", "MODFRETE");
		tradutor.putTraducao("TRANSPORTA", "X03", "XNOME|IE|XENDER|UF|XMUN");
		tradutor.putTraducao("TRANSPORTA", "X04", "CNPJ", true);
		tradutor.putTraducao("TRANSPORTA", "X05", "CPF", true);
		tradutor.putTraducao("RETTRANSP", "X11", "VSERV|VBCRET|PICMSRET" +
				"|VICMSRET|CFOP|CMUNFG");
		tradutor.putTraducao("VEICTRANSP", "X18", "PLACA|UF|RNTC");
		tradutor.putTraducao("REBOQUE", "X22", "PLACA|UF|RNTC");
		tradutor.putTraducao("VOL", "X26", "QVOL|ESP|MARCA|NVOL|PESOL|PESOB");
		tradutor.putTraducao("REBOQUE", "OOBJTRANSP", "VAGAO|BALSA", true);
		tradutor.putTraducao("NLACRE", "X33", "NLACRE", true);
		tradutor.putTraducao("FAT", "Y");
		tradutor.putTraducao("FAT", "Y02", "NFAT|VORIG|VDESC|VLIQ", true);
		tradutor.putTraducao("DUP", "Y07", "NDUP|DVENC|VDUP");
		tradutor.putTraducao("INFADIC", "Z", "INFADFISCO|INFCPL");
		tradutor.putTraducao("OBSCONT", "Z04", "XCAMPO|XTEXTO");
		tradutor.putTraducao("OBSFISCO", "Z07", "XCAMPO|XTEXTO");
		tradutor.putTraducao("PROCREF", "Z10", "NPROC|INDPROC");
		tradutor.putTraducao("EXPORTA", "ZA", "UFEMBARQ|XLOCEMBARQ");
		tradutor.putTraducao("COMPRA", "ZB", "XNEMP|XPED|XCONT");
		tradutor.putTraducao("CANA", "ZC01", "SAFRA|REF|QTOTMES|QTOTANT|"+
				"QTOTGER|VFOR|VTOTDED|VLIQFOR");
		tradutor.putTraducao("FORDIA", "ZC04", "DIA|QTDE");
		tradutor.putTraducao("DEDUC", "ZC10", "XDED|VDED", true);

		tradutor.putTraducao("PROD", "H", "###|INFADPROD");
		tradutor.putTraducao("PROD", "I", "CPROD|CEAN|XPROD|NCM|EXTIPI|"+
				"CFOP|UCOM|QCOM|VUNCOM|VPROD|CEANTRIB|UTRIB|QTRIB|VUNTRIB|"+
				"VFRETE|VSEG|VDESC|VOUTRO|INDTOT|XPED|NITEMPED|NFCI");
		tradutor.putTraducao("DI", "I18", "NDI|DDI|XLOCDESEMB|UFDESEMB|"+
				"DDESEMB|CEXPORTADOR");
		tradutor.putTraducao("ADI", "I25", "NADICAO|NSEQADIC|CFABRICANTE|"+
				"VDESCDI");
		tradutor.putTraducao("VEICPROD", "J", "TPOP|CHASSI|CCOR|XCOR|POT|"+
				"CILIN|PESOL|PESOB|NSERIE|TPCOMB|NMOTOR|CMT|DIST|ANOMOD|"+
				"ANOFAB|TPPINT|TPVEIC|ESPVEIC|VIN|CONDVEIC|CMOD|CCORDENATRAN|"+
				"LOTA|TPREST");
		// Med

		tradutor.putTraducao("MED", "K", "NLOTE|QLOTE|DFAB|DVAL|VPMC");
		// Armas
		tradutor.putTraducao("ARMA", "L", "TPARMA|NSERIE|NCANO|DESCR");
		tradutor.putTraducao("COMB", "L01", "CPRODANP|CODIF|QTEMP|UFCONS");
		tradutor.putTraducao("CIDE", "L105", "QBCPROD|VALIQPROD|VCIDE");
		tradutor.putTraducao("PROD", "M", "VTOTTRIB");
		// Each ICMS, PIS and COFINS variant section is registered twice: once to a shared record
		// id (N, Q or S) with no key list, then to its own record id with its keys.
		tradutor.putTraducao("ICMS00", "N");
		tradutor.putTraducao("ICMS00", "N02", "ORIG|CST|MODBC|VBC|PICMS|VICMS");
		tradutor.putTraducao("ICMS10", "N");
		tradutor.putTraducao("ICMS10", "N03", "ORIG|CST|MODBC|VBC|PICMS|VICMS|"+
				"MODBCST|PMVAST|PREDBCST|VBCST|PICMSST|VICMSST");
		tradutor.putTraducao("ICMS20", "N");
		tradutor.putTraducao("ICMS20", "N04", "ORIG|CST|MODBC|PREDBC|VBC|"+
				"PICMS|VICMS");
		tradutor.putTraducao("ICMS30", "N");
		tradutor.putTraducao("ICMS30", "N05", "ORIG|CST|MODBCST|PMVAST|PREDBCST|"+
				"VBCST|PICMSST|VICMSST");
		tradutor.putTraducao("ICMS40", "N");
		tradutor.putTraducao("ICMS40", "N06", "ORIG|CST|VICMS|MOTDESICMS");
		tradutor.putTraducao("ICMS51", "N");
		tradutor.putTraducao("ICMS51", "N07", "ORIG|CST|MODBC|PREDBC|VBC|PICMS|"+
				"VICMS");
		tradutor.putTraducao("ICMS60", "N");
		tradutor.putTraducao("ICMS60", "N08", "ORIG|CST|VBCSTRET|VICMSSTRET");
		tradutor.putTraducao("ICMS70", "N");
		tradutor.putTraducao("ICMS70", "N09", "ORIG|CST|MODBC|PREDBC|VBC|PICMS|"+
				"VICMS|MODBCST|PMVAST|PREDBCST|VBCST|PICMSST|VICMSST");
		tradutor.putTraducao("ICMS90", "N");
		tradutor.putTraducao("ICMS90", "N10", "ORIG|CST|MODBC|PREDBC|VBC|PICMS|"+
				"VICMS|MODBCST|PMVAST|PREDBCST|VBCST|PICMSST|VICMSST");
		tradutor.putTraducao("ICMSPART", "N");
		tradutor.putTraducao("ICMSPART", "N10a", "ORIG|CST|MODBC|PREDBC|VBC|"+
				"PICMS|VICMS|MODBCST|PMVAST|PREDBCST|VBCST|PICMSST|VICMSST|"+
				"PBCOP|UFST");
		tradutor.putTraducao("ICMSST", "N");
		tradutor.putTraducao("ICMSST", "N10b", "ORIG|CST|VBCSTRET|VICMSSTRET|"+
				"VBCSTDEST|VICMSSTDEST");
		tradutor.putTraducao("ICMSSN101", "N");
		tradutor.putTraducao("ICMSSN101", "N10c", "ORIG|CSOSN|PCREDSN|"+
				"VCREDICMSSN");
		tradutor.putTraducao("ICMSSN102", "N");
		tradutor.putTraducao("ICMSSN102", "N10d", "ORIG|CSOSN");
		tradutor.putTraducao("ICMSSN201", "N");
		tradutor.putTraducao("ICMSSN201", "N10e", "ORIG|CSOSN|MODBCST|PMVAST|"+
				"PREDBCST|VBCST|PICMSST|VICMSST|PCREDSN|VCREDICMSSN");
		tradutor.putTraducao("ICMSSN202", "N");
		tradutor.putTraducao("ICMSSN202", "N10f", "ORIG|CSOSN|MODBCST|PMVAST|"+
				"PREDBCST|VBCST|PICMSST|VICMSST");
		tradutor.putTraducao("ICMSSN500", "N");
		tradutor.putTraducao("ICMSSN500", "N10g", "ORIG|CSOSN|MODBCST|VBCSTRET|"+
				"VICMSSTRET");
		tradutor.putTraducao("ICMSSN900", "N");
		tradutor.putTraducao("ICMSSN900", "N10h", "ORIG|CSOSN|MODBC|VBC|PREDBC|"+
				"PICMS|VICMS|MODBCST|PMVAST|PREDBCST|VBCST|PICMSST|VICMSST|"+
				"PCREDSN|VCREDICMSSN");
		tradutor.putTraducao("IPI", "O", "CLENQ|CNPJPROD|CSELO|QSELO|CENQ");
		tradutor.putTraducao("IPITRIB", "O07", "CST|VIPI", true);
		tradutor.putTraducao("IPITRIB", "O10", "VBC|PIPI", true);
		tradutor.putTraducao("IPITRIB", "O11", "QUNID|VUNID", true);
		tradutor.putTraducao("IPINT", "O08", "CST", true);  
		tradutor.putTraducao("II", "P", "VBC|VDESPADU|VII|VIOF");
		tradutor.putTraducao("PISALIQ", "Q");
		
		tradutor.putTraducao("PISALIQ", "Q02", "CST|VBC|PPIS|VPIS");
		tradutor.putTraducao("PISQTDE", "Q");
		tradutor.putTraducao("PISQTDE", "Q03", "CST|QBCPROD|VALIQPROD|VPIS");
		tradutor.putTraducao("PISNT", "Q");
		tradutor.putTraducao("PISNT", "Q04", "CST");
		tradutor.putTraducao("PISOUTR", "Q");
		tradutor.putTraducao("PISOUTR", "Q05", "CST|VPIS");
		tradutor.putTraducao("PISOUTR", "Q07", "VBC|PPIS", true);
		tradutor.putTraducao("PISOUTR", "Q10", "QBCPROD|VALIQPROD", true);
		tradutor.putTraducao("PISST", "R", "VPIS");
		tradutor.putTraducao("PISST", "R02", "VBC|PPIS", true);
		tradutor.putTraducao("PISST", "R04", "QBCPROD|VALIQPROD", true);
		tradutor.putTraducao("COFINSALIQ", "S");
		tradutor.putTraducao("COFINSALIQ", "S02", "CST|VBC|PCOFINS|VCOFINS");
		tradutor.putTraducao("COFINSQTDE", "S");
		tradutor.putTraducao("COFINSQTDE", "S03", "CST|QBCPROD|VALIQPROD|VCOFINS");
		tradutor.putTraducao("COFINSNT", "S");
		tradutor.putTraducao("COFINSNT", "S04", "CST");
		tradutor.putTraducao("COFINSOUTR", "S");
		tradutor.putTraducao("COFINSOUTR", "S05", "CST|VCOFINS");
		tradutor.putTraducao("COFINSOUTR", "S07", "VBC|PCOFINS", true);
		tradutor.putTraducao("COFINSOUTR", "S09", "QBCPROD|VALIQPROD", true);
		tradutor.putTraducao("COFINSST", "T", "VCOFINS");
		tradutor.putTraducao("COFINSST", "T02", "VBC|PCOFINS", true);
		tradutor.putTraducao("COFINSST", "T04", "QBCPROD|VALIQPROD", true);
		tradutor.putTraducao("ISSQN", "U", "VBC|VALIQ|VISSQN|CMUNFG|CLISTSERV|"+
				"CSITTRIB");
	
	}
	
	/**
	 * Splits the message name on every 'nota' or '#'. The last piece must begin with a
	 * 14-character CNPJ, and the piece before it is the note number. The id is the CNPJ's last
	 * three characters followed by that number: 'Anota123#12345678000199.ini' splits into 'A',
	 * '123' and '12345678000199.ini', giving '199123'. Fewer than two pieces, or a last piece
	 * under 14 characters, throws an index exception.
	 */
	private static String getIdLote(EMensagemCrua msg) {
		
		// pega o nome
		final String nome = msg.getMetaMensagem().getNome();
		
		// separa entre nota e numero
		final String[] split = nome.split("(nota|#)");
		
		// pega o cnpj
		String cnpj = split[split.length-1];
		// remove o extra
		cnpj = cnpj.substring(0, 14);
		// pega o numero
		String nnf = split[split.length-2];
		
		// monta a id
		return cnpj.substring(11,14)+nnf;
	}

	/**
	 * Moves each block headed by the second group so that it follows the block of the last
	 * first-group header, comparing headers in any letter case. A block runs from its '[' up to
	 * the next '['. Example: '[IDE]\na=1\n[EMIT]\nx\n[NFREF]\nr=1\n' with ide and NFref becomes
	 * '[IDE]\na=1\n[NFREF]\nr=1\n[EMIT]\nx\n'.
	 */
	private String garantirOrdemGruposOcorrenciaMultipla(String txt,
			final String primeiro, final String segundo) {

		// Headers are searched in this upper-cased copy, while the pieces are cut from the
		// original text.
		String upper = txt.toUpperCase();
		
		final String grupoPrimeiro = primeiro.toUpperCase();
		final String grupoSegundo = segundo.toUpperCase();
		
		
		// Nothing is moved when the second group is absent. When the first group is absent, a
		// debug line is logged and the text is also returned unchanged.
		if ( upper.indexOf("[" + grupoSegundo + "]") < 0 ) {
			return txt;
		}
		
		if ( upper.indexOf("[" + grupoPrimeiro + "]" ) < 0 ) {
			log.debug(MessageFormat.format(
					"Nao encontrei primeiro grupo ''{0}'' para garantir a ordem do grupo ''{1}''", 
					grupoPrimeiro, grupoSegundo));
			return txt;
		}
		
		StringBuilder sb = new StringBuilder();
		
		// procura a ultima ocorrencia do primeiro grupo
		int aux = upper.lastIndexOf("[" + grupoPrimeiro + "]");
		// The cut now starts just past the header's '['. The line break that precedes this header
		// therefore falls outside sub, so the search below cannot stop at the header itself.
		aux++;
		String sub;
		
		sub = txt.substring(aux);
		int i = sub.indexOf("\n[");
		if ( i < 0 ) {
			i = sub.indexOf("\r[");
			if ( i < 0 ) {
				// With no later header the block runs to the end, and pontoFimPrimeiro becomes
				// txt.length().
				i = sub.length() - 1;
			}
		}
		
		// This is the position of the '[' that opens the next section, so the line break before it
		// stays in the prefix. In the example, [IDE] is at 0, aux is 1 and the '\n' before [EMIT]
		// is at 8 in sub, which puts the cut at 10.
		int pontoFimPrimeiro = i + aux + 1;
		// append ate o fim do primeiro grupo
		sb.append(txt.substring(0, pontoFimPrimeiro));
		
		// Captures a second-group header and everything up to the next '[', which is its whole
		// block.
		String padraoSegundo = "(\\[" + grupoSegundo + "\\][^\\[]*)";
		Pattern p = Pattern.compile(padraoSegundo, Pattern.CASE_INSENSITIVE);

		Matcher m = p.matcher(upper);
		while ( m.find() ) {
			sb.append(txt.substring(m.start(), m.end()));
		}
		
		// The text after the cut is appended with those blocks removed, so a block that stood
		// after the cut appears only in its new place.
		Matcher mremaining = p.matcher(txt.substring(pontoFimPrimeiro));
		sb.append(mremaining.replaceAll(""));
		return sb.toString();
	}
	
	
	/**
	 * The content must contain an [ICMSTOT] header and a line starting with '--' that separates
	 * the products. Without them, the index arithmetic before the try throws a runtime exception,
	 * which is not wrapped in ConversaoException.
	 */
	protected String getTxtSPResultConversao(EMensagemCrua msg) throws ConversaoException {
		// pega o arquivo ini
		String arqIni = msg.getConteudo();
		String upper = arqIni.toUpperCase();
		
		// resolve o problema de migracao de campos que estao direta nos grupos
		arqIni = arqIni.replaceAll("([\r\n])NLACRE=","$1[NLACRE]\nNLACRE=");	
		
		// Every [DET] header is dropped in any letter case; the lines under it are kept.
		arqIni = arqIni.replaceAll("(?i)\\[DET\\]","");
		// This runs before translation, so a pipe inside a value cannot add an output field.
		arqIni = arqIni.replaceAll("\\|","#");
		// The CANA/FORDIA keys are upper-cased to match the mapping. The replacements are
		// case-sensitive; "dia" and "qtde" are only replaced where they start a key.
		arqIni = arqIni.replaceAll("qTotMes","QTOTMES")
			.replaceAll("qTotAnt","QTOTANT")
			.replaceAll("qTotGer","QTOTGER")
			.replaceAll("vFor", "VFOR")
			.replaceAll("vTotDed", "VTOTDED")
			.replaceAll("vLiqFor", "VLIQFOR")
			.replaceAll("(?m)^dia(?=\\s*=)", "DIA")
			.replaceAll("(?m)^qtde(?=\\s*=)", "QTDE");
		
		// move os produtos (apos o separador "--") para antes do grupo ICMSTOT
		int pontoInsercaoProdutos = upper.indexOf("[ICMSTOT]");
		// The product part is everything after the line break and the two dashes, so it begins
		// with the line break that ended the separator line.
		int pontoDivisaoProdutos = arqIni.indexOf("\n--");
		if ( pontoDivisaoProdutos < 0 ) {
			pontoDivisaoProdutos = arqIni.indexOf("\r--");
		}
		StringBuilder sb = new StringBuilder(arqIni);
		// For '...[ICMSTOT]\nvNF=1\n--\n[PROD]\nx=1' the products are '\n[PROD]\nx=1'. The text is
		// cut at the separator, and the products plus '\n' are inserted at the [ICMSTOT] header,
		// placing [PROD] ahead of it.
		String produtos = sb.substring(pontoDivisaoProdutos + 3);
		
		sb.setLength(pontoDivisaoProdutos);
		sb.insert(pontoInsercaoProdutos, produtos + '\n');
		// This is recomputed because the insertion shifted every later header.
		upper = sb.toString().toUpperCase();
		
		boolean temCobranca = false;
		
		int indiceCobranca;
		int pontoInsercaoCobranca;
		// [FAT] wins. When only [DUP] exists, '[FAT]\n' is inserted before the first [DUP], at
		// exactly the offset held in indiceCobranca, so that index now points at the new [FAT].
		if ( (indiceCobranca = upper.indexOf("[FAT]")) >= 0 ) {
			temCobranca = true;
		} else if ( (indiceCobranca = upper.indexOf("[DUP]")) >= 0 ) {
			temCobranca = true;
			
			// adiciona o Fatura se tiver somente a Duplicata
			arqIni = sb.toString().replaceFirst("(?i)\\[DUP\\]", "[FAT]\n[DUP]");
			sb.setLength(0);
			sb.append(arqIni);
			upper = arqIni.toUpperCase();
		}
		
		// Collection groups are moved before the first trailing group found, checked in this
		// priority order, when they come after it. Everything from [FAT] or [DUP] to the end is
		// then treated as the collection block.
		if (temCobranca &&
			((
					(pontoInsercaoCobranca = upper.indexOf("[INFADIC]")) >= 0 ) ||
					(pontoInsercaoCobranca = upper.indexOf("[OBSCONT]")) >= 0 ||
					(pontoInsercaoCobranca = upper.indexOf("[OBSFISCO]")) >= 0 ||
					(pontoInsercaoCobranca = upper.indexOf("[PROCREF]")) >= 0 ||
					(pontoInsercaoCobranca = upper.indexOf("[COMPRA]")) >= 0 ||
					(pontoInsercaoCobranca = upper.indexOf("[EXPORTA]")) >= 0 ||
					(pontoInsercaoCobranca = upper.indexOf("[CANA]")) >= 0				
			) && pontoInsercaoCobranca < indiceCobranca) {
			
			
			// For '...[INFADIC]\nx=1\n[FAT]\ny=2' the result is '...[FAT]\ny=2\n[INFADIC]\nx=1'.
			String cobranca = sb.substring(indiceCobranca);
			
			String remaining = sb.substring(pontoInsercaoCobranca, indiceCobranca);
			sb.setLength(pontoInsercaoCobranca);
			// The block was cut where the products began, so its last line has no line break.
			sb.append(cobranca + '\n');
			sb.append(remaining);
		}
		
		arqIni = sb.toString();
		
		// Each call puts its groups right after the last ide block, ahead of the groups moved by
		// earlier calls. The groups present therefore end up after ide in the order refECF,
		// refNFP, refNF, NFref.
		arqIni = garantirOrdemGruposOcorrenciaMultipla(arqIni, "ide", "NFref");		

		arqIni = garantirOrdemGruposOcorrenciaMultipla(arqIni, "ide", "refNF");
		
		arqIni = garantirOrdemGruposOcorrenciaMultipla(arqIni, "ide", "refNFP");
		
		arqIni = garantirOrdemGruposOcorrenciaMultipla(arqIni, "ide", "refECF");
		
		try {

			log.debug("Arquivo INI pre tratado:\n" + arqIni);
		
			// converte para o txt
			sb = new StringBuilder(tradutor.traduzir(arqIni));
			
			// insere o cod. item
			// padroes de inicio de linha
			Pattern p = Pattern.compile("([\\r\\n]H\\|\\|)");
			// Matches run over a snapshot of the translated text, so offset adds the digits
			// already inserted to each later match position. An H record at the very start has no
			// line break before it and gets no number.
			Matcher m = p.matcher(sb.subSequence(0, sb.length()));
			
			// contador de itens
			int i = 1;
			
			int offset  = 0;
			// enquanto houver itens
			while ( m.find() ) {
				// adiciona o item
				final String nitem = Integer.toString(i++);
				// Adding 3 skips the line break, 'H' and the first '|', so the number fills the
				// empty field. The first item becomes 'H|1|', and the tenth becomes 'H|10|' after
				// an offset of 9.
				sb.insert(m.start() + offset + 3, nitem);
				offset += nitem.length();
			}
			
			String traducao = sb.toString();
			
			// E03 is detected only at the start of a line that follows the platform line
			// separator. In that case, the first 'E02||' and the line breaks before it are
			// removed.
			if (traducao.indexOf(System.getProperty("line.separator") + "E03|") > 0) {
				traducao = traducao.replaceFirst("[\\r\\n]+E02\\|\\|", "");
			}
			
			// retorna
			log.debug("TXT-SP resultante do arquivo INI V. 2.00:\n" +
					traducao);
			
			return traducao;
		}catch (TraducaoNaoMapeadaException e) {
			// Both handlers keep the cause and use the same rejection message, so callers see one
			// exception type for any failure inside the try.
			throw new ConversaoException(MensagemBuilder.mensagemRejeicaoFalhaConversaoTXTOobj(), e);
		} catch (Exception e) {
			throw new ConversaoException(MensagemBuilder.mensagemRejeicaoFalhaConversaoTXTOobj(), e);
		}
	}
	
}
