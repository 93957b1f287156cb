/*
 * Pre-converts Danone SEFAZ NFe lots in the 4.00 layout. The raw content is parsed with the 4.00
 * enviNFe binding, and a synchronous lot whose first NFe is from Bahia is switched to
 * asynchronous. The document is then serialized back to text. Input and output formats are both
 * the SEFAZ lot, so only the content changes.
 */
package br.com.zenmeren.me.recepcao.sefaz.danone.preConversor;

import br.com.zenmeren.dfeholder.enums.MODELO_ME;
import br.com.zenmeren.dfeholder.enums.VERSAO_ME;
import br.com.zenmeren.me.FORMATO_INTEGRACAO;
import br.com.zenmeren.me.entidade.EConteudoCustomizado;
import br.com.zenmeren.me.entidade.envelope.EMensagemCrua;
import br.com.zenmeren.me.recepcao.AbstractPreConversorEnvioBase;
import br.com.zenmeren.me.recepcao.exception.ConversaoException;
import br.com.zenmeren.mensagem.MensagemBuilder;
import br.com.zenmeren.model.xml.wrapper.support.XmlBeanUtil;
import br.inf.portalfiscal.nfe4_00.EnviNFeDocument;
import br.inf.portalfiscal.nfe4_00.TCodUfIBGE;
import br.inf.portalfiscal.nfe4_00.TEnviNFe;

import org.apache.xmlbeans.XmlException;
import org.apache.xmlbeans.XmlOptions;
import org.slf4j.Logger;
import org.slf4j.LoggerFactory;

public class PreConversorEnvioNfeXmlSefazDanoneV4_00 extends
		AbstractPreConversorEnvioBase {

	private static final Logger LOG = LoggerFactory.getLogger(PreConversorEnvioNfeXmlSefazDanoneV4_00.class);

	/**
	 * The constructor only checks that modelo is an NFe model; the value is not stored.
	 */
	public PreConversorEnvioNfeXmlSefazDanoneV4_00(MODELO_ME modelo) {

		if (!modelo.isNfe()) {

			throw new IllegalArgumentException("preconversor somente suporta versoes do modelo NFE");
		}
	}
	
	/**
	 * Declares that validation is supported by this pre-converter.
	 */
	@Override
	protected boolean suportaValidacao(){
		
		return true;
	}

	@Override
	protected String preConverterParaString(EMensagemCrua emsg,	EConteudoCustomizado ecustom) throws ConversaoException {

		LOG.trace(new StringBuilder("XML SEFAZ original:\n").append(emsg.getConteudo()).toString());

		EnviNFeDocument envi = null;
		try {

			// Parsing is bound to the 4.00 enviNFe document type, so 3.10 or malformed content
			// raises XmlException.
			envi = EnviNFeDocument.Factory.parse(emsg.getConteudo(),
					new XmlOptions().setDocumentType(EnviNFeDocument.type));
		} catch (XmlException e) {

			// Any parse failure becomes a schema-failure rejection that keeps the parser message
			// and the cause.
			throw new ConversaoException(
					MensagemBuilder.mensagemRejeicaoFalhaSchemaOobj(),
					new StringBuilder(
							"Erro no parse do xmlbeans SEFAZ: ").append(
							e.getMessage()).toString(), e);
		}

		this.tratarIndSincDeDFeEmitidoPelaSefazBahia(envi);

		// The bean is re-serialized so that the indSinc change is part of the returned string.
		final String xmlString = XmlBeanUtil.xmlText(envi);
		LOG.trace(new StringBuilder("XML SEFAZ normalizado:\n")
				.append(xmlString).toString());

		return xmlString;		
	}
	
	// lote sincrono da Bahia (cUF 29) passa a ser assincrono
	private void tratarIndSincDeDFeEmitidoPelaSefazBahia(EnviNFeDocument envi) {
		
		// Only the first NFe's cUF is checked, and the lot must contain at least one NFe. Example:
		// indSinc 1 with cUF 29 becomes 0, while indSinc 1 with cUF 31, or indSinc 0, stays as it
		// is.
		if (envi.getEnviNFe().getIndSinc() == TEnviNFe.IndSinc.X_1
				&& envi.getEnviNFe().getNFeArray(0).getInfNFe().getIde()
						.getCUF() == TCodUfIBGE.X_29) {
			
			envi.getEnviNFe().setIndSinc(TEnviNFe.IndSinc.X_0);
		}
	}

	/**
	 * Input and output share the same format, so the chain stays on the SEFAZ lot format.
	 */
	@Override
	public FORMATO_INTEGRACAO getFormatoEntrada() {

		return FORMATO_INTEGRACAO.NFE_LOTE_SEFAZ;
	}

	@Override
	public FORMATO_INTEGRACAO getFormatoSaida() {

		return FORMATO_INTEGRACAO.NFE_LOTE_SEFAZ;
	}

	@Override
	public VERSAO_ME getVersaoME() {

		// Declares the 4.00 layout, which matches the nfe4_00 binding used for parsing.
		return VERSAO_ME.NFE_4_00;
	}
}
