/*
 * Converts an Oobj inutilizacao XML for NFC-e into the SEFAZ 4.00 inutNFe XML, with the model
 * fixed at 65. preTratar hands the raw message to the NF-e 4.00 pre-converter, and
 * validarMensagemCrua checks content against the Oobj 4.00 schema on the classpath.
 * preConverterParaString runs converter and serializes its result. converter parses the Oobj bean,
 * swaps its namespace in the text and reparses it as the 4.00 type. It then copies the infInut
 * fields from the Oobj bean and builds the Id from them, while the getters name the input and
 * output formats and the NFC-e 4.00 version for the inherited base.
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
import br.inf.portalfiscal.nfe4_00.InutNFeDocument;
import br.inf.portalfiscal.nfe4_00.TAmb;
import br.inf.portalfiscal.nfe4_00.TCodUfIBGE;
import br.inf.portalfiscal.nfe4_00.TMod;

import java.io.IOException;
import java.net.URL;

import org.apache.commons.lang3.StringUtils;
import org.apache.xmlbeans.XmlException;
import org.apache.xmlbeans.XmlOptions;
import org.slf4j.Logger;
import org.slf4j.LoggerFactory;
import org.xml.sax.SAXException;

public class PreConversorInutNFCeXmlOobjToXmlSefazV4_00 extends AbstractPreConversorInutilizacaoBase {

	private static Logger LOG = LoggerFactory.getLogger(PreConversorInutNFCeXmlOobjToXmlSefazV4_00.class);

	/**
	 * subSequence over the full length yields the whole URI as a CharSequence for String.replace;
	 * every occurrence in the serialized Oobj text is swapped for namespaceNfe.
	 */
	private static CharSequence namespaceOobj = "http://www.zenmeren.com.br/nfe".subSequence(0,
			"http://www.zenmeren.com.br/nfe".length());
	private static CharSequence namespaceNfe = "http://www.portalfiscal.inf.br/nfe".subSequence(0,
			"http://www.portalfiscal.inf.br/nfe".length());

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
		return VERSAO_ME.NFCE_4_00;
	}

	@Override
	protected boolean suportaValidacao() {
		return true;
	}

	/**
	 * Adds the 4.00 version attribute when missing, as the NF-e pre-converter does, so an
	 * inutilizacao without it (the TXT one) passes the schema validation that follows.
	 */
	@Override
	protected EMensagemCrua preTratar(EMensagemCrua msg, EConteudoCustomizado ecustom) throws ConversaoException {
		// A new NF-e 4.00 pre-converter instance is created on each call, and its returned message
		// is passed back unchanged.
		return new PreConversorInutNfeXmlOobjToXmlSefazV4_00().preTratar(msg, ecustom);
	}

	@Override
	protected String preConverterParaString(EMensagemCrua msg, EConteudoCustomizado ecustom) throws ConversaoException {
		LOG.debug("XML Oobj original:\n" + msg.getConteudo());

		// parse para o xmlbean de inutilizacao da ME oobj
		InutNFeDocument inut = null;
		String xmlResultante = null;
		try {
			// An XmlException from either parse inside converter surfaces as an unchecked
			// RuntimeException with the parser message rather than as a ConversaoException.
			inut = converter(msg.getConteudo());
		} catch (XmlException e) {
			throw new RuntimeException("Erro no parse do xmlbeans Oobj: " + e.getMessage(), e);
		}

		xmlResultante = XmlBeanUtil.xmlText(inut);
		LOG.debug("XML SEFAZ proveniente do XML Oobj:\n" + xmlResultante);

		return xmlResultante;
	}

	private InutNFeDocument converter(String loteOobj) throws XmlException {
		LOG.debug("parseando xmlbean oobj");

		br.com.zenmeren.nfe.InutNFeDocument inutOobj = br.com.zenmeren.nfe.InutNFeDocument.Factory.parse(loteOobj,
				new XmlOptions().setDocumentType(br.com.zenmeren.nfe.InutNFeDocument.type));

		String inutNfe = XmlBeanUtil.xmlText(inutOobj);

		LOG.debug("substituindo namespaces");
		// After the URI swap the 4.00 factory can parse the same elements as its own document
		// type; without it the root would stay in the Oobj namespace.
		inutNfe = inutNfe.replace(namespaceOobj, namespaceNfe);

		TInutNFe.InfInut infInutOobj = inutOobj.getInutNFe().getInfInut();

		LOG.debug("parseando xmlbean SEFAZ");

		InutNFeDocument inut = InutNFeDocument.Factory.parse(inutNfe,
				new XmlOptions().setDocumentType(InutNFeDocument.type));

		br.inf.portalfiscal.nfe4_00.TInutNFe.InfInut inf = inut.getInutNFe().getInfInut();
		// tpAmb and cUF cross schemas through their string form, so they only map when both
		// schemas share the same literals.
		inf.setTpAmb(TAmb.Enum.forString(infInutOobj.getTpAmb().toString()));
		inf.setXServ(br.inf.portalfiscal.nfe4_00.TInutNFe.InfInut.XServ.INUTILIZAR);
		TCodUfIBGE.Enum cuf = TCodUfIBGE.Enum.forString(infInutOobj.getCUF().toString());
		inf.setCUF(cuf);
		String ano = infInutOobj.getAno();
		inf.setAno(ano);
		String cnpjEmit = infInutOobj.getCNPJ();
		inf.setCNPJ(cnpjEmit);
		// Model 65 is set on every conversion, replacing whatever mod the reparsed text carried.
		TMod.Enum mod = TMod.X_65;
		inf.setMod(mod);
		String serie = infInutOobj.getSerie();
		inf.setSerie(serie);
		String nNFIni = infInutOobj.getNNFIni();
		inf.setNNFIni(nNFIni);
		String nNFFin = infInutOobj.getNNFFin();
		inf.setNNFFin(nNFFin);
		inf.setXJust(infInutOobj.getXJust());
		// The Id joins ID, cUF, ano, CNPJ and mod, then serie zero-padded to 3 and the numbers to
		// 9, and longer values are kept as they are. For example, cUF 41, ano 18, CNPJ
		// 98765432000110, serie 12 and a range from 5 to 5 give
		// ID41189876543200011065012000000005000000005.
		StringBuilder sbChave = new StringBuilder().append("ID").append(cuf.toString()).append(ano).append(cnpjEmit)
				.append(mod.toString()).append(StringUtils.leftPad(serie, 3, "0"))
				.append(StringUtils.leftPad(nNFIni, 9, "0")).append(StringUtils.leftPad(nNFFin, 9, "0"));
		inf.setId(sbChave.toString());

		return inut;
	}

	@Override
	protected void validarMensagemCrua(String conteudo) throws ConversaoException {
		try {
			URL urlSchema = getUrlSchema();

			JAXPValidate validate = JAXPValidate.getInstance();
			validate.validateSchema(urlSchema, conteudo, true, new String[0]);

		} catch (IOException e) {
			throw new ConversaoException(MensagemBuilder.mensagemRejeicaoErroNaoCatalogadoOobj(),
					"Erro inesperado na validacao de schema", e);
		} catch (SAXException e) {
			// An IOException maps to the uncatalogued-error rejection with a fixed text, while a
			// SAXException from a schema failure maps to the schema rejection carrying the
			// parser's message.
			throw new ConversaoException(MensagemBuilder.mensagemRejeicaoFalhaSchemaOobj(), e.getMessage(), e);
		}
	}

	private URL getUrlSchema() {
		String caminho = "nfe/schemas/oobj/4.00/inutNFe_v4.00.xsd";
		// The fixed path is resolved on the classpath on each call, and a missing schema raises an
		// unchecked exception instead of returning null.
		URL urlSchemaOobj = Arquivo.getURLRelativaClasspath(caminho);
		if (urlSchemaOobj == null) {
			throw new RuntimeException("Schema Oobj nao encontrado: " + caminho);
		}

		return urlSchemaOobj;
	}
}
