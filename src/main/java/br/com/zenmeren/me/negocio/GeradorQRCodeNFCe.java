/*
 * Builds the NFC-e QR code for an electronic message and writes it back into the message entity.
 * gerarQRCode builds a one-document lot XML and wraps it. It computes the QR value from the
 * emitter document, emission date, UF, access key, environment, recipient, totals and digest. It
 * then fills qrCode, plus urlChave when the version requires it, into the wrapped lot, extracts
 * the document XML and stores it with the QR value on the ENFe. Unless forced, a QR code already
 * present in the XML is kept and the entity is not changed.
 */
package br.com.zenmeren.me.negocio;

import br.com.zenmeren.afp.FactoryUtil;
import br.com.zenmeren.dfeholder.enums.MODELO_ME;
import br.com.zenmeren.dfeholder.enums.OPERACAO;
import br.com.zenmeren.dfeholder.enums.TIPO_AMBIENTE;
import br.com.zenmeren.dfeholder.enums.VERSAO_ME;
import br.com.zenmeren.dfeholder.util.ChaveAcesso;
import br.com.zenmeren.exception.TokenNaoEncontradoException;
import br.com.zenmeren.me.entidade.EMensagemEletronicaPojo;
import br.com.zenmeren.me.entidade.ENFe;
import br.com.zenmeren.me.recepcao.exception.ConversaoException;
import br.com.zenmeren.me.util.MotorBaseQRCodeUtil;
import br.com.zenmeren.mensagem.MensagemBuilder;
import br.com.zenmeren.model.dfe.support.IDocPessoa;
import br.com.zenmeren.model.xml.wrapper.XmlWrapperFactory;
import br.com.zenmeren.model.xml.wrapper.dfe.IXmlDFe;
import br.com.zenmeren.model.xml.wrapper.dfe.IXmlEnviDFe;
import br.com.zenmeren.model.xml.wrapper.nfe.IXmlEnviNFe;
import br.com.zenmeren.model.xml.wrapper.nfe.IXmlNFe;
import br.com.zenmeren.model.xml.wrapper.support.ChaveAcessoUtil;
import br.com.zenmeren.model.xml.wrapper.support.XmlWrapperException;
import br.com.zenmeren.util.DigestValueUtil;
import br.com.zenmeren.util.UCpfCnpj;
import br.com.zenmeren.util.UF;
import br.com.zenmeren.util.xml.DOMUtil;

import org.apache.commons.codec.binary.Base64;
import org.apache.commons.lang3.ArrayUtils;
import org.apache.commons.lang3.StringUtils;
import org.apache.log4j.Logger;
import org.w3c.dom.Document;
import org.xml.sax.SAXException;

	public class GeradorQRCodeNFCe implements IGeradorQRCode {

	private static final Logger LOG = Logger.getLogger(GeradorQRCodeNFCe.class);
	
	/**
	 * Reassigned from the factory in getQRCodeFromEnviNFe and in
	 * preencherUrlDaConsultaPorChaveDeAcesso, so it holds whichever instance was fetched last for
	 * this generator.
	 */
	private MotorBaseQRCodeUtil qrCodeUtil;

	@Override
	public void gerarQRCode(EMensagemEletronicaPojo eme, boolean forcarNovoQRCode, boolean forcarNovoDigestValue, boolean sincrono) throws ConversaoException, TokenNaoEncontradoException {

		VERSAO_ME versao = eme.getVersaoMe();

		if (deveTratarQRCode(versao)) {
			// The cast assumes that an entity whose version passed deveTratarQRCode is an ENFe;
			// any other type raises ClassCastException here.
			ENFe nfe = (ENFe) eme;
			// Lot number 1 is used because the lot only carries this single document for QR
			// generation.
			String xmlEnvi = eme.montarXmlLote(1L, sincrono);
			IXmlEnviNFe envi = parseEnviNFe(xmlEnvi);
			// The QR value is computed before checking whether the XML already has one, so a
			// missing-token error surfaces even when nothing would be filled.
			String qrCode = getQRCodeFromEnviNFe(envi, forcarNovoDigestValue);
			String xmlQrCode;
			if (forcarNovoQRCode) {
				xmlQrCode = getXmlQRCodePreenchido(envi, qrCode);
			} else {
				xmlQrCode = checarNecessidadePreencherQRCodeDaNFCe(envi, qrCode);
			}
			// Null only comes from the "already filled" branch; a blank qrCode still yields the
			// unchanged lot XML, so the entity then gets that XML and the blank value.
			if (xmlQrCode != null) {
				String xmlMe = NLoteME.getXmlMeFromXmlLote(xmlQrCode);
				nfe.setXmlVigente(xmlMe);
				nfe.setQRCode(qrCode);
				LOG.info("QR Code setado com sucesso!");
			}
		} else {
			LOG.warn(new StringBuilder().append("Nao irei gerar o QR Code pois a versao do DF-e nao eh compativel:").append(versao).toString());
		}

	}

	private boolean deveTratarQRCode(VERSAO_ME versao) {
		boolean versaoContemOperacaoEnvio = ArrayUtils.contains(versao.getOperacoes(), OPERACAO.ENVIO);
		// NFC-e versions lacking OPERACAO.ENVIO, and NFCE_3_00 even though it is NFC-e, return
		// false and are only logged by gerarQRCode.
		if (versao.getModelo().isNfce() && versaoContemOperacaoEnvio && !versao.equals(VERSAO_ME.NFCE_3_00)) {
			return true;
		}
		return false;
	}

	private IXmlEnviNFe parseEnviNFe(String xmlLote) throws ConversaoException {
		try {
			return (IXmlEnviNFe) XmlWrapperFactory.getInstance().getXmlEnviDFe(xmlLote);
		} catch (XmlWrapperException e) {
			// Wrapper parse failures become ConversaoException with the schema-failure rejection
			// message, keeping the wrapper's text in the detail.
			throw new ConversaoException(MensagemBuilder.mensagemRejeicaoFalhaSchemaOobj(), new StringBuilder().append("Erro no parse do XML SEFAZ: ").append(e.getMessage()).toString(), e);
		}
	}
	private String checarNecessidadePreencherQRCodeDaNFCe(IXmlEnviNFe envi, String qrCode) throws ConversaoException {
		// A null or blank qrCode in the document is treated as "not filled yet".
		if (StringUtils.isBlank(envi.getDFe().getQRCode())) {
			return getXmlQRCodePreenchido(envi, qrCode);
		} else {
			LOG.warn("Tag infNFeSupl foi encontrada, logo o QRCode ja esta preenchido. Nao ireia alterar nada");
			LOG.debug("Nao irei alterar o QRCode pois aparentemente ele ja foi preenchido anteriormente");
			return null;
		}
	}

		/**
	 * Gera o valor do QR Code a partir do XML de envio
	 * 
	 * @param envi
	 * 
	 */
	private String getQRCodeFromEnviNFe(final IXmlEnviNFe envi, boolean forcarNovoDigestValue) throws TokenNaoEncontradoException, ConversaoException {
		LOG.debug("Iniciando preenchimento do QR Code usando API Oobj DFe XML Wrapper");

		IXmlNFe nfe = null;
		// Any failure just reaching the document inside the lot is reported as invalid XML with a
		// likely missing tag.
		try {
			nfe = envi.getDFe();
		} catch (Exception e) {
			throw new ConversaoException(MensagemBuilder.mensagemRejeicaoFalhaSchemaOobj(), "XML está inválido, possivelmente falta alguma tag.", e);
		}
		try {
			UCpfCnpj cnpj = nfe.getDocumentoEmitenteType();
			String dhEmissao = nfe.getDataEmissaoString();
			UF ufReceptora = nfe.getUfEmitenteType();
			// The access key is rebuilt from the document's own fields through ChaveAcessoUtil
			// rather than read from an attribute.
			ChaveAcesso chAcesso = new ChaveAcesso(ChaveAcessoUtil.montarChaveAcesso(nfe));
			TIPO_AMBIENTE ambiente = nfe.getTipoAmbienteType();
			String cIdDestinatario = getCodigoIdentificacaoDestinatario(nfe);
			Double valorTotalNota = nfe.getValorTotal();
			Double valorTotalICMS = nfe.getValorIcms();
			byte[] digestValue = definirDigestValueEmBase64(envi, forcarNovoDigestValue);
			VERSAO_ME versaoMe = nfe.getVersaoType();
			qrCodeUtil = FactoryUtil.getFactory().get(MotorBaseQRCodeUtil.class);
			return qrCodeUtil.gerarValorQRCodeNFCe(cnpj, dhEmissao, ufReceptora, chAcesso, ambiente, cIdDestinatario, valorTotalNota, valorTotalICMS, digestValue, envi.getDFe().getTipoEmissaoType(), versaoMe);
		} catch (final TokenNaoEncontradoException tnee) {
			String message = "Problema ao gerar o QRCode devido a falta de Token (CSC) do emitente: ";
			LOG.error(message, tnee);
			throw tnee;
		} catch (final Exception e) {
			String message = "Problema generico ao gerar o QR Code";
			LOG.error(message, e);
			throw new TokenNaoEncontradoException(message, e);
		}
	}

	private static String getCodigoIdentificacaoDestinatario(IXmlNFe nfe) {
		IDocPessoa dest = nfe.getDocumentoDestinatarioType();
		if (dest != null) {
			// Returns the recipient document without mask, or null when the NFC-e has no
			// recipient; the null is passed as is to the QR generator.
			return dest.getNoMask();
		} else {
			return null;
		}
	}

	private byte[] definirDigestValueEmBase64(IXmlEnviNFe enviNFe, boolean forcarNovoDigestValue) throws Exception {
		LOG.debug(new StringBuilder().append("Forcar novo DigestValue? ").append(forcarNovoDigestValue).toString());
		// A signed document keeps the DigestValue already in its signature, Base64-encoded as text
		// bytes, unless forcarNovoDigestValue; otherwise the digest of infNFe is computed from the
		// re-parsed lot XML.
		if (enviNFe.getDFe().isDocumentoAssinado() && !forcarNovoDigestValue) {
			return Base64.encodeBase64(enviNFe.getDFe().getDigestValueSignature().getBytes());
		} else {
			try {
				Document document = DOMUtil.parse(enviNFe.getXmlText(true));
				return Base64.encodeBase64(DigestValueUtil.calcularDigest(document, "infNFe"));
			} catch (SAXException e) {
				LOG.error("Falha ao parsear o XML");
				// The wrapped SAXException ends up as TokenNaoEncontradoException through the
				// generic catch in getQRCodeFromEnviNFe.
				throw new Exception(e);
			}
		}
	}

	/**
	 * Retorna um XML preenchido com a tag <qrCode>
	 * 
	 * @param envi
	 * @return xml preenchido
	 */
	private String getXmlQRCodePreenchido(IXmlEnviNFe envi, String qrCode) {
		// With a blank QR value nothing is filled, yet the lot XML is still returned.
		if (StringUtils.isNotBlank(qrCode)) {
			VERSAO_ME versao = getVersao(envi);

			LOG.debug(new StringBuilder().append("Iniciando preenchimento do QR Code para versao ").append(versao).toString());
			preencherQRCodeNFCe(envi, qrCode);
			// urlChave is written only for versions flagged as needing the access-key lookup URL.
			if (versao.isExigeUrlDaConsultaPorChaveDeAcesso()) {
				preencherUrlDaConsultaPorChaveDeAcesso(envi);
			}
		} else {
			LOG.debug("Não foi gerado qr Code, não setarei nada.");
		}
		// The serialized lot reflects the qrCode and urlChave set on the wrapped document.
		return envi.getXmlText(true);
	}

	private void preencherUrlDaConsultaPorChaveDeAcesso(IXmlEnviNFe xmlEnviNFe) {
		IXmlNFe xmlNFe = xmlEnviNFe.getDFe();
		qrCodeUtil = FactoryUtil.getFactory().get(MotorBaseQRCodeUtil.class);
		// The URL depends on the receiving UF, the environment and the document version.
		String urlChave = qrCodeUtil.getUrlConsultaChAcessoNFCe(xmlNFe.getUfRecepcaoType(), xmlNFe.getTipoAmbienteType(), xmlNFe.getVersaoType());
		xmlNFe.setUrlChave(urlChave);
		// The changed NFe is set back on the lot so the lot's serialized text includes urlChave.
		xmlEnviNFe.setNFe(xmlNFe);
	}

	private VERSAO_ME getVersao(IXmlEnviNFe envi) {
		// The lot's version string is resolved against the NFC-e model to get the version flags.
		return VERSAO_ME.from(envi.getVersao(), MODELO_ME.NFCE);
	}

	private void preencherQRCodeNFCe(IXmlEnviDFe xmlEnviDFe, String qrCode) {
		IXmlDFe xmlDFe = xmlEnviDFe.getDFe();
		xmlDFe.setQRCode(qrCode);
		xmlEnviDFe.setDFe(xmlDFe);
	}

	}
