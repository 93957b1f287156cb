/*
 * Prepares incoming electronic messages for reception. It upgrades CT-e lot XML from layout 1.02
 * to 1.03, reads the lot id from file names, and signs documents with client certificate data. It
 * also merges custom-content XML fragments, splits multi-field observation entries, and validates
 * delimited text fields and e-mail lists. Callers get the instance from the shared factory, and
 * the text-only overload of assinar also goes through that instance. The two compiled patterns are
 * immutable, so concurrent calls can share them.
 */
package br.com.zenmeren.me.recepcao;

import br.com.zenmeren.afp.FactoryUtil;
import br.com.zenmeren.conversor.txt.FalhaArquivoException;
import br.com.zenmeren.dfe.util.AssinaturaME;
import br.com.zenmeren.dfe.versao.AbstractDeterminadorVersaoLote;
import br.com.zenmeren.dfeholder.enums.MODELO_ME;
import br.com.zenmeren.dfeholder.enums.OPERACAO;
import br.com.zenmeren.dfeholder.enums.VERSAO_ME;
import br.com.zenmeren.me.entidade.EMensagemEletronicaPojo;
import br.com.zenmeren.me.entidade.envelope.EMensagemCrua;
import br.com.zenmeren.me.entidade.envelope.EMensagemProcessavel;
import br.com.zenmeren.me.internalizacao.EnfileiraProcessadorCallback;
import br.com.zenmeren.me.recepcao.exception.ConversaoException;
import br.com.zenmeren.me.recepcao.exception.IDLoteInvalidoException;
import br.com.zenmeren.mensagem.Mensagem;
import br.com.zenmeren.mensagem.MensagemBuilder;
import br.com.zenmeren.model.xml.wrapper.support.XmlBeanUtil;
import br.com.zenmeren.util.DadosCertCliente;
import br.com.zenmeren.util.LeitorTextoDelimitado;
import br.com.zenmeren.util.Texto;
import br.com.zenmeren.util.UCpfCnpj;
import br.com.zenmeren.util.fila.FalhaComunicacaoException;
import br.com.zenmeren.util.xml.DOMUtil;
import br.inf.portalfiscal.cte.CteProcDocument;
import br.inf.portalfiscal.cte.EnviCTeDocument;
import br.inf.portalfiscal.cte.TCTe;

import java.io.IOException;
import java.lang.reflect.Constructor;
import java.security.GeneralSecurityException;
import java.text.DateFormat;
import java.text.SimpleDateFormat;
import java.util.ArrayList;
import java.util.Date;
import java.util.HashMap;
import java.util.List;
import java.util.Map;
import java.util.regex.Matcher;
import java.util.regex.Pattern;

import oobj.nfe.util.LocalizadorCertCliente;
import oobj.nfe.util.XmlNFE;

import org.apache.commons.collections.CollectionUtils;
import org.apache.commons.lang3.StringUtils;
import org.apache.log4j.Logger;
import org.apache.xml.security.exceptions.XMLSecurityException;
import org.apache.xmlbeans.XmlException;
import org.apache.xmlbeans.XmlObject;
import org.apache.xmlbeans.XmlOptions;
import org.apache.xmlbeans.XmlTokenSource;
import org.dom4j.DocumentException;
import org.dom4j.DocumentFactory;
import org.dom4j.DocumentHelper;
import org.dom4j.Element;
import org.w3c.dom.Document;
import org.xml.sax.SAXException;

public class ConversorUtil {
	private static final Logger			log					= Logger.getLogger(ConversorUtil.class);
	/**
	 * Greedy prefix plus find(): the match takes the last hyphen that is followed by 1–20 digits
	 * and an extension. For example, "a-12-345.xml" yields group 2 "345".
	 */
	private final Pattern				arqEntradaPattern	= Pattern.compile("(.*\\-)([0-9]{1,20})(\\.[a-zA-Z0-9]+)");
	private final Pattern				patternVersao		= Pattern.compile("(versao\\=\\\")([0-9\\.]+)(\\\")");
	private static ConversorUtil		instance;

	public static ConversorUtil getInstance() {
		return FactoryUtil.getFactory().get(ConversorUtil.class);
	}

	/**
	 * Works first on raw text: each CSTxxComp tag becomes CSTxx, and every quoted "1.02" anywhere
	 * in the text (not only the version attribute) becomes "1.03". After that the text is parsed
	 * with the XmlBeans type matching its root, and the infAdCteSub data is moved into the 1.03
	 * structure.
	 */
	public String converterLoteCte102Para103(String xmlCte102) throws XmlException {
		// workaround: 'CST00Comp' -> 'CST00' e etc.
		String xmlCte103 = xmlCte102.
				replaceAll("CST00Comp", "CST00").
				replaceAll("CST20Comp", "CST20").
				replaceAll("CST45Comp", "CST45").
				replaceAll("CST80Comp", "CST80").
				replaceAll("CST81Comp", "CST81").
				replaceAll("CST90Comp", "CST90").
				replaceAll("\\\"1\\.02\\\"", "\"1.03\"");
		
		TCTe cte = null;
		
		XmlTokenSource xmlDoc = null;
		// Testing the unmodified text gives the same answer as testing xmlCte103, because the
		// replacements never touch "<cteProc".
		if (xmlCte102.contains("<cteProc")) {
			XmlOptions xmlOpts = new XmlOptions();
			xmlOpts.setDocumentType(CteProcDocument.type);
			CteProcDocument procCTe = CteProcDocument.Factory.parse(xmlCte103, xmlOpts);
			xmlOpts = null;
			cte = procCTe.getCteProc().getCTe();
			xmlDoc = procCTe;
		} else {
			XmlOptions xmlOpts = new XmlOptions();
			xmlOpts.setDocumentType(EnviCTeDocument.type);
			EnviCTeDocument enviCTe = EnviCTeDocument.Factory.parse(xmlCte103, xmlOpts);
			xmlOpts = null;
			// Only the first CTe of an enviCTe lot gets the infAdCteSub migration; any further CTe
			// elements keep only the text replacements.
			cte = enviCTe.getEnviCTe().getCTeArray(0);
			xmlDoc = enviCTe;			
		}
		
		// infAdCteSub -> dentro de infCteSub e dentro de InfCTeNorm
		if (cte.getInfCte().isSetInfAdCteSub()) {
			TCTe.InfCte.InfCTeNorm infCTeNorm = null;
			// Missing intermediate groups are created, so the substituted-CTe key always has a
			// destination.
			if (!cte.getInfCte().isSetInfCTeNorm()) {
				infCTeNorm = cte.getInfCte().addNewInfCTeNorm();
			} else {
				infCTeNorm = cte.getInfCte().getInfCTeNorm();
			}
			
			TCTe.InfCte.InfCTeNorm.InfCteSub infCteSub = null;
			if (!infCTeNorm.isSetInfCteSub()) {
				infCteSub = infCTeNorm.addNewInfCteSub();
			} else {
				infCteSub = infCTeNorm.getInfCteSub();
			}
			
			// chave do CTe substituído
			infCteSub.setChCte(cte.getInfCte().getInfAdCteSub().getChCTe().toString());
	
			// The tomaICMS group is built only when refCte is present, and refNFe and refNF are
			// copied only under that condition. Values already set in the target are never
			// overwritten.
			if (cte.getInfCte().getInfAdCteSub().isSetRefCte()) {
				TCTe.InfCte.InfCTeNorm.InfCteSub.TomaICMS tomaICMS = null;
				if (!infCteSub.isSetTomaICMS()) {
					tomaICMS = infCteSub.addNewTomaICMS();
				} else {
					tomaICMS = infCteSub.getTomaICMS();
				}

				if (!tomaICMS.isSetRefCte()) {
					tomaICMS.setRefCte(cte.getInfCte().getInfAdCteSub().getRefCte().toString());
				}

				if (!tomaICMS.isSetRefNFe() && cte.getInfCte().getInfAdCteSub().getRefNFe() != null) {
					tomaICMS.setRefNFe(cte.getInfCte().getInfAdCteSub().getRefNFe().toString());
				}
				
				if (!tomaICMS.isSetRefNF() && cte.getInfCte().getInfAdCteSub().getRefNF() != null) {
					TCTe.InfCte.InfCTeNorm.InfCteSub.TomaICMS.RefNF refNF = tomaICMS.addNewRefNF();
					
					// Each refNF field is copied only when non-blank. mod is converted to text
					// just for the blank check and is then copied as its typed value.
					if (StringUtils.isNotBlank(cte.getInfCte().getInfAdCteSub().getRefNF().getCNPJ())) refNF.setCNPJ(cte.getInfCte().getInfAdCteSub().getRefNF().getCNPJ());
					if (StringUtils.isNotBlank(cte.getInfCte().getInfAdCteSub().getRefNF().getDEmi())) refNF.setDEmi(cte.getInfCte().getInfAdCteSub().getRefNF().getDEmi());
					if (StringUtils.isNotBlank(cte.getInfCte().getInfAdCteSub().getRefNF().getNro())) refNF.setNro(cte.getInfCte().getInfAdCteSub().getRefNF().getNro());
					if (StringUtils.isNotBlank(cte.getInfCte().getInfAdCteSub().getRefNF().getSerie())) refNF.setSerie(cte.getInfCte().getInfAdCteSub().getRefNF().getSerie());
					if (StringUtils.isNotBlank(cte.getInfCte().getInfAdCteSub().getRefNF().getSubserie())) refNF.setSubserie(cte.getInfCte().getInfAdCteSub().getRefNF().getSubserie());
					if (StringUtils.isNotBlank(cte.getInfCte().getInfAdCteSub().getRefNF().getValor())) refNF.setValor(cte.getInfCte().getInfAdCteSub().getRefNF().getValor());
					if (StringUtils.isNotBlank(cte.getInfCte().getInfAdCteSub().getRefNF().getMod().toString())) refNF.setMod(cte.getInfCte().getInfAdCteSub().getRefNF().getMod());
				}
			}
			
			// The old group is removed after its data has been copied, so it is not serialized
			// alongside the new location.
			cte.getInfCte().unsetInfAdCteSub();
		}
		
		// Serializes the whole wrapper document (cteProc or enviCTe), not just the CTe element.
		return XmlBeanUtil.xmlText(xmlDoc);
	}
	
	public Long getIdLote(EMensagemCrua emsg) throws IDLoteInvalidoException {
		return getIdLote(emsg.getMetaMensagem().getNome());
	}
	
	/**
	 * The matched text is always digits, so parsing fails only on overflow. For example, 20 digits
	 * exceed Long's 19-digit range and raise IDLoteInvalidoException, while "nfe-000123.xml"
	 * yields 123.
	 */
	public Long getIdLote(String nome) throws IDLoteInvalidoException {
		String idLoteString = getIdLoteString(nome);

		try {
			return Long.parseLong(idLoteString);
		} catch (NumberFormatException e) {
			throw new IDLoteInvalidoException(idLoteString, e);
		}
	}
	
	public String getIdLoteString(String nome) {
		Matcher m = arqEntradaPattern.matcher(nome);
		
		// A name without the hyphen-digits-extension shape, such as "lote.txt", falls back to lot
		// id "1" after a warning.
		if (!m.find()) {
			log.warn("Nao foi possivel determinar ID a partir do nome: " + nome);
			return "1";
		} 
		
		return m.group(2);
	}

	public String extrairVersaoInformadaErpFromXml(String conteudo) {
		return AbstractDeterminadorVersaoLote.extrairVersaoInformadaErpFromXml(conteudo);
	}
	
	/**
	 * Builds the converter either through a constructor taking an Element, called with a null
	 * Element, or through the no-arg constructor, then converts a raw message built from the
	 * text.
	 */
	public EMensagemProcessavel converter(String txt, String nome, Class<? extends Conversor> classe) throws ConversaoException, FalhaComunicacaoException {
		Conversor conv;
		
		try {
			// Any failure here, including a missing Element constructor or an exception thrown by
			// it, falls back to the no-arg constructor. Failures on that second path are rethrown
			// unchecked.
			Constructor<?> construtor = classe.getConstructor(Element.class);
			conv = (Conversor) construtor.newInstance((Object) null);
		} catch (Exception e) {
			try {
				conv = classe.newInstance();
			} catch (InstantiationException e1) {
				throw new RuntimeException(e1);
			} catch (IllegalAccessException e1) {
				throw new RuntimeException(e1);
			}
		}
		
		EMensagemCrua msg = EnfileiraProcessadorCallback.gerarMensagemCrua(txt, nome, new UCpfCnpj("00000000000000"));
		return conv.converter(msg);
	}
	
	/**
	 * Returns null when the document already carries a signature. Otherwise it looks up the
	 * certificate data for the CNPJ and delegates, and the delegate repeats the signed check.
	 */
	public String assinar(LocalizadorCertCliente locCert, Document doc, MODELO_ME modelo, UCpfCnpj cnpj, String id) throws GeneralSecurityException, IOException, XMLSecurityException {
		AssinaturaME assinatura = AssinaturaME.getInstance(modelo, doc);

		if (assinatura.isAssinado(doc)) {
			log.debug("ME ja veio assinada, nao assinarei: " + id);
			return null;
		}
		
		return assinar(locCert.localizarDadosCert(cnpj), doc, modelo, id);
	}
	
	/**
	 * Returns null for an already-signed document; otherwise returns the signed XML text.
	 */
	public String assinar(DadosCertCliente dc, Document doc, MODELO_ME modelo, String id) throws GeneralSecurityException, IOException, XMLSecurityException {
		// This instance, built from the document, only answers the signed check. A second instance
		// built from the certificate data performs the signing.
		AssinaturaME assinatura = AssinaturaME.getInstance(modelo, doc);

		if (assinatura.isAssinado(doc)) {
			log.debug("ME ja veio assinada, nao assinarei: " + id);
			return null;
		}
		
		log.debug("Assinando com certificado: " + dc.toString());
		assinatura = AssinaturaME.getInstance(modelo, dc);
		
		assinatura.setDocument(doc);
		// Signing modifies doc in place, so the caller's Document object is also signed after this
		// call.
		assinatura.assinar();
		String xml = XmlNFE.w3cToString(doc);

		// The serialized text has the signature's indentation stripped before it is returned.
		xml = XmlBeanUtil.removerIndentacoesAssinatura(xml);
		return xml;
	}
	
	public String assinar(DadosCertCliente dc, String xml, MODELO_ME modelo, String id) throws SAXException, GeneralSecurityException, IOException, XMLSecurityException {
		// The text is trimmed before parsing; the parsed DOM is then signed through the factory
		// instance rather than this object.
		xml = XmlBeanUtil.trimXml(xml);
		Document doc = DOMUtil.parse(xml);
		return getInstance().assinar(dc, doc, modelo, id);
	}
	
	/**
	 * Permite o merge dos conteudos do customizado. O campo enviarDame do customizado1 (o primeiro) prevalesce em detrimento do customizado2 (o segundo).
	 * @param custom1
	 * @param custom2
	 * @return merge do custom1 com custom2
	 * 
	 * @see ConversorUtil#mergeConteudoCustomizado(String, String)
	 */
	public String mergeConteudoCustomizadoEnviarDameCustom1Prioritario(String custom1, String custom2) {
		return _mergeConteudoCustomizado(custom1, custom2, true);
	}

	/**
	 * Permite o merge dos conteudos do customizado
	 * @param custom1
	 * @param custom2
	 * @return merge do custom1 com custom2
	 * 
	 * @see ConversorUtil#mergeConteudoCustomizadoEnviarDameCustom1Prioritario(String, String)
	 */
	public String mergeConteudoCustomizado(String custom1, String custom2) {
		return _mergeConteudoCustomizado(custom1, custom2, false);
	}
	
	
	/**
	 * A null on either side returns the other side unchanged. When both are present, the inner
	 * contents of the two conteudoCustomizado elements are concatenated, custom1 first, and any
	 * text outside those tags is dropped.
	 */
	private String _mergeConteudoCustomizado(String custom1, String custom2, boolean isEnviarDameCustom1Prioritario) {
		if (custom1 == null) {
			return custom2;
		}
		
		if (custom2 == null) {
			return custom1;
		}
		
		// Both greedy groups make group 3 run from the last opening tag to the last closing tag.
		// Input without the tag pair does not match at all.
		Pattern pCustom = Pattern.compile("([\\s\\S]*)(<conteudoCustomizado>)([\\s\\S]*)(</conteudoCustomizado>)([\\s\\S]*)");

		Matcher m1 = pCustom.matcher(custom1);
		Matcher m2 = pCustom.matcher(custom2);

		// Elimina empty customizados
		if (!m1.matches()) {
			if (m2.matches()) {
				return custom2;
			}

			return custom1;
		} else if (!m2.matches()) {
			return custom1;
		}

		StringBuilder sb = new StringBuilder();
		// For example, "<conteudoCustomizado><a/></conteudoCustomizado>" and
		// "<conteudoCustomizado><b/></conteudoCustomizado>" give
		// "<conteudoCustomizado><a/><b/></conteudoCustomizado>".
		sb.append("<conteudoCustomizado>").append(m1.group(3)).append(m2.group(3)).append("</conteudoCustomizado>");
		// Ampersands are escaped before dom4j parses the combined text; a bare '&' would otherwise
		// make parseText fail.
		String merged = XmlBeanUtil.escapeEComercial(sb.toString());

		// Efetua o merge dos emailCopia se houver mais de uma ocorrencia
		if (merged.indexOf("<emailCopia") != merged.lastIndexOf("<emailCopia")) {
			try {
				org.dom4j.Document doc = DocumentHelper.parseText(merged);
				Element root = doc.getRootElement();

				// Only direct children of the root are merged. Each one is folded into the
				// accumulators and detached, so the single rebuilt emailCopia replaces them all.
				List<Element> elements = root.elements("emailCopia");
				List<String> emails = new ArrayList<String>();
				boolean enviarBoleto = false;
				Boolean enviarDame = null;

				for (Element element : elements) {
					// lista dos emails
					String listaEmails = element.elementText("listaEmails");
					if (listaEmails != null) {
						CollectionUtils.addAll(emails, listaEmails.split("[ ,]+"));
					}

					// enviarBoleto
					if (element.element("enviarBoleto") != null) {
						enviarBoleto = true;
					}

					/* Update enviarDame com o seu valor. Efetua update se existir o campo na tag. Se nao, ignora.
					 * Exemplo: pegando os campos do segundo customizado, se forem iguals ao primeiro existirá os campos 'enviarDanfe' e 'enviarDacte' renovando
					 * o enviarDame inicializado pelo primeiro customizado. Se nao houver essas campos, nao renova o enviarDame.
					 */
					enviarDame = mergeEnviarDame(isEnviarDameCustom1Prioritario, m1, m2, enviarDame, element);

					// Remove o element da árvore
					element.detach();
				}

				DocumentFactory factory = DocumentFactory.getInstance();
				Element mergedElement = factory.createElement("emailCopia");
				Element listaEmails = factory.createElement("listaEmails");
				listaEmails.setText(Texto.merge(emails, ",", true));
				mergedElement.add(listaEmails);

				// enviarDanfe conforme o enviarDame resultante do merge
				if (enviarDame != null && enviarDame == Boolean.TRUE) {
					Element enviarDanfe = factory.createElement("enviarDanfe");
					mergedElement.add(enviarDanfe);
				} else {
					if ((enviarDame != null) && (enviarDame == Boolean.FALSE)) {
						Element enviarDanfeFalse = factory.createElement("enviarDanfe");
						enviarDanfeFalse.setText("false");
						mergedElement.add(enviarDanfeFalse);
					}
				}

				if (enviarBoleto == true) {
					Element enviarBoletoElement = factory.createElement("enviarBoleto");
					mergedElement.add(enviarBoletoElement);
				}

				// The rebuilt emailCopia is appended as the root's last child, after any other
				// merged content.
				root.add(mergedElement);

				// asXML prepends an XML declaration, and it is stripped so the result matches the
				// fragment form of the inputs.
				merged = doc.asXML().replaceFirst("<\\?.*\\?>", "");
			} catch (DocumentException e) {
				// On a parse failure the concatenated, unmerged text from above is returned.
				log.error("Erro inesperado ao tentar merge de emailCopia (continuarei):" + e.getMessage(), e);
			}
		}

		return merged;
	}


	/**
	 * Without priority, the last emailCopia that has enviarDanfe or enviarDacte wins, since the
	 * loop walks custom1's elements before custom2's. For example, custom1 with enviarDanfe
	 * "false" and custom2 with an empty enviarDanfe give true. With priority, custom1's first
	 * emailCopia (or its root) decides first, then custom2's, and only then the current element,
	 * so the same inputs give false. Both fragments are re-parsed on every call.
	 */
	private Boolean mergeEnviarDame(boolean isEnviarDameCustom1Prioritario, Matcher m1, Matcher m2, Boolean enviarDame, Element element) throws DocumentException {
		if (isEnviarDameCustom1Prioritario) {
			Element custom1Element = getRootElementByMatcher(m1);
			if (existsEnviarDanfeOrEnviarDacte(custom1Element)) {
				return isEnviarDame(custom1Element);
			} else {
				Element custom2Element = getRootElementByMatcher(m2);
				if (existsEnviarDanfeOrEnviarDacte(custom2Element)) {
					return isEnviarDame(custom2Element);
				} 
			}
		} 
		if (existsEnviarDanfeOrEnviarDacte(element)) {
			return isEnviarDame(element);
		} 

		return enviarDame;
	}
	
	/**
	 * Returns the first emailCopia child when there is one, otherwise the conteudoCustomizado root
	 * itself.
	 */
	private static Element getRootElementByMatcher(Matcher matcher) throws DocumentException {
		Element root = DocumentHelper.parseText("<conteudoCustomizado>" + matcher.group(3) + "</conteudoCustomizado>").getRootElement();
		Element emailCopia = root.element("emailCopia");
		return emailCopia != null ? emailCopia : root;
	}
	
	
	
	
	/**
	 * A flag element counts as true unless its text is "false" in any case. An empty
	 * <enviarDanfe/> is true, while an absent element or <enviarDacte>FALSE</enviarDacte> is
	 * false.
	 */
	public static boolean isEnviarDame(Element element) {
		Element enviarDanfeElement = element.element("enviarDanfe");
		Element enviarDacteElement = element.element("enviarDacte");
		
		boolean enviarDanfe = ((enviarDanfeElement != null) && (!enviarDanfeElement.getStringValue().equalsIgnoreCase("false")));
		boolean enviarDacte = ((enviarDacteElement != null) && (!enviarDacteElement.getStringValue().equalsIgnoreCase("false")));
		
		if (enviarDanfe || enviarDacte) {
			return true;
		}
		
		return false;
	}
	
	public static boolean existsEnviarDanfeOrEnviarDacte(Element element) {
		
		if ((element.element("enviarDanfe") != null) || (element.element("enviarDacte") != null)) {
			return true;
		} 
		
		return false;
	}
	
	/**
	 * Links the pojo to its XML only for the duration of the read, and only if it was not already
	 * linked. Only the first key of each entry map is read.
	 */
	public static Map<String, String> getMapObsContCamposMultiplos(EMensagemEletronicaPojo eme, String delimitador) {
		Map<String, String> map = new HashMap<String, String>();
		
		boolean liguei = false;
		
		if (!eme.isXmlLinked()) {
			eme.ligarAoXml(true);
			liguei = true;
		}
		
		List<Map<String, String>> list = eme.getObsContList();
		
		for (Map<String, String> m : list) {
			String key = m.keySet().iterator().next();
			String value = m.get(key);
			
			// A key containing the delimiter after position 0 is split, and keys are paired with
			// values by position up to the shorter array. For example, with ";" the key "a;b" and
			// the value "1;2" give a=1 and b=2, while "a;b" with "1" gives only a=1. A key that
			// starts with the delimiter stays whole. Later entries overwrite earlier ones with the
			// same key.
			if (key.indexOf(delimitador) > 0) {
				String[] keys = StringUtils.splitPreserveAllTokens(key, delimitador);
				String[] values = StringUtils.splitPreserveAllTokens(value, delimitador);
				
				int qtde = Math.min(keys.length, values.length);
				
				for (int i = 0; i < qtde; i++) {
					map.put(keys[i].trim(), values[i].trim());
				}
			} else {
				map.put(key.trim(), value.trim());
			}
		}
		
		if (liguei) {
			eme.ligarAoXml(false);
		}
		
		return map;
	}

	public static String getValorObsContCamposMultiplos(XmlObject xmlObject, String delimitador, String chave) {
		// The wrapper always uses the NFE model and stays linked, so the map method does not
		// toggle the link.
		EMensagemEletronicaPojo eme = EMensagemEletronicaPojo.newMensagemEletronica(MODELO_ME.NFE);
		eme.setXmlObject(xmlObject);
		eme.ligarAoXml(true);
		return getValorObsContCamposMultiplos(eme, delimitador, chave);
	}
	
	public static String getValorObsContCamposMultiplos(EMensagemEletronicaPojo eme, String delimitador, String chave) {
		return getMapObsContCamposMultiplos(eme, delimitador).get(chave);
	}
	
	public String ajustarHoraEmissaoCTe() {
		
		// Second precision with no timezone offset, formatted in the JVM's default zone.
		DateFormat dhEmiFormat = new SimpleDateFormat("yyyy-MM-dd'T'HH:mm:ss");
		Date now = new Date();
		
		return dhEmiFormat.format(now);
	}
	
	/**
	 * Validar se todos os campos preenchidos, menos os marcadas opcionais.
	 * @param campos
	 * @param estrutura
	 * @param separador
	 * @throws FalhaArquivoException
	 */
	public void validarCamposObrigatorios(String[] campos, String estrutura, String separador) throws FalhaArquivoException {
		// separador is a regular expression, since String.split takes one. tags[0] names the group
		// and is skipped, and tags ending in "?" are optional. For example, the structure
		// "B|cUF|cNF?" split on "\\|" with campos ["B", ""] rejects cUF as blank, while cNF may be
		// missing.
		String[] tags = estrutura.split(separador);
		
		for (int i = 1; i < tags.length; i++) {
			if (!tags[i].endsWith("?")) {
				if (campos.length <= i || StringUtils.isBlank(campos[i])) {
					Mensagem msg = MensagemBuilder.mensagemRejeicaoCampoGrupoObrigatorioNaoInformado(tags[i], tags[0]);
					throw new FalhaArquivoException(msg, msg.getDescricao());
				}
			}
		}
	}
	
	/**
	 * Validar a lista de emails, no TXT, somente de formato válido dos emails
	 * @param listaEmail
	 * @throws FalhaArquivoException
	 */
	public Boolean validarListaEmailTXT (String listaEmail) throws FalhaArquivoException{
		String patMail = "([a-zA-Z0-9_\\-\\.]+)@([a-zA-Z0-9_\\-\\.]+)\\.([a-zA-Z]{2,})" +
			"([ ]?,[ ]?([a-zA-Z0-9_\\-\\.]+)@([a-zA-Z0-9_\\-\\.]+)\\.([a-zA-Z]{2,})){0,24}";
		Pattern pat = Pattern.compile(patMail);
		Matcher mat = pat.matcher(listaEmail);
		if (mat.matches()) {
			return true;
		} 
		throw new FalhaArquivoException();
	}
	
	/**
	 * Obtem versão txt na operação SP referente ao modelo
	 * @param conteudo
	 * @param mod
	 * @return
	 * @throws FalhaArquivoException 
	 */
	public static VERSAO_ME obterVersaoTxtSp(String conteudo, MODELO_ME mod, OPERACAO op) throws FalhaArquivoException {
		// obtem a versao do layout da msg de acordo com o que vem na msg
		if (mod == null) {
			// A null model is rejected before the text is parsed.
			throw new FalhaArquivoException("Modelo está nulo!");
		}
		// faz parse por pipe; grupo A | <versao> 
		LeitorTextoDelimitado leitor = new LeitorTextoDelimitado(conteudo, "\\|");
		// The version is the first field of group A in the pipe-delimited text. The result is null
		// when VERSAO_ME.from finds no match for that text, model and operation.
		String versaoStr = leitor.getGrupoNullSafe("A").getCampo(0);
		VERSAO_ME versaoMe = VERSAO_ME.from(versaoStr, mod, op);
		return versaoMe != null ? versaoMe : null;
	}
	

}
