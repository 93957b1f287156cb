/*
 * Turns an Oobj inutilizacao XML into the SEFAZ NF-e 3.10 inutNFe XML, with the model fixed at 65.
 * validarMensagemCrua checks raw content against the Oobj inutNFe.xsd found on the classpath.
 * preConverterParaString runs converter and serializes its result. converter parses the Oobj bean
 * and swaps its namespace in the text so the same tree parses as the 3.10 type. It then sets the
 * infInut fields from the Oobj bean and builds the Id from them, while the getters tell the
 * inherited base which formats and version this class handles.
 */
package br.com.zenmeren.me.recepcao.oobj;

import br.com.zenmeren.dfeholder.enums.VERSAO_ME;
import br.com.zenmeren.me.FORMATO_INTEGRACAO;
import br.com.zenmeren.me.entidade.EConteudoCustomizado;
import br.com.zenmeren.me.entidade.envelope.EMensagemCrua;
import br.com.zenmeren.me.recepcao.AbstractPreConversorInutilizacaoBase;
import br.com.zenmeren.me.recepcao.exception.ConversaoException;
import br.com.zenmeren.mensagem.MensagemBuilder;
import br.com.zenmeren.model.xml.wrapper.support.XmlBeanUtil;
import br.com.zenmeren.nfe.TInutNFe;
import br.com.zenmeren.util.Arquivo;
import br.com.zenmeren.util.xml.JAXPValidate;
import br.inf.portalfiscal.nfe3_10.InutNFeDocument;
import br.inf.portalfiscal.nfe3_10.TAmb;
import br.inf.portalfiscal.nfe3_10.TCodUfIBGE;
import br.inf.portalfiscal.nfe3_10.TMod;

import java.io.IOException;
import java.net.URL;

import org.apache.commons.lang3.StringUtils;
import org.apache.xmlbeans.XmlException;
import org.apache.xmlbeans.XmlOptions;
import org.slf4j.Logger;
import org.slf4j.LoggerFactory;
import org.xml.sax.SAXException;

public class PreConversorInutNFCeXmlOobjToXmlSefazV3_10
		extends AbstractPreConversorInutilizacaoBase {

	private static Logger LOG = LoggerFactory.getLogger(PreConversorInutNFCeXmlOobjToXmlSefazV3_10.class);

	/**
	 * subSequence over the full length yields the whole URI as a CharSequence, the type
	 * String.replace accepts; every occurrence of it in the serialized Oobj text becomes
	 * namespaceNfe.
	 */
	private static CharSequence namespaceOobj = "http://www.zenmeren.com.br/nfe".subSequence(0,
			"http://www.zenmeren.com.br/nfe".length());
	private static CharSequence namespaceNfe = "http://www.portalfiscal.inf.br/nfe".subSequence(0,
			"http://www.portalfiscal.inf.br/nfe".length());

	/**
	 * Holds the URL last resolved by getUrlSchema, overwritten on each call and null before the
	 * first one.
	 */
	private static URL URL_SCHEMA_OOBJ = null;

	@Override
	public FORMATO_INTEGRACAO getFormatoEntrada() {
		return FORMATO_INTEGRACAO.NFE_XML_OOBJ;
	}

	@Override
	public FORMATO_INTEGRACAO getFormatoSaida() {
		return FORMATO_INTEGRACAO.NFE_NFE_SEFAZ;

	}

	@Override
	public VERSAO_ME getVersaoME() {
		return VERSAO_ME.NFE_3_10;
	}

	@Override
	protected boolean suportaValidacao() {
		return true;
	}

	@Override
	protected String preConverterParaString(EMensagemCrua emsg, EConteudoCustomizado ecustom) throws ConversaoException {
		LOG.debug("XML Oobj original:\n" + emsg.getConteudo());

		// parse para o xmlbean de inutilizacao da ME oobj
		InutNFeDocument inut = null;
		String xmlResultante = null;
		try {
			// An XmlException from either parse inside converter leaves this method as an
			// unchecked RuntimeException carrying the parser message, not as a ConversaoException.
			inut = converter(emsg.getConteudo(), ecustom);
		} catch (XmlException e) {
			throw new RuntimeException("Erro no parse do xmlbeans Oobj: " + e.getMessage(), e);
		}

		xmlResultante = XmlBeanUtil.xmlText(inut);
		LOG.debug("XML SEFAZ proveniente do XML Oobj:\n" + xmlResultante);

		return xmlResultante;
	}

	private InutNFeDocument converter(String loteOobj, EConteudoCustomizado ecustom) throws XmlException {
		LOG.debug("parseando xmlbean oobj");

		br.com.zenmeren.nfe.InutNFeDocument inutOobj = null;

		XmlOptions xmlOpts = new XmlOptions();
		xmlOpts.setDocumentType(br.com.zenmeren.nfe.InutNFeDocument.type);
		inutOobj = br.com.zenmeren.nfe.InutNFeDocument.Factory.parse(loteOobj, xmlOpts);
		xmlOpts = null;

		String inutNfe = XmlBeanUtil.xmlText(inutOobj);

		LOG.debug("substituindo namespaces");
		// Rewriting the URI in the text is what lets the 3.10 factory accept the same elements as
		// its own document type; otherwise the root would remain in the Oobj namespace.
		inutNfe = inutNfe.replace(namespaceOobj, namespaceNfe);

		TInutNFe.InfInut infInutOobj = inutOobj.getInutNFe().getInfInut();

		LOG.debug("parseando xmlbean SEFAZ");

		InutNFeDocument inut = InutNFeDocument.Factory.parse(inutNfe,
				new XmlOptions().setDocumentType(InutNFeDocument.type));

		br.inf.portalfiscal.nfe3_10.TInutNFe.InfInut inf = inut.getInutNFe().getInfInut();

		// Enum values cross between the two schemas by their string form, so tpAmb and cUF only
		// map when both schemas use the same literals.
		TAmb.Enum amb = TAmb.Enum.forString(infInutOobj.getTpAmb().toString());
		inf.setTpAmb(amb);

		inf.setXServ(br.inf.portalfiscal.nfe3_10.TInutNFe.InfInut.XServ.INUTILIZAR);

		TCodUfIBGE.Enum cuf = TCodUfIBGE.Enum.forString(infInutOobj.getCUF().toString());
		inf.setCUF(cuf);

		String ano = infInutOobj.getAno().toString();
		inf.setAno(ano);

		String cnpjEmit = infInutOobj.getCNPJ().toString();
		inf.setCNPJ(cnpjEmit);

		// The model is set to 65 on every conversion, overriding whatever mod the reparsed text
		// held.
		TMod.Enum mod = TMod.X_65;
		inf.setMod(mod);

		String serie = infInutOobj.getSerie();
		inf.setSerie(serie);

		String nNFIni = infInutOobj.getNNFIni();
		inf.setNNFIni(nNFIni);

		String nNFFin = infInutOobj.getNNFFin();
		inf.setNNFFin(nNFFin);

		inf.setXJust(infInutOobj.getXJust());

		// The Id joins ID, cUF, ano, CNPJ and mod, then serie zero-padded to 3 and both numbers to
		// 9, and leftPad leaves longer values as they are. For example, cUF 35, ano 17, CNPJ
		// 12345678000195, serie 1, nNFIni 10 and nNFFin 20 give
		// ID35171234567800019565001000000010000000020.
		StringBuilder sbChave = new StringBuilder().append("ID").append(cuf.toString()).append(ano).append(cnpjEmit)
				.append(mod.toString()).append(StringUtils.leftPad(serie, 3, "0"))
				.append(StringUtils.leftPad(nNFIni, 9, "0")).append(StringUtils.leftPad(nNFFin, 9, "0"));
		inf.setId(sbChave.toString());

		return inut;
	}

	@Override
	protected void validarMensagemCrua(String conteudo) throws ConversaoException {
		try {
			URL urlSchema = getUrlSchema("inutNFe.xsd");

			JAXPValidate validate = JAXPValidate.getInstance();
			validate.validateSchema(urlSchema, conteudo, true, new String[0]);

		} catch (IOException e) {
			// An IOException becomes the uncatalogued-error rejection with a fixed text, while a
			// SAXException, meaning the content failed the schema, becomes the schema rejection
			// carrying the parser's message.
			throw new ConversaoException(MensagemBuilder.mensagemRejeicaoErroNaoCatalogadoOobj(),
					"Erro inesperado na validacao de schema", e);
		} catch (SAXException e) {
			throw new ConversaoException(MensagemBuilder.mensagemRejeicaoFalhaSchemaOobj(), e.getMessage(), e);
		}
	}

	private URL getUrlSchema(String nomeSchema) {
		String caminho = "nfe/schemas/oobj/" + nomeSchema;
		URL_SCHEMA_OOBJ = Arquivo.getURLRelativaClasspath(caminho);
		if (URL_SCHEMA_OOBJ == null) {
			throw new RuntimeException("Schema Oobj nao encontrado: " + caminho);
		}

		return URL_SCHEMA_OOBJ;
	}
}
