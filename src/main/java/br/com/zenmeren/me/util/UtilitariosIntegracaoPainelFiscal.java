/*
 * Helpers for exchanging lot files with the Painel Fiscal: they derive return file names from
 * input names by operation, build the outgoing raw message, map a message's cStat to a panel
 * status code, and pull serie, number, idLote and emitter CNPJ out of file names or content with
 * precompiled patterns. getIDLote chains three extraction sources, and
 * getIdLoteConteudoCustomizadoBanco falls back from customized XML to the lot's ERP id. Callers
 * reach the class through getInstance, so every caller shares one instance and its compiled
 * patterns.
 */
package br.com.zenmeren.me.util;

import br.com.zenmeren.afp.FactoryUtil;
import br.com.zenmeren.conversor.txt.FalhaArquivoException;
import br.com.zenmeren.dfeholder.enums.MODELO_ME;
import br.com.zenmeren.dfeholder.enums.OPERACAO;
import br.com.zenmeren.dfeholder.enums.TIPO_AMBIENTE;
import br.com.zenmeren.me.entidade.EMensagemEletronicaPojo;
import br.com.zenmeren.me.entidade.envelope.EMensagemCrua;
import br.com.zenmeren.me.entidade.envelope.EMetaMensagem;
import br.com.zenmeren.me.negocio.NLoteME;
import br.com.zenmeren.mensagem.Mensagem;
import br.com.zenmeren.nfe.MEConfig;
import br.com.zenmeren.util.UCpfCnpj;
import br.com.zenmeren.util.exception.NaoEncontradoException;

import java.io.StringReader;
import java.util.List;
import java.util.regex.Matcher;
import java.util.regex.Pattern;

import org.apache.commons.lang3.StringUtils;
import org.apache.log4j.Logger;
import org.dom4j.Document;
import org.dom4j.DocumentException;
import org.dom4j.Element;
import org.dom4j.io.SAXReader;
import org.xml.sax.SAXException;

public class UtilitariosIntegracaoPainelFiscal {

	/**
	 * Created on the first getInstance call through FactoryUtil's factory, not by calling the
	 * private constructor directly.
	 */
	private static UtilitariosIntegracaoPainelFiscal instance;
	private static final Logger log = Logger.getLogger(UtilitariosIntegracaoPainelFiscal.class);
	
	/**
	 * Matches only when the CNPJ tag directly follows emit, so whitespace or a line break between
	 * the two tags prevents a match.
	 */
	private final String PATTERN_CNPJ_IN_XML = "<emit><CNPJ>([0-9]{14})";
	private final Pattern patternCNPJInXML = Pattern.compile(PATTERN_CNPJ_IN_XML); 
	
	/**
	 * Three digits, a pipe and fourteen digits, as in "000|12345678000199", where group 1 is the
	 * CNPJ; the first such run anywhere in the text wins.
	 */
	private final String PATTERN_CNPJ_IN_TXT = "[0-9]{3}\\|([0-9]{14})";
	private final Pattern patternCNPJInTXT = Pattern.compile(PATTERN_CNPJ_IN_TXT); 

	/**
	 * Group 1 is the three-digit serie and group 2 the nine-digit number, so "001_000000123"
	 * yields "001" and "000000123".
	 */
	private final String PATTERN_ID_LOTE = "([0-9]{3})\\_([0-9]{9})";
	private final Pattern pattern = Pattern.compile(PATTERN_ID_LOTE);
	
	private final String PATTERN_ID_LOTE_NRREFSIS = "<idLote>([0-9]{1,20})";
	private final Pattern patternIdLoteNRREFSIS = Pattern.compile(PATTERN_ID_LOTE_NRREFSIS);
	
	/**
	 * Escaped for regex use, as String.split expects.
	 */
	public final String SEPARADOR_CAMPOS = "\\|";
	public final String FORMATO_PAINEL_FISCAL_AAAAMMDD = "yyyyMMdd";
	public final String FORMATO_PADRAO_DFE_AAAAMMDD = "yyyy-MM-dd";
	public final String FORMATO_PADRAO_DFE_HHMMSS = "HH:mm:ss";
	public final String FORMATO_PAINEL_FISCAL_AAAAMMDDHHMMSS = "yyyyMMddHHmmss";
	public final String FORMATO_PADRAO_DFE_AAAAMMDDHHMMSS = "yyyy-MM-dd'T'HH:mm:ss";
	
	public final Integer CONSTANTE_2_CASAS_DECIMAIS = 2;
	public final Integer CONSTANTE_3_CASAS_DECIMAIS = 3;
	public final Integer CONSTANTE_4_CASAS_DECIMAIS = 4;
	public final Integer CONSTANTE_10_CASAS_DECIMAIS = 10;
	
	
	private UtilitariosIntegracaoPainelFiscal() {
	}
	
	public static UtilitariosIntegracaoPainelFiscal getInstance() {
		if (instance == null) {
			instance = FactoryUtil.getFactory().create(UtilitariosIntegracaoPainelFiscal.class);
		}
		return instance;
	}
	
	/**
	 * Any operation other than the three handled throws RuntimeException, and a null operacao
	 * fails in the switch itself.
	 */
	public String getNomeArquivoRetorno(String nomeArquivoEntrada, br.com.zenmeren.dfeholder.enums.OPERACAO operacao) {
		switch (operacao) {
		case ENVIO:
			return getNomeArquivoRetornoEnvio(nomeArquivoEntrada);
		case CANCELAMENTO:
			return getNomeArquivoRetornoCancelamento(nomeArquivoEntrada);
		case INUTILIZACAO:
			return getNomeArquivoRetornoInutilizacao(nomeArquivoEntrada);
		default:
			throw new RuntimeException("operação não suportada: " + operacao);
		}
	}

	public String getNomeArquivoRetornoEnvio(String nomeArquivoEntrada) {
		// replaceAll replaces every occurrence, so "LOTE_ENVI.txt" becomes "LOTE_ENVO.txt", and a
		// name without ENVI comes back unchanged.
		return nomeArquivoEntrada.replaceAll("ENVI", "ENVO"); //ENVI / ENVO
	}
	
	public String getNomeArquivoRetornoCancelamento(String nomeArquivoEntrada) {
		return nomeArquivoEntrada.replaceAll("CANI", "CANO"); //CANI / CANO
	}
	public String getNomeArquivoRetornoInutilizacao(String nomeArquivoEntrada) {
		// The return marker here is ONTO, so "X_INTI.txt" becomes "X_ONTO.txt".
		return nomeArquivoEntrada.replaceAll("INTI", "ONTO"); //INTI / ONTO
	}

	/**
	 * cria a mensagem crua de saída do lote de retorno. A partir do conteúdo txt do lote de retorno e o nome utilizado para a mensagem de entrada
	 * @param nomeEntrada
	 * @param conteudo
	 * @param operacao
	 * @return
	 */
	public EMensagemCrua gerarMensagemCruaRetorno(String nomeEntrada, String conteudo, OPERACAO operacao) {
		EMetaMensagem meta = new EMetaMensagem();
		// An unsupported operation throws here, before any EMensagemCrua is built.
		meta.setNome(getNomeArquivoRetorno(nomeEntrada, operacao));
		EMensagemCrua msg = new EMensagemCrua();
		msg.setConteudo(conteudo);
		msg.setDirecao(EMensagemCrua.DIRECAO.SAIDA);
		msg.setMetaMensagem(meta);
		return msg;
	}
	
	/**
	 * Converte o cStat da mensagem no status do Painel Fiscal; 99 quando o código não é mapeado
	 * e a mensagem não é denegação nem rejeição.
	 */
	public Integer getStatusPainelFiscal(Mensagem mensagem, MODELO_ME modelo) {
		// 99 is the "not mapped" value that the checks after the switch test for.
		Integer retorno = 99;
		switch (mensagem.getCStat().getCodigo()) {
			
		case 204:
		case 539:
				retorno = 3;
			break;
		case 103:
		case 104:
			retorno =  22;
			break;
		case 201:
		case 206:
		case 250:
		case 256:
		case 453:
		case 454:
		case 471:
		case 472:
		case 563:
		case 662:
		case 5201:
		case 5224:
		case 5241:
		case 5256:
			retorno =  11;
			break;
		case 410:
		case 564:
		case 575:
		case 574:
		case 240:
		case 218:
			retorno =  12;
			break;
		case 5019:
			retorno = 13;
			break;
		case 420:
			retorno = 21;
			break;
		case 5014:
			retorno =  10;
			break;
		case 101:
		case 102:
		case 100:
		case 150:
		case 5001:
			retorno =  1;
			break;
		default:
			break;
		}
		
		// Only unmapped codes reach this check, and denial is tested before rejection. An unmapped
		// cStat with isUsoDenegado true gives 2 even if isRejeicao is also true, while a mapped
		// code such as 204 stays 3 whatever the flags say.
		if (retorno == 99) {
			if (mensagem.isUsoDenegado()) {
				retorno = 2;
			}
			else if (mensagem.isRejeicao()) {
				retorno = 3;
			} 
		}
		
		return retorno;
	}

	public String getDocNumberFromFileName(String fileName) {
		
		// find searches anywhere in the name, so "NFE_001_000000123_ENVI.txt" yields "000000123";
		// with no match the result is an empty string, not null.
		Matcher matcher = pattern.matcher(fileName);
        if (matcher.find()) {
		  return matcher.group(2);
        }
        
        return "";
	}
	
	public String getSerieFromFileName(String fileName) {
		
		Matcher matcher = pattern.matcher(fileName);
        if (matcher.find()) {
		  return matcher.group(1);
        }
        
        return "";
	}
	/**
	 * Método que busca o idLote para salvar em banco.
	 * Buscará de 3 formas o idLote(caso não encontre da forma atual, existe os outros dois fallbacks).
	 * @param mensagem
	 * @return idLote
	 */
	public String getIDLote(String mensagem) {
	
		// Sources are tried in order: the idLote tag, then field 1 of the first line, and finally
		// the serie_number pattern applied to the message text itself.
		Matcher matcherXML = patternIdLoteNRREFSIS.matcher(mensagem);
		
		log.debug("Capturando idLoteErp da mensagem convertida para xml.");
		if (matcherXML.find()) {
			log.debug("idLoteErp encontrado no xml será utilizado para salvar em banco");
			return matcherXML.group(1);
		} else {
			log.debug("Não foi possível pegar idLoteErp pelo xml, pegará da mensagem crua");
			String idMsgCrua = getIdLoteMensagemCrua(mensagem, 1);
			
			if (StringUtils.isNotBlank(idMsgCrua)) {
				log.debug("idLoteErp encontrado na mensagem crua");
				return idMsgCrua;
			} else {
				return  getDocNumberFromFileName(mensagem);
			}
		}
	}
	
	public String getIdLoteMensagemCrua(String msg, int campo) {
		// The first field after the first pipe of the first line is read; an empty string is
		// returned when that line has too few fields, so getIDLote falls back to the file-name pattern.
		String[] linhas = msg.split("[\\r\\n]+");
		// splitPreserveAllTokens keeps empty fields, so "A||C" gives field 1 as "", which
		// getIDLote treats as blank. A message starting with a line break has an empty first line
		// and also yields "".
		String[] campos = StringUtils.splitPreserveAllTokens(linhas[0], "|");
		if (campos == null || campos.length <= campo) {
			return "";
		}
		return campos[campo].trim();
	}
	
	/**
	 * Recuperar o conteudo customizado do banco para buscar o idLote.
	 * @param eme
	 * @return idLote
	 */
	public String getIdLoteConteudoCustomizadoBanco(EMensagemEletronicaPojo eme) {
		// extraiIdLoteConteudoCustomizado returns "" on parse failure or a missing element, and
		// null when the idLote child is absent. Both cases, like a null custom content, fall back
		// to the current lot's idLoteERP.
		String custom = eme.getXmlConteudoCustomizado();
		if (custom != null) {
			custom = extraiIdLoteConteudoCustomizado(custom);
		}
		if (custom == null || custom.isEmpty()) {
			custom = eme.getLoteMeVigente().getLote().getIdLoteERP().toString();
		}
		
		return custom;
	}
	
	public String getCNPJEmitenteFromContent(String fileContent) {
		
		// The XML form is tried first, so content holding both forms yields the emit CNPJ.
		Matcher matcherXML = patternCNPJInXML.matcher(fileContent);
        
        if (matcherXML.find()) {
		  return matcherXML.group(1);
        }	
        
        Matcher matcherTXT = patternCNPJInTXT.matcher(fileContent);
        
        if (matcherTXT.find()) {
  		  return matcherTXT.group(1);
        }
        
        return "";
	}

	/**
	 * Consulta na base o ME pelo CNPJ do emitente, número e série do arquivo txt e devolve sua chave de acesso.
	 * Se o documento não for encontrado, devolve a mensagem da exceção.
	 * 
	 * @param camposArquivoTXT 
	 * @return
	 */
	public String getChaveAcesso(String[] camposArquivoTXT, MODELO_ME modelo) {
		
		NLoteME nLote = NLoteME.getInstance();
		
		// Expects at least five fields: [1] CNPJ, [3] number, [4] serie. Non-numeric number or
		// serie fields throw NumberFormatException, which this method does not catch.
		UCpfCnpj cnpjEmitente = new UCpfCnpj(camposArquivoTXT[1].trim());
		Integer numDoc = Integer.parseInt(camposArquivoTXT[3].trim());
		Integer numSerie = Integer.parseInt(camposArquivoTXT[4].trim());
		
		EMensagemEletronicaPojo elote = null;
		
		try {
			elote = nLote.consultarDFe(cnpjEmitente, numDoc, numSerie, modelo, null, MEConfig.getAmbienteGlobal());
		} catch (NaoEncontradoException e) {
			return e.getMessage();
		}
		
		if (elote != null) {
			return elote.getChaveAcessoString();
		}
		
		return "";
	}
	
	/**
	 * Insere o ponto decimal no valor, considerando a quantidade de casas decimais informada.
	 * @param valor
	 * @param decimais
	 * @return
	 * @throws FalhaArquivoException 
	 */
	public String formatarDecimal(String valor, Integer decimais) throws FalhaArquivoException { 
		// With decimais 2, "12345" matches the first pattern and becomes "123.45". "45" has too
		// few digits for it, matches the second with an empty first group, and becomes "0.45". "5"
		// matches neither and throws.
		String replaceSTR = "$1.$2";
		String replaceSTRZeroEsquerda = "0$1.$2";
		
		String patternSTR = String.format("([0-9]{1,})([0-9]{%s})", decimais);
		String patternSTRZeroEsquerda = String.format("([0-9]{0,})([0-9]{%s})", decimais);
		
		if (valor.matches(patternSTR)) {
			return valor.replaceAll(patternSTR, replaceSTR);
		} else if (valor.matches(patternSTRZeroEsquerda)){
			return valor.replaceAll(patternSTRZeroEsquerda, replaceSTRZeroEsquerda);
		} 
		
		throw new FalhaArquivoException(String.format("Nao foi possivel fazer a formatacao decimal para o valor '%s' utlizando o padrao de '%s' casas decimais", valor, decimais));
	}


	public String getValueFromTag(String tagName, String fileContent) {
		
		// .* is greedy and does not cross line breaks. With repeated tags on one line, the value
		// spans from the first opening tag to the last closing tag, and a value split over lines
		// is not found. tagName is inserted into the regex unescaped.
		String patternValueInTag = "(<%s>)(.*)(</%s>)";
		
		Pattern pat = Pattern.compile(String.format(patternValueInTag,  tagName, tagName));
		
		Matcher mat = pat.matcher(fileContent);
		
		if (mat.find()) {
			return mat.group(2);
		}
		
		return "";
		
	}
	
	public String getTpAmbToRetorno() {
		// Production maps to "0" and every other environment to "1".
		return MEConfig.getInstance().getAmbiente() == TIPO_AMBIENTE.PRODUCAO ? "0" : "1"; //tpAmb
	}
	
	public String extraiIdLoteConteudoCustomizado(String conteudoCustomizado) {
		try {
			SAXReader reader = new SAXReader();
			// bloqueia DOCTYPE e entidades externas no conteúdo customizado
			reader.setFeature("http://apache.org/xml/features/disallow-doctype-decl", true);
			Document doc = reader.read(new StringReader(conteudoCustomizado));
			Element root = doc.getRootElement();
			// Only the first customizacaoTxtPaineFiscal child of the root is read. When there is
			// none, get(0) throws IndexOutOfBoundsException, which is caught and yields "".
			List <Element> elements = root.elements("customizacaoTxtPaineFiscal");
			return elements.get(0).elementText("idLote");
		} catch (DocumentException e) {
			log.error("Erro inesperado ao tentar capturar o idLote da customização Txt Painel Fiscal: " + e.getMessage(), e);
		} catch (SAXException e) {
			log.error("Erro inesperado ao tentar capturar o idLote da customização Txt Painel Fiscal: " + e.getMessage(), e);
		} catch (IndexOutOfBoundsException e){
			log.error("Erro ao capturar o idLote da customização Txt Painel Fiscal, não foi adicionado o id em conteúdo customizado, será utilizdo o id_lote_erp do banco: " + e.getMessage()); 
		}
		return "";
	}
	
}
