/*
 * Serializes a batch of print jobs that carry pre-printing content into one XML message, and
 * parses it back. bind writes the printer name, a fixed copy count of 1 and one eImpressao per
 * job, holding its stapling options, pre-print type and content, the emission date of its first
 * document and one envDFe block per matching DFe; bindCompactado zips that text. unbind reads the
 * same layout into EnvelopeImpressaoComPreImpressaoBeanUnbind, rebuilding for each job the
 * pre-print data, the stapling settings and one EEnvelopeImpressao per envDFe. getInstance caches
 * the instance obtained from FactoryUtil.
 */
package br.com.zenmeren.me.entidade.envelope.xmlbind;

import br.com.zenmeren.afp.FactoryUtil;
import br.com.zenmeren.dfeholder.enums.OPERACAO;
import br.com.zenmeren.dfeholder.enums.TIPO_AMBIENTE;
import br.com.zenmeren.dfeholder.enums.TIPO_EMISSAO;
import br.com.zenmeren.dfeholder.enums.VERSAO_ME;
import br.com.zenmeren.dfeholder.util.IChaveAcessoFactory;
import br.com.zenmeren.me.entidade.EGrampeamentoImpressao;
import br.com.zenmeren.me.entidade.EImpressaoComPreImpressao;
import br.com.zenmeren.me.entidade.PreImpressao;
import br.com.zenmeren.me.entidade.TipoImpressoraGrampeamento;
import br.com.zenmeren.me.entidade.TipoPreImpressao;
import br.com.zenmeren.me.entidade.envelope.EEnvelopeImpressao;
import br.com.zenmeren.model.entidades.dfe.DFe;
import br.com.zenmeren.model.entidades.nfe.AbstractNFe;
import br.com.zenmeren.model.entidades.nfe.NFe;
import br.com.zenmeren.model.xml.wrapper.XmlWrapperFactory;
import br.com.zenmeren.util.ArquivoCompress;
import br.com.zenmeren.util.Data;
import br.com.zenmeren.util.exception.BindingException;

import java.io.StringReader;
import java.util.ArrayList;
import java.util.Collections;
import java.util.Date;
import java.util.List;

import org.apache.commons.collections.CollectionUtils;
import org.apache.commons.lang3.StringUtils;
import org.apache.log4j.Logger;
import org.dom4j.Document;
import org.dom4j.DocumentException;
import org.dom4j.DocumentFactory;
import org.dom4j.Element;
import org.dom4j.io.SAXReader;
import org.xml.sax.SAXException;

public final class EnvelopeImpressaoComPreImpressaoXmlBind {
	private static final Logger LOG = Logger.getLogger(EnvelopeImpressaoComPreImpressaoXmlBind.class);

	/**
	 * Filled by getInstance on its first call and returned as is afterwards.
	 */
	private static EnvelopeImpressaoComPreImpressaoXmlBind envelopeImpressaoComPreImpressaoXmlBind;

	private EnvelopeImpressaoComPreImpressaoXmlBind() {
	}

	public static EnvelopeImpressaoComPreImpressaoXmlBind getInstance() {
		if (envelopeImpressaoComPreImpressaoXmlBind == null) {
			envelopeImpressaoComPreImpressaoXmlBind = FactoryUtil.getFactory().get(
					EnvelopeImpressaoComPreImpressaoXmlBind.class);
		}
		return envelopeImpressaoComPreImpressaoXmlBind;
	}

	/**
	 * dfes is a pool to select from: each job gets only the DFe whose access key matches one of
	 * its keys. unbind looks children up by name, so the element names written here must stay in
	 * step with it.
	 */
	public String bind(String impressora, List<? extends DFe> dfes, List<EImpressaoComPreImpressao> impressaoComPreImpressoes)
			throws BindingException {

		DocumentFactory factory = DocumentFactory.getInstance();

		Document doc = factory.createDocument();
		Element root = factory.createElement("preEnvImp");

		Element imp = factory.createElement("impressora");
		imp.setText(impressora);
		root.add(imp);

		Element xcopias = factory.createElement("copias");
		xcopias.setText("1");
		root.add(xcopias);

		Element eImpressoes = factory.createElement("eImpressoes");

		for (EImpressaoComPreImpressao eImpressao : impressaoComPreImpressoes) {

			Element eImp = factory.createElement("eImpressao");

			// Always added to the job, possibly empty, because unbind reads its children without
			// checking that it exists.
			Element eGrampeamentoImp = factory.createElement("eGrampeamentoImp");

			EGrampeamentoImpressao grampeamentoImpressao = eImpressao.getGrampeamentoImpressao();
			if (grampeamentoImpressao != null) {
				String grampo = grampeamentoImpressao.getGrampo();
				// Each stapling field is written only when non-empty, so a missing child reads
				// back as null on unbind.
				if (StringUtils.isNotEmpty(grampo)) {
					Element eGrampo = factory.createElement("grampo");
					eGrampo.setText(grampo);
					eGrampeamentoImp.add(eGrampo);
				}

				String bandejaPjl = grampeamentoImpressao.getBandejaPjl();
				if (StringUtils.isNotEmpty(bandejaPjl)) {
					Element eBandejaPjl = factory.createElement("bandejaPjl");
					eBandejaPjl.setText(bandejaPjl);
					eGrampeamentoImp.add(eBandejaPjl);
				}

				TipoImpressoraGrampeamento tipoImpressora = grampeamentoImpressao.getTipoImpressora();
				if (tipoImpressora != null && StringUtils.isNotEmpty(tipoImpressora.getValue())) {
					Element eTipoImpressora = factory.createElement("tipoImpressora");
					eTipoImpressora.setText(tipoImpressora.getValue());
					eGrampeamentoImp.add(eTipoImpressora);
				}
			}

			eImp.add(eGrampeamentoImp);

			Element tipoPreImpressao = factory.createElement("tipoPreImpressao");
			// Writes the enum constant name, which unbind maps back through
			// TipoPreImpressao.fromString.
			tipoPreImpressao.setText(eImpressao.getPreImpressao().getTipoPreImpressao().name());
			eImp.add(tipoPreImpressao);

			Element conteudoPreImpressao = factory.createElement("conteudoPreImpressao");
			conteudoPreImpressao.setText(eImpressao.getPreImpressao().getConteudoPreImpressao());
			eImp.add(conteudoPreImpressao);

			List<? extends DFe> eImpressaoDfes = this.getImpressaoDfes(eImpressao, dfes);
			// A job with no matching DFe gets neither the date nor any envDFe, so unbind yields a
			// null date and no envelopes for it.
			if (CollectionUtils.isNotEmpty(eImpressaoDfes)) {
				setDataEmissaoPrimeiraNfe(eImpressaoDfes, factory, eImp);

				for (DFe dfe : eImpressaoDfes) {
					this.bindDfe(factory, eImp, dfe);
				}
			}

			eImpressoes.add(eImp);
		}

		root.add(eImpressoes);

		doc.add(root);

		return doc.asXML();
	}

	/**
	 * Takes the emission date of the first DFe in the list built by getImpressaoDfes; for job keys
	 * [A, B], A's date is written.
	 */
	private void setDataEmissaoPrimeiraNfe(List<? extends DFe> dfes, DocumentFactory factory, Element root) {
		Element dataEmissaoPrimeiraNfe = factory.createElement("dhEmitPrimeiraNfe");
		dataEmissaoPrimeiraNfe.setText(Data.formatar(dfes.get(0).getDataEmissao(), "yyyy-MM-dd'T'HH:mm:ss"));
		root.add(dataEmissaoPrimeiraNfe);
	}

	public byte[] bindCompactado(String impressora, List<? extends DFe> dfes, List<EImpressaoComPreImpressao> impressaoComPreImpressoes)
			throws BindingException {
		return ArquivoCompress.zip(this.bind(impressora, dfes, impressaoComPreImpressoes));
	}

	/**
	 * Writes one envDFe under the job element. xmlME, versao, tpEmis and chaveAcesso are written
	 * unconditionally, while the custom content, fiscal message, protocol number, protocol date
	 * and environment are written only when present, matching the null checks on the unbind side.
	 */
	private void bindDfe(DocumentFactory factory, Element root, DFe dfe) throws BindingException {

		Element env = factory.createElement("envDFe");
		root.add(env);

		Element xmlME = factory.createElement("xmlME");
		xmlME.setText(this.getXml(dfe));
		env.add(xmlME);

		Element mod = factory.createElement("versao");
		mod.setText(dfe.getVersaoType().toString());
		env.add(mod);

		Element tpEmis = factory.createElement("tpEmis");
		tpEmis.setText(dfe.getTipoEmissaoType().getValueString());
		env.add(tpEmis);

		// Custom content and the fiscal message are emitted only for documents of the AbstractNFe
		// family.
		if (dfe instanceof AbstractNFe) {
			NFe nfe = (NFe) dfe;
			if (contemConteudoCustomizado(nfe)) {
				Element tpCustom = factory.createElement("tpCustom");
				tpCustom.setText(nfe.getConteudoCustomizado().getTipoXmlCustomizado());
				env.add(tpCustom);

				Element custom = factory.createElement("xmlCustom");
				custom.setText(nfe.getConteudoCustomizado().getXmlCustomizado());
				env.add(custom);
			}
			if (StringUtils.isNotBlank(nfe.getMensagemFisco())) {
				Element xmsg = factory.createElement("mensagemFisco");
				xmsg.setText(nfe.getMensagemFisco());
				env.add(xmsg);
			}
		}

		Element chaveAcesso = factory.createElement("chaveAcesso");
		chaveAcesso.setText(dfe.getChaveAcesso());
		env.add(chaveAcesso);

		if (dfe.getNumeroProtocolo() != null) {
			Element xprot = factory.createElement("nProt");
			xprot.setText(dfe.getNumeroProtocolo());
			env.add(xprot);
		}
		if (dfe.getDataProcessamento() != null) {
			Element xdhProt = factory.createElement("dhProt");
			// Uses the same pattern as dhEmitPrimeiraNfe, which setDataProcessamentoProtocolo
			// parses back.
			xdhProt.setText(Data.formatar(dfe.getDataProcessamento(), "yyyy-MM-dd'T'HH:mm:ss"));
			env.add(xdhProt);
		}

		if (dfe.getTipoAmbiente() != null) {
			Element tpAmb = factory.createElement("tpAmb");
			tpAmb.setText(dfe.getTipoAmbiente().toString());
			env.add(tpAmb);
		}

	}

	/**
	 * True only when both the custom type and the custom XML are non-blank; if only one is
	 * present, neither is written.
	 */
	private boolean contemConteudoCustomizado(NFe nfe) {
		if (nfe.getConteudoCustomizado() != null
				&& (StringUtils.isNotBlank(nfe.getConteudoCustomizado().getTipoXmlCustomizado()) && StringUtils
						.isNotBlank(nfe.getConteudoCustomizado().getXmlCustomizado()))) {
			return true;
		}
		return false;
	}

	/**
	 * Throws when the current document or its data is missing. For a proc-type document the inner
	 * DFe is extracted from the processed wrapper, so xmlME carries the document XML rather than
	 * the proc envelope.
	 */
	private String getXml(DFe dfe) throws BindingException {
		if (dfe.getDocumentoVigente() == null || StringUtils.isEmpty(dfe.getDocumentoVigente().getDados())) {
			throw new BindingException("Falha ao gerar mensagem de Impressão. DFe sem dados xml.");
		}
		String xmlVigente = dfe.getDocumentoVigente().getDados();
		if (dfe.getDocumentoVigente().getTipoDocumentoType().isProc()) {
			return XmlWrapperFactory.getInstance().getXmlProcDFe(xmlVigente).getXmlDFe().getXmlText(true);
		}
		return XmlWrapperFactory.getInstance().getXmlDFe(xmlVigente).getXmlText(true);
	}

	/**
	 * Reverses bindCompactado: unzips the bytes, then parses the text.
	 */
	public EnvelopeImpressaoComPreImpressaoBeanUnbind unbind(byte[] xml) throws BindingException {

		String conteudoDescompactado = ArquivoCompress.unzipString(xml);
		return unbind(conteudoDescompactado);

	}

	/**
	 * Any exception raised while parsing or mapping, including a missing eImpressoes element or a
	 * malformed number, is wrapped in BindingException.
	 */
	public EnvelopeImpressaoComPreImpressaoBeanUnbind unbind(String conteudoDescompactado) throws BindingException {

		try {
			LOG.trace("Conteúdo descompactado da impressão com pré impressão.");
			// The full message text is logged at trace level.
			LOG.trace(conteudoDescompactado);
			Document doc = parseText(conteudoDescompactado);
			Element root = doc.getRootElement();

			final EnvelopeImpressaoComPreImpressaoBeanUnbind envUnbind = new EnvelopeImpressaoComPreImpressaoBeanUnbind();
			envUnbind.setImpressora(root.elementText("impressora"));
			
			// An eImpressoes element without content yields an empty job list instead of a query
			// of its children.
			List<Element> elementsEImpressao = root.element("eImpressoes").hasContent() ? root.element("eImpressoes")
					.elements("eImpressao") : Collections.<Element>emptyList();
			
			envUnbind.setEImpressoesComPreImpressaoUnbind(this.unbindEImpressaoComPreImpressao(elementsEImpressao));

			return envUnbind;
		} catch (Exception e) {
			throw new BindingException(e);
		}

	}

	/**
	 * Same parser settings as in the CCe binder: no external entities and no external DTD loading,
	 * with SAXException rethrown as DocumentException.
	 */
	private static Document parseText(String texto) throws DocumentException {
		SAXReader reader = new SAXReader();
		try {
			reader.setFeature("http://xml.org/sax/features/external-general-entities", false);
			reader.setFeature("http://xml.org/sax/features/external-parameter-entities", false);
			reader.setFeature("http://apache.org/xml/features/nonvalidating/load-external-dtd", false);
		} catch (SAXException e) {
			throw new DocumentException(e);
		}
		return reader.read(new StringReader(texto));
	}

	/**
	 * Returns null when the element is missing or blank, as for a job written without any DFe.
	 */
	private Date getDataEmissaoPrimeiraNfe(Element element) {
		Element dhEmitPrimeiraNfe = element.element("dhEmitPrimeiraNfe");
		if (dhEmitPrimeiraNfe != null && StringUtils.isNotBlank(dhEmitPrimeiraNfe.getTextTrim())) {
			return Data.toDate(dhEmitPrimeiraNfe.getTextTrim(), "yyyy-MM-dd'T'HH:mm:ss");
		}
		return null;
	}

	private void setTipoAmbiente(Element element, EEnvelopeImpressao env) {
		Element tpAmb = element.element("tpAmb");
		if (tpAmb != null) {
			env.setAmbiente(TIPO_AMBIENTE.fromValue(tpAmb.getTextTrim()));
		}
	}

	private void setMensagemFisco(Element element, EEnvelopeImpressao env) {
		Element xmsg = element.element("mensagemFisco");
		if (xmsg != null) {
			env.setMensagemFisco(xmsg.getTextTrim());
		}
	}

	private void setDataProcessamentoProtocolo(Element element, EEnvelopeImpressao env) {
		Element dhProt = element.element("dhProt");
		if (dhProt != null) {
			env.setDataProt(Data.toDate(dhProt.getTextTrim(), "yyyy-MM-dd'T'HH:mm:ss"));
		}
	}

	private void setNumeroProtocolo(Element element, EEnvelopeImpressao env) {
		Element nProt = element.element("nProt");
		if (nProt != null) {
			// The text must parse as a long; a NumberFormatException propagates out and unbind
			// wraps it.
			env.setNProt(Long.parseLong(nProt.getTextTrim()));
		}
	}

	private void setChaveAcesso(Element element, EEnvelopeImpressao env) {
		Element chaveAcesso = element.element("chaveAcesso");
		if (chaveAcesso != null) {
			// The key text is passed untrimmed, unlike the other fields read here.
			env.setChaveAcesso(IChaveAcessoFactory.createChaveAcessoValida(chaveAcesso.getText()));
		}
	}

	/**
	 * A missing versao falls back to NFE_1_10; otherwise the text is parsed as a version for the
	 * ENVIO operation.
	 */
	private VERSAO_ME getVersaoMe(Element element) {
		VERSAO_ME versaome;
		String versao = element.elementText("versao");
		if (versao == null) {
			versaome = VERSAO_ME.NFE_1_10;
		} else {
			versaome = VERSAO_ME.fromString(versao, OPERACAO.ENVIO);
		}
		return versaome;
	}

	/**
	 * Output order follows the job's keys, and a key matching several DFe adds all of them; with
	 * keys [K2, K1] and dfes [D1(K1), D2(K2)], the result is [D2, D1], and unmatched keys add
	 * nothing.
	 */
	private List<? extends DFe> getImpressaoDfes(EImpressaoComPreImpressao eImpressao, List<? extends DFe> dfes) {
		List<DFe> eImp = new ArrayList<DFe>();
		eImpressao.getChaves().forEach(chave -> dfes.stream().filter(dfe -> dfe.getChaveAcesso().equals(chave.toString()))
				.forEach(dfeSelecionado -> eImp.add(dfeSelecionado)));
		return eImp;
	}

	/**
	 * Each eImpressao becomes one unbind entry, with the pre-print type, content and first
	 * emission date combined into one PreImpressao.
	 */
	private List<EImpressaoComPreImpressaoUnbind> unbindEImpressaoComPreImpressao(List<Element> elementsEImpressao) {
		List<EImpressaoComPreImpressaoUnbind> eImpressoesPreUnbind = new ArrayList<>();
		for (Element element : elementsEImpressao) {
			EImpressaoComPreImpressaoUnbind eImpUnbind = new EImpressaoComPreImpressaoUnbind();
			eImpUnbind.setPreImpressao(new PreImpressao(TipoPreImpressao.fromString(element.elementText("tipoPreImpressao")), element
					.elementText("conteudoPreImpressao"), getDataEmissaoPrimeiraNfe(element)));

			EGrampeamentoImpressao grampeamentoImpressao = new EGrampeamentoImpressao();
			Element eGrampeamentoImpressao = element.element("eGrampeamentoImp");
			grampeamentoImpressao.setGrampo(eGrampeamentoImpressao.elementText("grampo"));
			grampeamentoImpressao.setBandejaPjl(eGrampeamentoImpressao.elementText("bandejaPjl"));
			TipoImpressoraGrampeamento tipoImpressoraGrampeamento = TipoImpressoraGrampeamento
					.fromString(eGrampeamentoImpressao.elementText("tipoImpressora"));
			grampeamentoImpressao.setTipoImpressora(tipoImpressoraGrampeamento);

			eImpUnbind.setGrampeamentoImpressao(grampeamentoImpressao);

			List<Element> elementsDfe = element.elements("envDFe");
			setDfes(eImpUnbind, elementsDfe);
			
			eImpressoesPreUnbind.add(eImpUnbind);
		}

		return eImpressoesPreUnbind;
	}

	private void setDfes(EImpressaoComPreImpressaoUnbind eImpUnbind, List<Element> elementsDfe) {
		if (CollectionUtils.isNotEmpty(elementsDfe)) {
			elementsDfe.forEach(elementDFe -> {
				EEnvelopeImpressao env = new EEnvelopeImpressao();
				env.setXmlMensagemEletronica(elementDFe.elementText("xmlME"));

				VERSAO_ME versao = getVersaoMe(elementDFe);
				env.setVersao(versao);
				// tpEmis is resolved against the model of the version just read, so the version
				// must be computed first.
				env.setTpEmis(TIPO_EMISSAO.fromValue(elementDFe.elementText("tpEmis"), versao.getModelo()));

				env.setTipoConteudoCustomizado(elementDFe.elementText("tpCustom"));
				env.setXmlConteudoCustomizado(elementDFe.elementText("xmlCustom"));

				setMensagemFisco(elementDFe, env);
				setChaveAcesso(elementDFe, env);
				setNumeroProtocolo(elementDFe, env);
				setDataProcessamentoProtocolo(elementDFe, env);
				setTipoAmbiente(elementDFe, env);

				eImpUnbind.getEnvelopesImpressao().add(env);
			});
		}

	}
}
