/*
 * Converts a batch envelope to and from XML with root envLote. bind writes the batch id, model,
 * error message, metadata and Base64 of the original content. It can also embed the whole batch,
 * serialized by the shared XStream instance, as the text of an elote element. unbind reads the
 * same elements back. It takes the batch from that embedded payload, or from the database through
 * NLoteME's DAO when forceDbRead is set or elote is absent. The static block configures XStream
 * once for both directions, so a field omitted there is dropped on write and left at its default
 * on read.
 */
package br.com.zenmeren.me.entidade.envelope.xmlbind;

import br.com.zenmeren.dfeholder.enums.MODELO_ME;
import br.com.zenmeren.me.entidade.ELoteNFe;
import br.com.zenmeren.me.entidade.ELotePojo;
import br.com.zenmeren.me.entidade.EMensagemEletronicaPojo;
import br.com.zenmeren.me.entidade.ENFe;
import br.com.zenmeren.me.entidade.envelope.EEnvelopeLote;
import br.com.zenmeren.me.negocio.NLoteME;
import br.com.zenmeren.nfe.MEConfig;
import br.com.zenmeren.nfe.util.DFeUtil;
import br.com.zenmeren.util.Base64;
import br.com.zenmeren.util.exception.BindingException;

import com.thoughtworks.xstream.XStream;

import java.io.StringReader;

import org.apache.commons.lang3.StringUtils;
import org.apache.log4j.Logger;
import org.dom4j.Document;
import org.dom4j.DocumentException;
import org.dom4j.DocumentFactory;
import org.dom4j.Element;
import org.dom4j.io.SAXReader;
import org.xml.sax.SAXException;

public class EnvelopeLoteXmlBind {

	private static Logger LOG = Logger.getLogger(EnvelopeLoteXmlBind.class);

	private static XStream xStream = new XStream();
	static {
		XStream.setupDefaultSecurity(xStream);
		// Security is set up first, so only types under br.com.zenmeren may be deserialized from the
		// <elote> payload.
		xStream.allowTypesByWildcard(new String[] { "br.com.zenmeren.**" });

		xStream.processAnnotations(ENFe.class);

		xStream.omitField(EMensagemEletronicaPojo.class, "acionamentoContingencia");
		xStream.omitField(EMensagemEletronicaPojo.class, "idOrigem");
		xStream.omitField(ELotePojo.class, "dataHoraProcessamentoLocal");

		// Lets fromXML accept payloads whose elements match no mapped field, instead of failing on
		// them.
		xStream.ignoreUnknownElements();
		xStream.omitField(ELoteNFe.class, "modelo");
	}

	public static String bind(EEnvelopeLote env) throws BindingException {
		// Whether the full batch is embedded follows the IS_BUREAU configuration flag.
		return bind(env, MEConfig.getInstance().getBoolean(MEConfig.ME_KEYS.IS_BUREAU));
	}

	/**
	 * Elements are added in a fixed order: idLote (only when an id is set), mod, msgErro (only
	 * when not blank), metadata, conteudoOriginal, then elote. A RuntimeException, such as a null
	 * batch or model, is logged and wrapped in BindingException.
	 */
	public static String bind(EEnvelopeLote env, boolean bindEntidade) throws BindingException {
		try {
			DocumentFactory factory = DocumentFactory.getInstance();

			Document doc = factory.createDocument();
			Element root = factory.createElement("envLote");
			doc.setRootElement(root);

			if (env.getLote().getId() != null) {
				Element idLote = factory.createElement("idLote");
				idLote.setText(env.getLote().getId().toString());
				root.add(idLote);
			}

			Element mod = factory.createElement("mod");
			mod.setText(env.getLote().getModelo().getValue());
			root.add(mod);

			if (StringUtils.isNotBlank(env.getMsgErro())) {
				Element msgErro = factory.createElement("msgErro");
				msgErro.setText(env.getMsgErro());
				root.add(msgErro);
			}

			MetaMensagemXmlBind.bind(env.getMetaMensagem(), root);

			if (StringUtils.isNotBlank(env.getConteudo())) {
				Element conteudoOriginal = factory.createElement("conteudoOriginal");
				// Base64 lets arbitrary text, including XML markup, travel as plain element text;
				// unbind decodes it.
				conteudoOriginal.setText(Base64.encodeString(env.getConteudo()));
				root.add(conteudoOriginal);
			}

			if (bindEntidade == true) {
				// fails when the batch has no electronic message
				env.getLote().getListLoteMensagemEletronica().get(0);
				Element elote = factory.createElement("elote");
				// The XStream XML becomes element text, so dom4j escapes it on output; unbind's
				// getText returns it unescaped.
				elote.setText(xStream.toXML(env.getLote()));
				root.add(elote);
			}
			return doc.asXML();

		} catch (RuntimeException e) {
			LOG.error(e.getMessage(), e);
			throw new BindingException(e);
		}

	}

	public static EEnvelopeLote unbind(String xml) throws BindingException {
		return unbind(xml, false);
	}

	/**
	 * With forceDbRead true, any embedded elote is ignored and the batch is reloaded by id from
	 * the database.
	 */
	public static EEnvelopeLote unbind(String xml, boolean forceDbRead) throws BindingException {
		Document doc;
		try {
			doc = parseText(xml);
		} catch (DocumentException e) {
			throw new BindingException(e);
		}

		EEnvelopeLote env = new EEnvelopeLote();

		Element root;
		ELotePojo elote = null;

		try {
			root = doc.getRootElement();

			// The model is read first because the batch instance is created from it, and id and
			// indSinc are then set on that instance.
			MODELO_ME mod = MODELO_ME.fromString(root.elementText("mod"));

			elote = ELotePojo.newInstance(mod);

			Element xidLote = root.element("idLote");
			if (xidLote != null) {
				long idLote = Long.parseLong(xidLote.getText());
				elote.setId(idLote);
			}

			Element xindSinc = root.element("indSinc");
			if (xindSinc != null) {
				int indSinc = Integer.parseInt(xindSinc.getText());
				// Only 1 means synchronous, so 0 or 2 give false; non-numeric text throws
				// NumberFormatException, wrapped below.
				elote.setSincrono(indSinc == 1);
			}

			Element msgErro = root.element("msgErro");
			if (msgErro != null) {
				env.setMsgErro(msgErro.getText());
			}

			String conteudoOriginal = root.elementText("conteudoOriginal");

			if (StringUtils.isNotBlank(conteudoOriginal)) {
				byte[] bytesDecoded = Base64.decodeString(conteudoOriginal);
				// When decoding yields null, the undecoded text is kept as the content.
				env.setConteudo(bytesDecoded != null ? new String(bytesDecoded) : conteudoOriginal);
			}

		} catch (RuntimeException e) {
			throw new BindingException(e);
		}

		Element xlote = root.element("elote");
		if (!forceDbRead && xlote != null) {
			String text = xlote.getText();

			String aux = null;
			// A softmexml block inside the payload is cut out before deserializing. For example,
			// "<a><softmexml>z</softmexml></a>" gives start 3, and the result is "<a>" plus
			// "</a>".
			int start = text.indexOf("<softmexml");
			if (start > 0) {
				String keyend = "</softmexml>";
				int end = text.indexOf(keyend);
				aux = text.substring(0, start);
				aux += text.substring(end + keyend.length());
			} else {
				aux = text;
			}

			// Only types allowed by the static block's security setup can be created here.
			elote = (ELotePojo) xStream.fromXML(aux);
		} else {

			// Outside a central application, a missing elote is not loaded from the database, and
			// the message is rejected.
			if (xlote == null && !DFeUtil.isCentral()) {
				LOG.fatal("Fluxo inesperado em uma aplicacao que nao eh BUREAU, se este fluxo foi atingido no periferico, algo esta muito errado no servidor, possivelmente a flag IS_BUREAU.");
				LOG.fatal("No fluxo de else, esta mensagem faria a consulta no banco para carregar o elote, algo inesperado para uma aplicacao IS_CENTRAL false.");
				throw new BindingException(("Lote com ID nao pode ser recuperado do banco e msg sera descartada: " + elote
						.getId()));
			}

			if (xlote == null) {
				LOG.debug("xlote == null");
			}

			LOG.debug("consultando lote (inicio) " + elote.getId());
			// The lookup uses the batch built above, which carries the parsed id and model.
			ELotePojo elotebd = NLoteME.getInstance().getDaoService().consultar(elote);
			LOG.debug("consultando lote (fim) " + elote.getId() + " " + elotebd);

			if (elotebd == null) {
				throw new BindingException(("Lote com ID nao existe no banco e msg sera descartada: " + elote.getId()));
			}

			LOG.debug("lote identificado no banco: " + elotebd.getIdentificacao());

			// The database batch replaces the one built from the envelope, so the indSinc value
			// read above is not kept.
			elote = elotebd;
		}

		try {
			env.setLote(elote);
			// Metadata is read only after the batch is resolved; parsing failures here are also
			// wrapped.
			env.setMetaMensagem(MetaMensagemXmlBind.unbind(root));

		} catch (RuntimeException e) {
			throw new BindingException(e);
		}

		return env;

	}

	// parses without resolving external entities or DTDs
	private static Document parseText(String xml) throws DocumentException {
		// A failure to set a feature becomes a DocumentException, which unbind wraps in
		// BindingException.
		SAXReader reader = new SAXReader();
		try {
			reader.setFeature("http://xml.org/sax/features/external-general-entities", false);
			reader.setFeature("http://xml.org/sax/features/external-parameter-entities", false);
			reader.setFeature("http://apache.org/xml/features/nonvalidating/load-external-dtd", false);
		} catch (SAXException e) {
			throw new DocumentException(e);
		}
		return reader.read(new StringReader(xml));
	}

}
