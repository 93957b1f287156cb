/*
 * Turns a JSON inutilization message into inutNFe XML. The underscore library converts the JSON to
 * XML, dom4j reads it, and each leiaute field is copied into an XMLBeans InutNFeDocument, which is
 * then serialized. getVersaoME drives the defaults for version and mod, so a subclass changes both
 * by overriding it, as the NFC-e converter does.
 */
package br.com.zenmeren.me.recepcao.json;

import br.com.zenmeren.dfeholder.enums.VERSAO_ME;
import br.com.zenmeren.me.FORMATO_INTEGRACAO;
import br.com.zenmeren.me.entidade.EConteudoCustomizado;
import br.com.zenmeren.me.entidade.envelope.EMensagemCrua;
import br.com.zenmeren.me.recepcao.AbstractPreConversorInutilizacaoBase;
import br.com.zenmeren.me.recepcao.ExtratorConteudoJsonUtil;
import br.com.zenmeren.me.recepcao.exception.ConversaoException;
import br.com.zenmeren.mensagem.MensagemBuilder;
import br.com.zenmeren.model.xml.wrapper.support.XmlBeanUtil;
import br.com.zenmeren.nfe.InutNFeDocument;
import br.com.zenmeren.nfe.TAmb;
import br.com.zenmeren.nfe.TCodUfIBGE;
import br.com.zenmeren.nfe.TInutNFe;
import br.com.zenmeren.nfe.TMod;
import br.com.zenmeren.util.xml.Dom4JUtil;

import com.github.underscore.lodash.Json;
import com.github.underscore.lodash.U;
import com.github.underscore.lodash.Xml;

import org.apache.commons.lang3.StringUtils;
import org.apache.log4j.Logger;
import org.dom4j.DocumentException;
import org.dom4j.Element;

/**
 * Pre-Conversor da inutilizacao de NF-e do formato JSON Oobj para o XML Oobj (inutNFe). Os campos
 * tem os nomes do leiaute (tpAmb, cUF, ano, CNPJ, mod, serie, nNFIni, nNFFin, xJust), no objeto
 * principal ou no grupo infInut.
 */
public class PreConversorInutNfeJsonOobjToXmlOobj extends AbstractPreConversorInutilizacaoBase {

	private static final Logger LOGGER = Logger.getLogger(PreConversorInutNfeJsonOobjToXmlOobj.class);

	@Override
	public FORMATO_INTEGRACAO getFormatoEntrada() {
		return FORMATO_INTEGRACAO.NFE_JSON_OOBJ;
	}

	@Override
	public FORMATO_INTEGRACAO getFormatoSaida() {
		return FORMATO_INTEGRACAO.NFE_XML_OOBJ;
	}

	@Override
	public VERSAO_ME getVersaoME() {
		return VERSAO_ME.NFE_4_00;
	}

	@Override
	protected boolean suportaValidacao() {
		return false;
	}

	@Override
	protected String preConverterParaString(EMensagemCrua emsg, EConteudoCustomizado ecustom) throws ConversaoException {
		LOGGER.debug("Pre-convertendo inutilizacao JSON Oobj em XML Oobj - inicio");
		String json = emsg.getConteudo();
		String xml;
		try {
			xml = ExtratorConteudoJsonUtil.limparXml(U.jsonToXml(json, Xml.XmlStringBuilder.Step.COMPACT));
		} catch (Json.ParseException e) {
			LOGGER.error("Nao foi possivel parsear o conteudo como inutilizacao JSON Oobj. Vou ignorar esse Pre-Conversor.");
			return json;
		}
		Element raiz;
		try {
			raiz = Dom4JUtil.parse(xml).getRootElement();
		} catch (DocumentException e) {
			throw new ConversaoException(MensagemBuilder.mensagemRejeicaoFalhaSchema(),
					new StringBuilder("Falha ao parsear o XML:\n").append(xml).toString());
		}
		// Fields are read from infInut when the root has that child, and otherwise from the root
		// itself; a field placed outside the chosen element is not read.
		Element dados = Dom4JUtil.getElementByName(raiz, "infInut") != null ? Dom4JUtil.getElementByName(raiz, "infInut") : raiz;

		InutNFeDocument inutDoc = InutNFeDocument.Factory.newInstance();
		TInutNFe inut = inutDoc.addNewInutNFe();
		// The root's versao attribute wins, then a versao child element; when both are blank, the
		// version comes from getVersaoME for this operation.
		String versao = raiz.attributeValue("versao", Dom4JUtil.getElementContent(raiz, "versao"));
		inut.setVersao(StringUtils.defaultIfBlank(versao, getVersaoME().getVersaoEspecifica(getOperacao())));
		TInutNFe.InfInut infInut = inut.addNewInfInut();
		String tpAmb = Dom4JUtil.getElementContent(dados, "tpAmb");
		// A blank tpAmb is resolved by getAmbiente from the CNPJ in the same data.
		infInut.setTpAmb(TAmb.Enum.forString(StringUtils.isNotBlank(tpAmb) ? tpAmb
				: getAmbiente(new br.com.zenmeren.util.UCpfCnpj(Dom4JUtil.getElementContent(dados, "CNPJ"))).getValueString()));
		// xServ is always INUTILIZAR, whatever the JSON holds.
		infInut.setXServ(TInutNFe.InfInut.XServ.INUTILIZAR);
		infInut.setCUF(TCodUfIBGE.Enum.forString(Dom4JUtil.getElementContent(dados, "cUF")));
		infInut.setAno(Dom4JUtil.getElementContent(dados, "ano"));
		infInut.setCNPJ(Dom4JUtil.getElementContent(dados, "CNPJ"));
		String mod = Dom4JUtil.getElementContent(dados, "mod");
		// A blank mod takes the model value of getVersaoME.
		infInut.setMod(TMod.Enum.forString(StringUtils.defaultIfBlank(mod, getVersaoME().getModelo().getValue())));
		// serie, nNFIni, nNFFin and xJust are copied as text, with no check that the number range
		// is in order.
		infInut.setSerie(Dom4JUtil.getElementContent(dados, "serie"));
		infInut.setNNFIni(Dom4JUtil.getElementContent(dados, "nNFIni"));
		infInut.setNNFFin(Dom4JUtil.getElementContent(dados, "nNFFin"));
		infInut.setXJust(Dom4JUtil.getElementContent(dados, "xJust"));
		LOGGER.debug("Pre-convertendo inutilizacao JSON Oobj em XML Oobj - fim");
		return XmlBeanUtil.xmlText(inutDoc);
	}
}
