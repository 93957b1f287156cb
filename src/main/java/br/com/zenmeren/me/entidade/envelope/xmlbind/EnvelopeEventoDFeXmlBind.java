/*
 * Routes envelope-event binding and unbinding to the model-specific binder (NF-e, NFC-e, CT-e or
 * MDF-e) obtained from FactoryUtil's factory. bind picks the binder from the event's VERSAO_ME.
 * unbind first parses the XML to get the access key and verEvento, derives the model from the key
 * and the version from both, and then hands the original string to the chosen binder, which parses
 * it again. In both directions, a version without event support ends in BindingException.
 */
package br.com.zenmeren.me.entidade.envelope.xmlbind;

import br.com.zenmeren.afp.FactoryUtil;
import br.com.zenmeren.dfeholder.enums.MODELO_ME;
import br.com.zenmeren.dfeholder.enums.OPERACAO;
import br.com.zenmeren.dfeholder.enums.VERSAO_ME;
import br.com.zenmeren.dfeholder.util.ChaveAcesso;
import br.com.zenmeren.me.entidade.envelope.EEnvelopeEventoDFe;
import br.com.zenmeren.me.entidade.evento.EEventoDFe;
import br.com.zenmeren.util.exception.BindingException;

import java.io.StringReader;

import org.apache.log4j.Logger;
import org.dom4j.Document;
import org.dom4j.Element;
import org.dom4j.io.SAXReader;

public final class EnvelopeEventoDFeXmlBind {

	private EnvelopeEventoDFeXmlBind() {

	}

	private static final Logger LOGGER = Logger.getLogger(EnvelopeEventoDFeXmlBind.class);

	public static String bind(EEnvelopeEventoDFe env) throws BindingException {
		EEventoDFe eEvento = env.getEvento();
		VERSAO_ME versao = eEvento.getVersaoEvento();
		MODELO_ME modelo = versao.getModelo();
		// The model must also come with an event-capable version. For example, an NF-e model whose
		// isVersaoComEvento is false falls through all four checks to the exception.
		boolean isVersaoComEvento = versao.isVersaoComEvento();

		if (modelo.isNfe() && isVersaoComEvento) {
			return FactoryUtil.getFactory().create(EnvelopeEventoNFeXmlBind.class).bind(env);
		}

		if (modelo.isNfce() && isVersaoComEvento) {
			return FactoryUtil.getFactory().create(EnvelopeEventoNFCeXmlBind.class).bind(env);
		}

		if (modelo.isCte() && isVersaoComEvento) {
			return FactoryUtil.getFactory().create(EnvelopeEventoCTeXmlBind.class).bind(env);
		}

		if (modelo.isMdfe() && isVersaoComEvento) {
			return FactoryUtil.getFactory().create(EnvelopeEventoMDFeXmlBind.class).bind(env);
		}

		// The message names the event class, not the model or version that failed to match.
		String mensagem = new StringBuilder("Tipo de evento nao reconhecido: ").append(eEvento.getClass().getSimpleName()).toString();
		LOGGER.warn(mensagem);
		throw new BindingException(mensagem);
	}

	public static EEnvelopeEventoDFe unbind(String xml) throws BindingException {

		try {
			SAXReader reader = new SAXReader();
			// XML de evento nao usa DTD; bloqueia entidades externas
			reader.setFeature("http://apache.org/xml/features/disallow-doctype-decl", true);
			Document doc = reader.read(new StringReader(xml));

			Element envEvento = doc.getRootElement();
			Element evento = envEvento.element("evento");
			Element infEvento = evento.element("infEvento");

			// Falls back to chNFe when chDFe is absent. If both are missing, chDFe.getText() below
			// throws and the catch wraps the exception.
			Element chDFe = infEvento.element("chDFe");
			if (chDFe == null) {
				chDFe = infEvento.element("chNFe");
			}

			String verEvento = infEvento.elementText("verEvento");

			// The model comes from the access key. VERSAO_ME.from may return null, and the null
			// check below treats that as a version without event support.
			MODELO_ME modelo = new ChaveAcesso(chDFe.getText()).getModelo();
			VERSAO_ME versao = VERSAO_ME.from(verEvento, modelo, OPERACAO.EVENTO);

			boolean isVersaoComEvento = versao != null && versao.isVersaoComEvento();

			if (modelo.isNfe() && isVersaoComEvento) {
				return FactoryUtil.getFactory().create(EnvelopeEventoNFeXmlBind.class).unbind(xml);
			}

			if (modelo.isNfce() && isVersaoComEvento) {
				return FactoryUtil.getFactory().create(EnvelopeEventoNFCeXmlBind.class).unbind(xml);
			}

			if (modelo.isCte() && isVersaoComEvento) {
				return FactoryUtil.getFactory().create(EnvelopeEventoCTeXmlBind.class).unbind(xml);
			}

			if (modelo.isMdfe() && isVersaoComEvento) {
				return FactoryUtil.getFactory().create(EnvelopeEventoMDFeXmlBind.class).unbind(xml);
			}

			String mensagem = new StringBuilder("Versao de evento nao reconhecida: ").append(versao).toString();
			LOGGER.warn(mensagem);
			throw new BindingException(mensagem);
		} catch (Exception e) {
			throw new BindingException(e);
		}
	}
}
