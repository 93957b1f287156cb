/*
 * Turns an NDD-format text request to void a range of NF-e numbers into an XML inutilization
 * document. The raw message content is wrapped, and one InfInut element is filled from the
 * wrapper's fields in a fixed order. The XML is then serialized, logged at debug level and
 * returned. Any failed field check throws ConversaoException with the schema-failure rejection
 * message, which aborts the conversion before serialization.
 */
package br.com.zenmeren.me.recepcao.nd;

import br.com.zenmeren.dfeholder.enums.VERSAO_ME;
import br.com.zenmeren.me.FORMATO_INTEGRACAO;
import br.com.zenmeren.me.entidade.EConteudoCustomizado;
import br.com.zenmeren.me.entidade.envelope.EMensagemCrua;
import br.com.zenmeren.me.recepcao.AbstractPreConversorEnvioBase;
import br.com.zenmeren.me.recepcao.exception.ConversaoException;
import br.com.zenmeren.me.wrapper.WrapperTxtNddInutilizacaoNfe400;
import br.com.zenmeren.mensagem.MensagemBuilder;
import br.com.zenmeren.model.xml.wrapper.support.XmlBeanUtil;
import br.com.zenmeren.nfe.InutNFeDocument;
import br.com.zenmeren.nfe.TAmb;
import br.com.zenmeren.nfe.TCodUfIBGE;
import br.com.zenmeren.nfe.TInutNFe;
import br.com.zenmeren.nfe.TInutNFe.InfInut;
import br.com.zenmeren.nfe.TMod;

import org.apache.commons.lang3.StringUtils;
import org.apache.commons.lang3.math.NumberUtils;
import org.apache.log4j.Logger;

/**
 * Declares NFE_NDD input, NFE_XML_OOBJ output and version NFE_2_00, while isCompativel also
 * accepts later versions.
 */
public class PreConversorInutNfeTxtNDToXMLOobj extends AbstractPreConversorEnvioBase {
	static private final Logger LOG = Logger.getLogger(PreConversorInutNfeTxtNDToXMLOobj.class);

	public FORMATO_INTEGRACAO getFormatoEntrada() {
		return FORMATO_INTEGRACAO.NFE_NDD;
	}

	public FORMATO_INTEGRACAO getFormatoSaida() {
		return FORMATO_INTEGRACAO.NFE_XML_OOBJ;
	}

	public VERSAO_ME getVersaoME() {
		return VERSAO_ME.NFE_2_00;
	}

	@Override
	protected boolean suportaValidacao() {
		return false;
	}

	@Override
	protected String preConverterParaString(EMensagemCrua emsg, EConteudoCustomizado ecustom) throws ConversaoException {
		WrapperTxtNddInutilizacaoNfe400 wrapper = new WrapperTxtNddInutilizacaoNfe400(emsg.getConteudo());

		InutNFeDocument inutDoc = InutNFeDocument.Factory.newInstance();
		TInutNFe.InfInut infInut = inutDoc.addNewInutNFe().addNewInfInut();

		converterTpAmb(wrapper, infInut);
		converterUf(wrapper, infInut);
		converterAno(wrapper, infInut);
		infInut.setCNPJ(wrapper.getCnpj());
		infInut.setMod(TMod.Enum.forString(wrapper.getModelo()));
		infInut.setSerie(wrapper.getSerie());
		converterNumeroInicial(wrapper, infInut);
		converterNumeroFinal(wrapper,  infInut);
		converterJustificativa(wrapper,  infInut);

		String inutNdConv = XmlBeanUtil.xmlText(inutDoc);
		LOG.debug(new StringBuilder("XML resultante do TXT-NDD de inutilização:\n").append(inutNdConv).toString());

		return inutNdConv;
	}

	private void converterJustificativa(WrapperTxtNddInutilizacaoNfe400 wrapper, InfInut infInut) throws ConversaoException {
		String xJust = wrapper.getxJust();
		// Both bounds are inclusive, so a 14-character justification is rejected and one of 15 to
		// 255 characters is accepted.
		if (xJust.length() < 15 || xJust.length() > 255)
			throw new ConversaoException(MensagemBuilder.mensagemRejeicaoFalhaSchemaOobj());
		infInut.setXJust(xJust);
	}

	private void converterNumeroFinal(WrapperTxtNddInutilizacaoNfe400 wrapper, InfInut infInut) throws ConversaoException {
		String nNfFim = wrapper.getNumFim();
		// isParsable accepts "1.5", but toLong returns its default 0 for it, so decimals fail the
		// positive check. "000000000" is also rejected as zero, and "1234567890" is rejected for
		// having more than nine characters.
		if (!NumberUtils.isParsable(nNfFim) ||
				nNfFim.length() > 9 ||
				NumberUtils.toLong(nNfFim) <= 0)
			throw new ConversaoException(MensagemBuilder.mensagemRejeicaoFalhaSchemaOobj());
		infInut.setNNFFin(nNfFim);
	}

	private void converterNumeroInicial(WrapperTxtNddInutilizacaoNfe400 wrapper, InfInut infInut) throws ConversaoException {
		String nNfIni = wrapper.getNumIni();
		// Uses the same rules as the final number; nothing checks that the initial number is not
		// greater than the final one.
		if (!NumberUtils.isParsable(nNfIni) ||
			nNfIni.length() > 9 ||
			NumberUtils.toLong(nNfIni) <= 0)
			throw new ConversaoException(MensagemBuilder.mensagemRejeicaoFalhaSchemaOobj());
		infInut.setNNFIni(nNfIni);
	}

	private void converterAno(WrapperTxtNddInutilizacaoNfe400 wrapper, InfInut infInut) throws ConversaoException {
		String ano = wrapper.getAno();
		// Only non-negative parsable values pass; the year's length is not checked, and "-1" is
		// rejected.
		if (!NumberUtils.isParsable(ano) ||
			NumberUtils.toInt(ano) < 0)
			throw new ConversaoException(MensagemBuilder.mensagemRejeicaoFalhaSchemaOobj());
		infInut.setAno(ano);
	}

	private void converterUf(WrapperTxtNddInutilizacaoNfe400 wrapper, InfInut infInut) throws ConversaoException {
		TCodUfIBGE.Enum uf = TCodUfIBGE.Enum.forString(wrapper.getUf());
		// A code with no matching enum constant comes back as null and is rejected here.
		if (uf == null)
			throw new ConversaoException(MensagemBuilder.mensagemRejeicaoFalhaSchemaOobj());
		infInut.setCUF(uf);
	}

	private void converterTpAmb(WrapperTxtNddInutilizacaoNfe400 wrapper, InfInut infInut) {
		// A blank environment leaves tpAmb unset rather than failing the conversion.
		if (StringUtils.isNotBlank(wrapper.getTpAmb())) {
			infInut.setTpAmb(TAmb.Enum.forString(wrapper.getTpAmb()));
		}
	}

	public boolean isCompativel(VERSAO_ME versao) {
		// Only the four versions listed return true; any other VERSAO_ME is incompatible.
		switch (versao) {
		case NFE_2_00:
		case NFE_3_00:
		case NFE_3_10:
		case NFE_4_00:
			return true;
		default:
			return false;
		}
	}
}
