/*
 * Converts an inutilization (number-range voiding) XML in the input format into a SEFAZ version
 * 3.10 inutNFe document. preConverterParaString parses the raw text with the input-format XmlBeans
 * type and rewrites its namespace so the same text parses as the SEFAZ type. It then copies the
 * infInut fields from the input bean, fixes the service and model, and builds the Id.
 * validarMensagemCrua checks raw content against a classpath XSD chosen from the version.
 */
package br.com.zenmeren.me.recepcao.oobj;

import br.com.zenmeren.dfeholder.enums.VERSAO_ME;
import br.com.zenmeren.me.FORMATO_INTEGRACAO;
import br.com.zenmeren.me.entidade.EConteudoCustomizado;
import br.com.zenmeren.me.entidade.envelope.EMensagemCrua;
import br.com.zenmeren.me.recepcao.AbstractPreConversorInutilizacaoBase;
import br.com.zenmeren.me.recepcao.exception.ConversaoException;
import br.com.zenmeren.mensagem.MensagemBuilder;
import br.com.zenmeren.nfe.TInutNFe;
import br.com.zenmeren.nfe.util.XmlBeanUtil;
import br.com.zenmeren.util.Arquivo;
import br.com.zenmeren.util.xml.JAXPValidate;
import br.inf.portalfiscal.nfe3_10.InutNFeDocument;
import br.inf.portalfiscal.nfe3_10.TAmb;
import br.inf.portalfiscal.nfe3_10.TCodUfIBGE;
import br.inf.portalfiscal.nfe3_10.TMod;

import java.io.IOException;
import java.net.URL;
import java.text.MessageFormat;

import org.apache.commons.lang3.StringUtils;
import org.apache.xmlbeans.XmlException;
import org.apache.xmlbeans.XmlOptions;
import org.slf4j.Logger;
import org.slf4j.LoggerFactory;
import org.xml.sax.SAXException;

public class PreConversorInutNfeXmlOobjToXmlSefazV3_10 extends AbstractPreConversorInutilizacaoBase {

	private static Logger LOG = LoggerFactory.getLogger(PreConversorInutNfeXmlOobjToXmlSefazV3_10.class);

	/**
	 * The complete namespace strings are held as CharSequence to match
	 * String.replace(CharSequence, CharSequence), which swaps every occurrence in the serialized
	 * text.
	 */
	private static CharSequence namespaceOobj = "http://www.fornecedor.example/nfe".subSequence(0,
			"http://www.fornecedor.example/nfe".length());
	private static CharSequence namespaceNfe = "http://www.portalfiscal.inf.br/nfe".subSequence(0,
			"http://www.portalfiscal.inf.br/nfe".length());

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
	public boolean isCompativel(final VERSAO_ME versao) {
		return true;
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
	protected String preConverterParaString(final EMensagemCrua emsg, final EConteudoCustomizado ecustom)
			throws ConversaoException {

		LOG.debug(new StringBuilder("XML Oobj original:\n").append(emsg.getConteudo()).toString());

		InutNFeDocument inut;
		try {
			// XmlException is wrapped in an unchecked RuntimeException, not a ConversaoException,
			// so it escapes the method's declared checked exception.
			inut = converter(emsg.getConteudo(), ecustom);
		} catch (final XmlException e) {
			throw new RuntimeException(new StringBuilder("Erro no parse do xmlbeans Oobj: ").append(e.getMessage())
					.toString(), e);
		}

		final String xmlResultante = XmlBeanUtil.xmlText(inut);

		LOG.debug(new StringBuilder("XML SEFAZ proveniente do XML Oobj:\n").append(xmlResultante).toString());

		return xmlResultante;

	}

	private InutNFeDocument converter(final String loteOobj, final EConteudoCustomizado ecustom) throws XmlException {

		LOG.debug("parseando xmlbean oobj");

		final XmlOptions xmlOpts = new XmlOptions();
		xmlOpts.setDocumentType(br.com.zenmeren.nfe.InutNFeDocument.type);

		// Parsing with the input document type first gives a bean whose infInut values are the
		// source for every field set below.
		final br.com.zenmeren.nfe.InutNFeDocument inutOobj = br.com.zenmeren.nfe.InutNFeDocument.Factory.parse(loteOobj,
				xmlOpts);

		String inutNfe = XmlBeanUtil.xmlText(inutOobj);

		LOG.debug("substituindo namespaces");

		// troca o namespace Oobj pelo da SEFAZ para que o mesmo XML seja lido pelo xmlbean SEFAZ
		inutNfe = inutNfe.replace(namespaceOobj, namespaceNfe);

		final TInutNFe.InfInut infInutOobj = inutOobj.getInutNFe().getInfInut();

		LOG.debug("parseando xmlbean SEFAZ");

		// After the namespace swap the same element tree parses as the SEFAZ type, and the setters
		// below then overwrite what came through the text.
		final InutNFeDocument inut = InutNFeDocument.Factory.parse(inutNfe, new XmlOptions()
				.setDocumentType(InutNFeDocument.type));

		final br.inf.portalfiscal.nfe3_10.TInutNFe inutNFe = inut.getInutNFe();
		// The version attribute comes from getVersaoME, not from the input, so output always
		// carries the NFE_3_10 version string.
		inutNFe.setVersao(getVersaoME().getVersao());

		final br.inf.portalfiscal.nfe3_10.TInutNFe.InfInut inf = inutNFe.getInfInut();

		// tpAmb and cUF cross between the two schemas' enums through their string form.
		final TAmb.Enum amb = TAmb.Enum.forString(infInutOobj.getTpAmb().toString());
		inf.setTpAmb(amb);
		// The service is fixed to INUTILIZAR and, below, the model to 55, whatever the input
		// holds.
		inf.setXServ(br.inf.portalfiscal.nfe3_10.TInutNFe.InfInut.XServ.INUTILIZAR);
		final TCodUfIBGE.Enum cuf = TCodUfIBGE.Enum.forString(infInutOobj.getCUF().toString());
		inf.setCUF(cuf);
		final String ano = infInutOobj.getAno();
		inf.setAno(ano);
		final String cnpjEmit = infInutOobj.getCNPJ();
		inf.setCNPJ(cnpjEmit);
		final TMod.Enum mod = TMod.X_55;
		inf.setMod(mod);
		final String serie = infInutOobj.getSerie();
		inf.setSerie(serie);
		final String nNFIni = infInutOobj.getNNFIni();
		inf.setNNFIni(nNFIni);
		final String nNFFin = infInutOobj.getNNFFin();
		inf.setNNFFin(nNFFin);
		inf.setXJust(infInutOobj.getXJust());


		// The Id concatenates "ID", cUF, ano, CNPJ, model, series zero-padded to 3 and start and
		// end numbers zero-padded to 9; e.g. cUF 35, ano 14, series "1", range 10 to 20 gives
		// "ID3514" + CNPJ + "55001000000010000000020". leftPad leaves longer values as they are,
		// so these widths are minimums.
		inf.setId(new StringBuilder("ID").append(cuf.toString()).append(ano).append(cnpjEmit).append(mod.toString())
				.append(StringUtils.leftPad(serie, 3, "0")).append(StringUtils.leftPad(nNFIni, 9, "0"))
				.append(StringUtils.leftPad(nNFFin, 9, "0")).toString());

		return inut;
	}

	@Override
	protected void validarMensagemCrua(final String conteudo) throws ConversaoException {
		try {
			// An IOException becomes the uncatalogued-error rejection with fixed text, while a
			// SAXException becomes the schema-failure rejection carrying the parser's message.
			JAXPValidate.getInstance().validateSchema(getUrlSchema(), conteudo, true, new String[0]);
		} catch (final IOException e) {
			throw new ConversaoException(MensagemBuilder.mensagemRejeicaoErroNaoCatalogadoOobj(),
					"Erro inesperado na validacao de schema", e);
		} catch (final SAXException e) {
			throw new ConversaoException(MensagemBuilder.mensagemRejeicaoFalhaSchemaOobj(), e.getMessage(), e);
		}
	}

	private URL getUrlSchema() {
		final String versao = getVersaoME().getVersao();

		String caminho = null;

		switch (this.getVersaoME()) {
			case NFE_1_10:
			case NFE_2_00:
			case NFE_3_00:
			case NFE_3_10:
			case NFE_4_00:
				// The same version string fills both placeholders, giving
				// nfe/schemas/oobj/<versao>/inutNFe_v<versao>.xsd.
				caminho = MessageFormat.format("nfe/schemas/oobj/{0}/inutNFe_v{1}.xsd", versao, versao);
				break;
			default:
				break;
		}

		// A version outside the listed cases leaves caminho null and throws instead of resolving a
		// path.
		if (caminho == null)
			throw new RuntimeException(new StringBuilder("Schema Oobj nao encontrado: ").append(caminho).toString());

		// The path is resolved relative to the classpath.
		return Arquivo.getURLRelativaClasspath(caminho);
	}
}
