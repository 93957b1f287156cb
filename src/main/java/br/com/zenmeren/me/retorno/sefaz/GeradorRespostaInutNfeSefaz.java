/*
 * Builds the retInutNFe response XML for a number-range invalidation, in two ways. From an
 * envelope whose entity holds a SEFAZ result, it fills infInut from typed fields, adds a computed
 * Id, then re-parses the text through the 2.00 or 4.00 XMLBeans schema, which stamps the version.
 * From a raw message that failed validation, it takes cStat and xMotivo from the attached
 * exception, scrapes the other fields from the raw text by regex, and returns the dom4j text
 * without re-parsing. Both paths wrap the XML with RetornoUtil under the name from
 * getNomeArquivoRetorno.
 */
package br.com.zenmeren.me.retorno.sefaz;

import br.com.zenmeren.dfeholder.enums.MODELO_ME;
import br.com.zenmeren.me.entidade.EInutilizacao;
import br.com.zenmeren.me.entidade.envelope.EEnvelopeInutilizacao;
import br.com.zenmeren.me.entidade.envelope.EMensagemCrua;
import br.com.zenmeren.me.recepcao.exception.ValidacaoException;
import br.com.zenmeren.me.recepcao.sefaz.ConversorInutilizacaoNFCeSefaz;
import br.com.zenmeren.me.recepcao.sefaz.ConversorInutilizacaoNfeSefaz;
import br.com.zenmeren.me.retorno.RetornoUtil;
import br.com.zenmeren.me.retorno.oobj.GeradorRespostaInutNFeXmlOobj;
import br.com.zenmeren.nfe.MEConfig;
import br.com.zenmeren.nfe.util.XmlBeanUtil;
import br.com.zenmeren.util.Data;
import br.com.zenmeren.util.Numero;
import br.com.zenmeren.util.UCpfCnpj;
import br.com.zenmeren.util.Version;
import br.com.zenmeren.util.xml.Dom4JUtil;
import br.inf.portalfiscal.nfe.RetInutNFeDocument;
import br.inf.portalfiscal.nfe.TCodUfIBGE;
import br.inf.portalfiscal.nfe.TMod;
import br.inf.portalfiscal.nfe.TRetInutNFe;

import java.util.Date;
import java.util.List;
import java.util.regex.Matcher;
import java.util.regex.Pattern;

import org.apache.commons.lang3.StringUtils;
import org.apache.xmlbeans.XmlException;
import org.apache.xmlbeans.XmlOptions;
import org.dom4j.Attribute;
import org.dom4j.Document;
import org.dom4j.DocumentFactory;
import org.dom4j.Element;

public class GeradorRespostaInutNfeSefaz extends GeradorRespostaInutNFeXmlOobj {

	/**
	 * These version strings are the switch labels in converterRespostaString; isVersao also uses
	 * VERSAO_3 as a whole-string regex.
	 */
	private static final String VERSAO_2 = "2.00";

	private static final String VERSAO_3 = "3.00";
	private static final String VERSAO_3_10 = "3.10";
	private static final String VERSAO_4 = "4.00";
	
	private static final String ATRIBUTO_VERSAO = "versao";


	@Override
	protected String aplicarNamespace(String xmlRet) {
		// Only the first opening tag with nothing but whitespace before '>' gets the default
		// namespace, so "<retInutNFe versao=\"4.00\">" is left unchanged.
		return xmlRet.replaceFirst("<retInutNFe[ \r\n\t]*>", "<retInutNFe xmlns=\"http://www.portalfiscal.inf.br/nfe\">");
	}
	
	@Override
	protected String converterRespostaString(Document retDoc, EEnvelopeInutilizacao env){
		// Versions 3.00, 3.10 and 4.00 all go through the 4.00 schema and are stamped "4.00";
		// null, blank, unknown and "2.00" values fall to the 2.00 schema.
		switch (StringUtils.defaultString(env.getEInut().getVersao())) {
		case VERSAO_4:
			return converterResposta4_X_String(retDoc, env);
		case VERSAO_3_10:
		case VERSAO_3:
			return converterResposta4_X_String(retDoc, env);
		case VERSAO_2:
		default:
			return converterResposta2_00String(retDoc, env);
		}
	}
	
	/**
	 * Pattern.matches needs the whole version string to match; a null or blank version returns
	 * false without running the regex.
	 */
	private boolean isVersao(EEnvelopeInutilizacao env, String pattern) {
		if (StringUtils.isNotBlank(env.getEInut().getVersao())) {
			return Pattern.matches(pattern, env.getEInut().getVersao());
		}
		return false;
	}
	
	/**
	 * Serializes the dom4j tree and parses it as a 2.00 RetInutNFeDocument, so a tree that breaks
	 * that schema's parse becomes a RuntimeException wrapping the XmlException.
	 */
	private String converterResposta2_00String(Document retDoc, EEnvelopeInutilizacao env){
		String retXml = retDoc.asXML();
		RetInutNFeDocument retDocs;
		try {
			XmlOptions xmlOpts = new XmlOptions();
			xmlOpts.setDocumentType(RetInutNFeDocument.type);
			retDocs = RetInutNFeDocument.Factory.parse(retXml, xmlOpts);
			xmlOpts = null;
		} catch (XmlException e) {
			throw new RuntimeException(e);
		}
		TRetInutNFe rets = retDocs.getRetInutNFe();
		rets.setVersao(VERSAO_2);
		TRetInutNFe.InfInut infs = rets.getInfInut();

		EInutilizacao einut = env.getEInut();
		infs.setVerAplic(einut.getVersaoAplicativoSefaz());
		// A cUF already in the parsed tree is kept; the entity's UF IBGE code is only a fallback.
		if (infs.getCUF() == null) {
			infs.setCUF(TCodUfIBGE.Enum.forString(einut.getUf().getCodIbgeString()));
		}
		// mod is always overwritten with the entity's model string, even when the tree already has
		// one.
		infs.setMod(TMod.Enum.forString(einut.getModString()));
		
		return XmlBeanUtil.xmlText(retDocs);
	}
	
	/**
	 * Same steps as the 2.00 path but on the 4.00 classes, and the version is forced to "4.00"
	 * even for 3.00 and 3.10 entities.
	 */
	private String converterResposta4_X_String(Document retDoc, EEnvelopeInutilizacao env){
		String retXml = retDoc.asXML();
		br.inf.portalfiscal.nfe4_00.RetInutNFeDocument retDocs;
		try {
			XmlOptions xmlOptions = new XmlOptions().setDocumentType(br.inf.portalfiscal.nfe4_00.RetInutNFeDocument.type);
			retDocs = br.inf.portalfiscal.nfe4_00.RetInutNFeDocument.Factory.parse(retXml, xmlOptions);
		} catch (XmlException e) {
			throw new RuntimeException(e);
		}
		br.inf.portalfiscal.nfe4_00.TRetInutNFe rets = retDocs.getRetInutNFe();
		rets.setVersao(VERSAO_4);
		br.inf.portalfiscal.nfe4_00.TRetInutNFe.InfInut infs = rets.getInfInut();

		EInutilizacao einut = env.getEInut();
		infs.setVerAplic(einut.getVersaoAplicativoSefaz());
		if (infs.getCUF() == null) {
			infs.setCUF(br.inf.portalfiscal.nfe4_00.TCodUfIBGE.Enum.forString(einut.getUf().getCodIbgeString()));
		}
		infs.setMod(br.inf.portalfiscal.nfe4_00.TMod.Enum.forString(einut.getModString()));
		
		// Rewrites dhRecbto in the timezone format, replacing the UF-based format _gerarResposta
		// writes for 3.10 and 4.00.
		if (einut.getDhRecebimento() != null) {
			infs.setDhRecbto(Data.formatarDataWithTimezone(einut.getDhRecebimento()));
		}
		
		return XmlBeanUtil.xmlText(retDocs);
	}


	/**
	 * Expects msg.getException() to be non-null, since its message supplies cStat, xMotivo and
	 * mod.
	 */
	@Override
	protected List<EMensagemCrua> _gerarResposta(EMensagemCrua msg) {
		ValidacaoException ve = msg.getException();

		DocumentFactory factory = DocumentFactory.getInstance();
		Document doc = factory.createDocument();
		Element root = factory.createElement("retInutNFe", "http://www.portalfiscal.inf.br/nfe");

		doc.setRootElement(root);
		
		Element inf = root.addElement("infInut");
		// No emitter CNPJ is known here, so the environment is looked up with a null key.
		criarElemento(inf, "tpAmb", getAmbienteConfig(null).getValueString());
		
		// verAplic is this application's own version, not a SEFAZ value.
		criarElemento(inf, "verAplic", Version.getSimplifiedVersion());
		criarElemento(inf, "cStat", ve.getMensagem().getCodigoString());
		criarElemento(inf, "xMotivo", ve.getMensagem().getDescricao());

		Attribute attributeVersao = null;
		// With null content the response has only tpAmb, verAplic, cStat, xMotivo and the
		// configured default versao, with no Id.
		if (msg.getConteudo() != null) {
			String msgContent = msg.getConteudo();
			
			MODELO_ME modelo = ve.getMensagem().getModelo();
			// Values come from regex over raw text, so they still work when the content is not
			// well-formed XML; an empty or non-alphanumeric value gives "" and the element is left
			// out.
			String cUF = (getValueFromTag("cUF", msgContent));
			if (StringUtils.isNotBlank(cUF)) {
				criarElemento(inf, "cUF", cUF);
			}
			
			String ano = (getValueFromTag("ano", msgContent));
			if (StringUtils.isNotBlank(ano)) {
				criarElemento(inf, "ano", ano);
			}
			
			String cnpj = (getValueFromTag("CNPJ", msgContent));
			if (StringUtils.isNotBlank(cnpj)) {
				criarElemento(inf, "CNPJ", cnpj);
			}
			
			if (modelo != null) {
				criarElemento(inf, "mod", modelo.getValue());
			}
			
			String serie = (getValueFromTag("serie", msgContent));
			if (StringUtils.isNotBlank(serie)) {
				criarElemento(inf, "serie", serie);
			}
			
			String nNFIni = (getValueFromTag("nNFIni", msgContent));
			if (StringUtils.isNotBlank(nNFIni)) {
				criarElemento(inf, "nNFIni", nNFIni);
			}
			
			String nNFFim = (getValueFromTag("nNFFin", msgContent));
			if (StringUtils.isNotBlank(nNFFim)) {
				criarElemento(inf, "nNFFin", nNFFim);
			}


			// The raw message carries no receipt time, so the current time is used.
			String dhRecbto = Data.formatarDataWithTimezone(new Date());
			criarElemento(inf, "dhRecbto",dhRecbto);

			// Blank scraped values still go into the Id; for example a missing ano gives
			// leftPad("", 2, "0") = "00", and a missing model falls back to "55".
			StringBuilder sb = new StringBuilder();
			sb.append("ID").append(Numero.formatar(cUF, "00"))
			.append(StringUtils.leftPad(ano, 2, "0"))
			.append(Numero.formatar(cnpj, "00000000000000"))
			.append(modelo != null ? modelo.getValue() : "55")
			.append(Numero.formatar(serie, "000"))
			.append(Numero.formatar(nNFIni, "000000000"))
			.append(Numero.formatar(nNFFim, "000000000"));

			Attribute att = factory.createAttribute(inf, "Id", sb.toString());
			inf.add(att);
			
			// versao is copied from the raw root element only if the content parses and has the
			// attribute; otherwise the configured preferred NF-e version is used.
			Document dom = Dom4JUtil.parseQuietly(msgContent);
			if (dom != null) {
				attributeVersao = dom.getRootElement().attribute("versao");
			}
		}
		root.addAttribute("versao", attributeVersao != null ? attributeVersao.getText() :  MEConfig.ME_KEYS.NFE_VERSAO_PREFERIDA.getValor());

		return RetornoUtil.gerarListMensagemCrua(getNomeArquivoRetorno(msg), doc.asXML());
	}

	@Override
	protected List<EMensagemCrua> _gerarResposta(EEnvelopeInutilizacao env) {
		EInutilizacao einut = env.getEInut();
		
		// A missing cStat pauses 500 ms, restoring the interrupt flag if the pause is cut short,
		// and then throws.
		if(einut.getCStat() == null) {
			try { Thread.sleep(500); } catch (InterruptedException e) { Thread.currentThread().interrupt(); }
			throw new RuntimeException("Erro inesperado: retorno de inutilizacao sem cStat");
		}
		
		DocumentFactory factory = DocumentFactory.getInstance();
		Document doc = factory.createDocument();
		Element root = factory.createElement("retInutNFe", "http://www.portalfiscal.inf.br/nfe");

		doc.setRootElement(root);
		Element inf = root.addElement("infInut");
		
		// The versao written here is overwritten by the version converterRespostaString stamps.
		if (StringUtils.isNotBlank(einut.getVersao())) {
			root.addAttribute(ATRIBUTO_VERSAO, einut.getVersao());
		}
		
		String cnpjEmitString = einut.getCnpjEmitString();
		
		// An entity tpAmb wins; otherwise the configured environment for the emitter's CNPJ is
		// used.
		criarElemento(inf, "tpAmb", (einut.getTpAmb() != null ? einut.getTpAmb() : getAmbienteConfig(new UCpfCnpj(cnpjEmitString))).getValueString());
		if (StringUtils.isNotBlank(einut.getVersaoAplicativoSefaz())) {
			criarElemento(inf, "verAplic", einut.getVersaoAplicativoSefaz());
		}

		criarElemento(inf, "cStat", einut.getCStat().getCodigoString());
		criarElemento(inf, "xMotivo", einut.getCStat().getDescricao());

		criarElemento(inf, "cUF", einut.getUf().getCodIbgeString());
		criarElemento(inf, "ano", einut.getAnoString());
		criarElemento(inf, "CNPJ", cnpjEmitString);
		criarElemento(inf, "mod", einut.getModString());
		criarElemento(inf, "serie", einut.getSerie().toString());
		criarElemento(inf, "nNFIni", einut.getNIni().toString());
		criarElemento(inf, "nNFFin", einut.getNFim().toString());
		
		// Only a version exactly matching "3.00" gets the timezone format here; 3.10 and 4.00 get
		// the UF-based format, which the 4.00 converter then replaces.
		if (einut.getDhRecebimento() != null) {
			if (isVersao(env, VERSAO_3)) {
				criarElemento(inf, "dhRecbto",Data.formatarDataWithTimezone(einut.getDhRecebimento()));
			} else {
				criarElemento(inf, "dhRecbto",Data.formatarDataXmlRetorno(einut.getDhRecebimento(), einut.getUf()));
			}
		}
		if (einut.getNProt() != null) {
			criarElemento(inf, "nProt", einut.getNProt().toString());
		}

		// Unlike the raw-message Id, this one uses the typed UF code and the unmasked CNPJ; ano
		// "5" is padded to "05".
		StringBuilder sb = new StringBuilder();
		sb.append("ID").append( einut.getUf().getCodIbge() )
		.append( StringUtils.leftPad(einut.getAnoString(), 2, "0" ) )
		.append( einut.getCnpjEmit().getNoMask())
		.append( einut.getModelo().getValue())
		.append( Numero.formatar(einut.getSerie().intValue(), "000"))
		.append( Numero.formatar(einut.getNIni().intValue(),"000000000"))
		.append( Numero.formatar(einut.getNFim().intValue(),"000000000"));

		Attribute att = factory.createAttribute(inf, "Id", sb.toString());
		inf.add(att);

		// Unlike the raw-message path, the text passes through converterRespostaString, which
		// re-parses it under the schema for the entity's version.
		return RetornoUtil.gerarListMensagemCrua(getNomeArquivoRetorno(env), converterRespostaString(doc ,env));
	}

	/**
	 * Builds <tag>(\b[a-zA-Z0-9]+)</tag> and returns the first capture, or "" with no match;
	 * "<serie>1</serie>" gives "1", while tags with attributes, prefixes, or values holding
	 * spaces, dots or hyphens do not match.
	 */
	private String getValueFromTag(String tagName, String fileContent) {
		StringBuilder sb = new StringBuilder();
		sb.append("(<").append(tagName).append(">)").
		append("(\\b[a-zA-Z0-9]+)").
		append("(</").append(tagName).append(">)");

		Pattern pat = Pattern.compile(sb.toString());
		Matcher mat = pat.matcher(fileContent);

		while(mat.find()){
			return mat.group(2);
		}
		return "";
	}

	@Override
	protected void criarElemento(Element tag, String nome, String valor) {
		Element novatag = tag.addElement(nome);
		novatag.setText(valor);
	}

	@Override
	public boolean reconhece(EMensagemCrua env) {
		boolean ok = (ConversorInutilizacaoNfeSefaz.getInstance(null).reconhece(env));
		if (!ok) {
			ok =  (ConversorInutilizacaoNFCeSefaz.getInstance(null).reconhece(env));
		}
		return ok;
	}
	
	@Override
	protected String getNomeArquivoRetorno(EMensagemCrua env) {
		return RetornoUtil.getNomeArquivoRetorno(env);
	}
}
