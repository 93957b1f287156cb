/*
 * Converts a raw message to and from XML with root msgCrua. The XML holds content text, the
 * direction's enum name, metadata, and an optional validation exception stored as its code plus an
 * optional reason. On unbind the exception is rebuilt through MensagemBuilder, which needs the
 * document model. obterModelo derives that model from the metadata or by scanning the content.
 */
package br.com.zenmeren.me.entidade.envelope.xmlbind;

import br.com.zenmeren.dfeholder.enums.MODELO_ME;
import br.com.zenmeren.dfeholder.util.ChaveAcesso;
import br.com.zenmeren.me.entidade.envelope.EMensagemCrua;
import br.com.zenmeren.me.recepcao.exception.ValidacaoException;
import br.com.zenmeren.mensagem.Mensagem;
import br.com.zenmeren.mensagem.MensagemBuilder;
import br.com.zenmeren.mensagem.internal.MensagemDefault;
import br.com.zenmeren.util.LeitorTextoDelimitado;
import br.com.zenmeren.util.StringMethodsUtils;
import br.com.zenmeren.util.exception.BindingException;

import java.io.StringReader;

import org.apache.commons.lang3.StringUtils;
import org.dom4j.Document;
import org.dom4j.DocumentException;
import org.dom4j.DocumentFactory;
import org.dom4j.Element;
import org.dom4j.io.SAXReader;
import org.xml.sax.SAXException;

public final class MensagemCruaXmlBind {

	private MensagemCruaXmlBind() {}

	public static String bind(EMensagemCrua env) throws BindingException {
		try {
			DocumentFactory factory = DocumentFactory.getInstance();

			// Declares UTF-8 in the XML header.
			Document doc = factory.createDocument("UTF-8");
			Element root = factory.createElement("msgCrua");
			doc.setRootElement(root);

			// Blank content is omitted, so unbind then reads null from elementText.
			if (StringUtils.isNotBlank(env.getConteudo())) {
				Element conteudo = factory.createElement("conteudo");
				conteudo.setText(env.getConteudo());
				root.add(conteudo);
			}

			if (env.getDirecao() != null) {
				Element direcao = factory.createElement("direcao");
				// Stores name() so unbind can restore it with valueOf; an unknown name throws
				// IllegalArgumentException, which is wrapped.
				direcao.setText(env.getDirecao().name());
				root.add(direcao);
			}

			MetaMensagemXmlBind.bind(env.getMetaMensagem(), root);

			if (env.getException() != null) {
				Element ex = factory.createElement("exception");
				{
					ValidacaoException eex = env.getException();
					Element codigo = factory.createElement("codigo");
					// Only the code and reason are kept; the exception object itself is rebuilt on
					// unbind.
					codigo.setText(eex.getMensagem().getCodigoString());
					ex.add(codigo);

					String motivo = eex.getMotivo();
					if (StringUtils.isNotBlank(motivo)) {
						Element elMotivo = factory.createElement("motivo");
						elMotivo.setText(motivo);
						ex.add(elMotivo);
					}
				}
				root.add(ex);
			}

			return doc.asXML();
		} catch (RuntimeException ex) {
			throw new BindingException(ex);
		}

	}

	public static EMensagemCrua unbind(String xml) throws BindingException {
		Document doc;
		try {
			doc = parseText(xml);
		} catch (DocumentException e) {
			throw new BindingException(e);
		}
		try {
			EMensagemCrua msg = new EMensagemCrua();

			Element root = doc.getRootElement();

			String conteudo = root.elementText("conteudo");

			Element xdir = root.element("direcao");
			if (xdir != null) {
				msg.setDirecao(EMensagemCrua.DIRECAO.valueOf(xdir.getText()));
			}

			msg.setConteudo(conteudo);
			msg.setMetaMensagem(MetaMensagemXmlBind.unbind(root));

			Element exception = root.element("exception");
			if (exception != null) {
				// The model is resolved only when an exception exists, since only the message
				// lookup needs it; it may be null.
				MODELO_ME mod = obterModelo(conteudo, root.element("meta"));

				Mensagem mensagem = MensagemBuilder.mensagem(exception.elementText("codigo"), mod);

				Element motivo = exception.element("motivo");

				if (motivo != null) {
					// A stored reason replaces the builder's text but keeps its cStat.
					msg.setException(new ValidacaoException(new MensagemDefault(mensagem.getCStat(), motivo.getText())));
				} else {
					msg.setException(new ValidacaoException(mensagem));
				}
			}

			return msg;
		} catch (RuntimeException e) {
			throw new BindingException(e);
		}
	}

	/**
	 * Tries these sources in order and returns the first model found: meta/modelo by name, a <mod>
	 * tag, a <chNFe> access key, a 44-digit key after "|" or ";", then field 3 of group B in
	 * pipe-delimited text. Returns null when none yields a model.
	 */
	private static MODELO_ME obterModelo(String conteudo, Element meta) {
		if (meta != null) {
			String xModeloMeta = meta.elementText("modelo");
			if (StringUtils.isNotBlank(xModeloMeta)) {
				// The name is upper-cased before lookup, and a null result falls through to the
				// content checks.
				MODELO_ME modeloMeta = MODELO_ME.fromName(xModeloMeta.toUpperCase());
				if (modeloMeta != null) {
					return modeloMeta;
				}
			}
		}

		if (StringUtils.isBlank(conteudo)) {
			return null;
		}

		// substringBetween returns null when either tag is missing, and the next source is tried.
		String modeloXml = StringUtils.substringBetween(conteudo, "<mod>", "</mod>");
		if (StringUtils.isNotBlank(modeloXml)) {
			return MODELO_ME.fromString(modeloXml);
		}

		String chaveAcessoXml = StringUtils.substringBetween(conteudo, "<chNFe>", "</chNFe>");
		if (StringUtils.isNotBlank(chaveAcessoXml)) {
			return new ChaveAcesso(chaveAcessoXml).getModelo();
		}

		// Group 2 captures the 44 digits that follow the delimiter, as in "X;" followed by 44
		// digits.
		String chaveAcessoTxt = StringMethodsUtils.find(conteudo, "([|;])(\\d{44})", 2);
		if (StringUtils.isNotBlank(chaveAcessoTxt)) {
			return new ChaveAcesso(chaveAcessoTxt).getModelo();
		}

		LeitorTextoDelimitado conteudoDelimitado = new LeitorTextoDelimitado(conteudo, "\\|");
		LeitorTextoDelimitado.Grupo grupoB = conteudoDelimitado.getGrupo("B");
		if (grupoB != null) {
			// The field is accepted only when it maps to NFe or NFCe; any other model falls
			// through to null.
			MODELO_ME modeloTxtSp = MODELO_ME.fromString(grupoB.getCampo(3));
			if (modeloTxtSp != null && modeloTxtSp.isNfeNfce()) {
				return modeloTxtSp;
			}
		}

		return null;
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
