/*
 * Wraps a distribution-response XML for a given interested party and parses it once, in the
 * constructor, into an XMLBeans document. Each getter reads its value from that document on first
 * call and caches it in a field, so later calls reuse the same object. getDocs gunzips each zipped
 * entry of the batch and passes the text to the bean factory, which builds the DocDist objects.
 * isConsultarNovamente combines the status and NSU getters to tell callers whether another query
 * is needed.
 */
package br.com.zenmeren.mde.distdfe.v_1_00;

import br.com.zenmeren.dfeholder.enums.MODELO_ME;
import br.com.zenmeren.dfeholder.enums.TIPO_AMBIENTE;
import br.com.zenmeren.dfeholder.enums.VERSAO_ME;
import br.com.zenmeren.mde.MDeXBeanFactory;
import br.com.zenmeren.mde.distdfe.DocDist;
import br.com.zenmeren.mde.distdfe.RetDistDFe;
import br.com.zenmeren.me.negocio.XbeanParseException;
import br.com.zenmeren.me.negocio.XbeanParseRuntimeException;
import br.com.zenmeren.me.reader.TIPO_DOCUMENTO;
import br.com.zenmeren.mensagem.Mensagem;
import br.com.zenmeren.mensagem.MensagemBuilder;
import br.com.zenmeren.model.xml.wrapper.support.XmlBeanUtil;
import br.com.zenmeren.util.ArquivoCompress;
import br.com.zenmeren.util.UCpfCnpj;
import br.inf.portalfiscal.nfe.dist1_00.RetDistDFeIntDocument;

import java.util.ArrayList;
import java.util.Date;
import java.util.List;

import org.apache.commons.lang3.StringUtils;
import org.apache.commons.lang3.math.NumberUtils;
import org.apache.log4j.Logger;
import org.apache.xmlbeans.XmlException;
import org.apache.xmlbeans.XmlOptions;

public class RetDistDFe_1_00 implements RetDistDFe {

	private static final Logger LOGGER = Logger.getLogger(br.com.zenmeren.mde.distdfe.RetDistDFe.class);

	private final UCpfCnpj cnpjInteressado;
	private RetDistDFeIntDocument retDistDFeIntDocument;
	private TIPO_AMBIENTE tpAmb;
	private Mensagem cstat;
	private Date dhResp;
	private Long ultNSU;
	private Long maxNSU;
	private List<DocDist> list;
	private String xmlText;

	/**
	 * A blank input, or XML whose detected type is not RET_DIST_DFE, fails with
	 * IllegalArgumentException before any parsing. Only a schema parse failure surfaces as
	 * XbeanParseException. The text is rendered right away, so getXmlText normally returns this
	 * cached string.
	 */
	public RetDistDFe_1_00(UCpfCnpj cnpjInteressado, String xml) throws XbeanParseException {

		this.cnpjInteressado = cnpjInteressado;

		if (StringUtils.isBlank(xml)) {
			throw new IllegalArgumentException("Xml retorno de distribuição está em branco!");
		}

		TIPO_DOCUMENTO tipoDocumento = TIPO_DOCUMENTO.identificaTipoDocumento(xml);
		if (!TIPO_DOCUMENTO.RET_DIST_DFE.equals(tipoDocumento)) {
			throw new IllegalArgumentException("Xml nao e de retorno de distribuicao DFe!");
		}

		try {
			retDistDFeIntDocument = RetDistDFeIntDocument.Factory.parse(xml,
					new XmlOptions().setDocumentType(RetDistDFeIntDocument.type));
			xmlText = XmlBeanUtil.xmlText(retDistDFeIntDocument, false);
		} catch (XmlException e) {
			throw new XbeanParseException(
					String.format("Falha ao Instanciar %s", RetDistDFe_1_00.class.getName()),
					e);
		}

	}

	@Override
	public UCpfCnpj getCnpjInteressado() {
		return cnpjInteressado;
	}

	@Override
	public VERSAO_ME getVersaoME() {
		return VERSAO_ME.DIST_NFE_1_00;
	}

	@Override
	public TIPO_AMBIENTE getTpAmb() {

		if (tpAmb == null) {
			tpAmb = TIPO_AMBIENTE.fromValue(retDistDFeIntDocument.getRetDistDFeInt().getTpAmb().toString());
		}

		return tpAmb;
	}

	@Override
	public Mensagem getCStat() {

		if (cstat == null) {
			cstat = MensagemBuilder.mensagem(
					retDistDFeIntDocument.getRetDistDFeInt().getCStat(),
					retDistDFeIntDocument.getRetDistDFeInt().getXMotivo(),
					MODELO_ME.NFE);
		}

		return cstat;
	}

	@Override
	public Date getDhResp() {

		if (dhResp == null) {
			dhResp = retDistDFeIntDocument.getRetDistDFeInt().getDhResp().getTime();
		}

		return dhResp;
	}

	@Override
	public Long getUltNSU() {

		// Null doubles as "not computed", so a missing or non-numeric value yields null and is
		// re-read on every call. Example: "000000000000123" passes isNumber and becomes 123.
		if (ultNSU == null) {
			ultNSU = NumberUtils.isNumber(retDistDFeIntDocument.getRetDistDFeInt().getUltNSU())
					? Long.valueOf(retDistDFeIntDocument.getRetDistDFeInt().getUltNSU())
					: null;
		}

		return ultNSU;
	}

	@Override
	public Long getMaxNSU() {

		// Same rule as ultNSU: non-numeric text gives null, and that null is not cached.
		if (maxNSU == null) {
			maxNSU = NumberUtils.isNumber(retDistDFeIntDocument.getRetDistDFeInt().getMaxNSU())
					? Long.valueOf(retDistDFeIntDocument.getRetDistDFeInt().getMaxNSU())
					: null;
		}

		return maxNSU;
	}

	@Override
	public List<DocDist> getDocs() {

		// Built once, and later calls return the same list instance. An empty list means the
		// response had no batch.
		if (list == null) {

			list = new ArrayList<>();

			RetDistDFeIntDocument.RetDistDFeInt retDistDFeInt = retDistDFeIntDocument.getRetDistDFeInt();

			if (retDistDFeInt.getLoteDistDFeInt() != null) {

				for (RetDistDFeIntDocument.RetDistDFeInt.LoteDistDFeInt.DocZip docZip : retDistDFeInt
						.getLoteDistDFeInt().getDocZipArray()) {

					// A blank NSU is passed on as null. Non-blank text that is not a valid long
					// throws NumberFormatException here.
					Long nsu = StringUtils.isNotBlank(docZip.getNSU()) ? Long.valueOf(docZip.getNSU()) : null;

					String xml = ArquivoCompress.decompressGZip(docZip.getByteArrayValue());

					// Escapes any ampersand not already starting a named entity or character
					// reference, and every apostrophe, before parsing. For example "A & B" becomes
					// "A &amp; B" while "&lt;" is left alone.
					xml = xml.replaceAll("&(?![a-zA-Z]+;|#[0-9]+;|#[xX][0-9a-fA-F]+;)", "&amp;").replaceAll("'", "&apos;");

					try {
						DocDist docDist = MDeXBeanFactory.getInstance().getDocDist(getCnpjInteressado(), xml, nsu);

						// Entries for which the factory returns null are dropped, so the list can
						// be shorter than the batch.
						if (docDist != null) {
							list.add(docDist);
						}
					} catch (XbeanParseException e) {
						// Resetting to null discards the partly filled list, so the next call
						// rebuilds it instead of returning a truncated cache.
						list = null;
						throw new XbeanParseRuntimeException("Falha ao parsear o XML descompactado de distribuicao", e);
					}

				}
			}
		}

		return list;
	}

	@Override
	public boolean isConsultarNovamente() {

		// True only for status code 138 with ultNSU below maxNSU. For example, 100 and 250 asks
		// for another query, while equal values stop. Both NSU values are unboxed here, so either
		// being null throws NullPointerException.
		if (getCStat().getCodigo().equals(138) && getUltNSU() < getMaxNSU()) {
			return true;
		}

		return false;
	}

	@Override
	public String getXmlText() {

		// Regenerates only when the cached text is blank; the constructor normally fills it.
		if (StringUtils.isBlank(xmlText)) {
			xmlText = XmlBeanUtil.xmlText(retDistDFeIntDocument, false);
		}

		return xmlText;
	}

	@Override
	public String toString() {
		return getXmlText();
	}

}
